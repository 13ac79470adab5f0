package dev.zenvitro.api.event;

import dev.zenvitro.auction.Listing;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired when an auction listing expires.
 */
public class AuctionExpireEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Listing listing;

    /**
     * The async flag must match the thread the event is fired from, or Bukkit rejects the call.
     */
    public AuctionExpireEvent(boolean async, Listing listing) {
        super(async);
        this.listing = listing;
    }

    /** The expired listing. */
    public Listing getListing() {
        return listing;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    /** @return shared Bukkit handler list for registrations */
    public static HandlerList getHandlerList() {
        // Same static list as getHandlers, as Bukkit requires per event class.
        return HANDLERS;
    }
}
