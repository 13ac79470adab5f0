/*
 * Watches, at MONITOR priority, for claims being removed or transferred and reports each lost
 * chunk to EstateService.claimLost together with the owner who lost it. A removal reports the
 * claim's current owner. A transfer reports the previous owner. Events without a claim or without
 * that owner are ignored.
 */
package dev.zenvitro.estate;

import dev.dyclaim.api.Claim;
import dev.dyclaim.api.event.ClaimRemoveEvent;
import dev.dyclaim.api.event.ClaimTransferEvent;

import java.util.UUID;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/**
 * Reacts to claims being removed or changing hands, reporting the lost claim
 * to the estate service.
 */
final class ClaimListener implements Listener {

    private final EstateService service;

    ClaimListener(EstateService service) {
        this.service = service;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onRemove(ClaimRemoveEvent event) {
        Claim claim = event.getClaim();
        if (claim == null || claim.getOwner() == null) {
            return;
        }
        service.claimLost(claim.getWorld(), claim.getChunkX(), claim.getChunkZ(), claim.getOwner());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onTransfer(ClaimTransferEvent event) {
        Claim claim = event.getClaim();
        UUID previous = event.getPreviousOwner();
        // A transfer to the same owner loses nothing, so it is skipped; a null new owner never
        // equals previous, so such a transfer still counts as a loss.
        if (claim == null || previous == null || previous.equals(event.getNewOwner())) {
            return;
        }
        service.claimLost(claim.getWorld(), claim.getChunkX(), claim.getChunkZ(), previous);
    }
}
