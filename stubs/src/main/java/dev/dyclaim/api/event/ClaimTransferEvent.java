// Stand-in for the DyClaim API (dev.dyclaim.api.event.ClaimTransferEvent), written for the ZenviTro stand-in host.
package dev.dyclaim.api.event;

import dev.dyclaim.api.Claim;

import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** A claim has changed hands. */
public class ClaimTransferEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Claim claim;
    private final UUID previousOwner;
    private final UUID newOwner;

    public ClaimTransferEvent(Claim claim, UUID previousOwner, UUID newOwner) {
        this.claim = claim;
        this.previousOwner = previousOwner;
        this.newOwner = newOwner;
    }

    public Claim getClaim() { return claim; }
    public UUID getPreviousOwner() { return previousOwner; }
    public UUID getNewOwner() { return newOwner; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
