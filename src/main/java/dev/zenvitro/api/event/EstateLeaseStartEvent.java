package dev.zenvitro.api.event;

import dev.zenvitro.estate.EstateListing;

import java.util.UUID;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired when a player is about to lease an estate listing.
 * Cancel to stop the lease; nothing is paid or trusted.
 */
public class EstateLeaseStartEvent extends Event implements Cancellable {

    /**
     * One list shared by every instance of this event; Bukkit reaches it through the static
     * getHandlerList, so both methods must return this same object.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final EstateListing listing;
    private final UUID tenant;
    /**
     * Starts false, so the lease goes ahead unless a listener cancels it.
     */
    private boolean cancelled;

    /** The async flag must match whether the event is fired off the main thread. */
    public EstateLeaseStartEvent(boolean async, EstateListing listing, UUID tenant) {
        super(async);
        this.listing = listing;
        this.tenant = tenant;
    }

    /** The listing being leased. */
    public EstateListing getListing() {
        return listing;
    }

    /** Player renting the land. */
    public UUID getTenant() {
        return tenant;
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
