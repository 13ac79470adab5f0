package dev.zenvitro.api.event;

import dev.zenvitro.auction.Listing;

import java.util.UUID;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired when a player is about to buy an auction listing.
 * Cancel to stop the purchase; nothing is paid or delivered.
 */
public class AuctionPurchaseEvent extends Event implements Cancellable {

    /**
     * One list shared by every instance of this event; Bukkit reaches it through the static
     * getHandlerList, so both methods must return this same object.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Listing listing;
    private final UUID buyer;
    /**
     * Starts false, so the purchase goes ahead unless a listener cancels it.
     */
    private boolean cancelled;

    /** The async flag must match whether the event is fired off the main thread. */
    public AuctionPurchaseEvent(boolean async, Listing listing, UUID buyer) {
        super(async);
        this.listing = listing;
        this.buyer = buyer;
    }

    /** The listing being bought. */
    public Listing getListing() {
        return listing;
    }

    /** Player buying the listing. */
    public UUID getBuyer() {
        return buyer;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    /** @return shared Bukkit handler list for registrations */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
