package dev.zenvitro.api.event;

import dev.zenvitro.auction.Listing;

import java.util.UUID;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired when an auction listing is about to be cancelled.
 * Cancel to keep the listing.
 */
public class AuctionCancelEvent extends Event implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Listing listing;
    private final UUID actor;
    private final boolean admin;
    private boolean cancelled;

    /**
     * The async flag is passed to Bukkit, which requires it to match whether the event is fired
     * off the main thread.
     */
    public AuctionCancelEvent(boolean async, Listing listing, UUID actor, boolean admin) {
        super(async);
        this.listing = listing;
        this.actor = actor;
        this.admin = admin;
    }

    /** The listing being cancelled. */
    public Listing getListing() {
        return listing;
    }

    /** Player who initiated the cancellation. */
    public UUID getActor() {
        return actor;
    }

    /** Whether the cancellation is an admin action. */
    public boolean isAdmin() {
        return admin;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        // Setting this to true keeps the listing; the cancellation it describes is skipped.
        this.cancelled = cancel;
    }

    @Override
    public HandlerList getHandlers() {
        // Bukkit needs both this instance method and the static getHandlerList to return the same
        // list, so they share one static field.
        return HANDLERS;
    }

    /** @return shared Bukkit handler list for registrations */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
