// Stand-in for the DyClaim API (dev.dyclaim.api.event.ClaimRemoveEvent), written for the ZenviTro stand-in host.
package dev.dyclaim.api.event;

import dev.dyclaim.api.Claim;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** A claim has been removed. */
public class ClaimRemoveEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Claim claim;

    public ClaimRemoveEvent(Claim claim) { this.claim = claim; }

    public Claim getClaim() { return claim; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
