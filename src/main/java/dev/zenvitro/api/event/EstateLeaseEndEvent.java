package dev.zenvitro.api.event;

import dev.zenvitro.estate.EstateService;
import dev.zenvitro.estate.Lease;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired when an estate lease ends.
 */
public class EstateLeaseEndEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Lease lease;
    private final EstateService.EndReason reason;

    /**
     * The async flag must match the thread the event is fired from. No cancel flag exists, so the
     * lease has already ended when listeners run.
     */
    public EstateLeaseEndEvent(boolean async, Lease lease, EstateService.EndReason reason) {
        super(async);
        this.lease = lease;
        this.reason = reason;
    }

    /** The lease that ended. */
    public Lease getLease() {
        return lease;
    }

    /** Reason the lease ended. */
    public EstateService.EndReason getReason() {
        return reason;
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
