/*
 * Adapts the ClaimBridge interface to DyClaim's static API. Lookups turn each DyClaim Claim into
 * an immutable ClaimInfo snapshot through info. Transfer and trust calls pass straight through and
 * return DyClaim's success flag. The class holds no state, so any instance behaves the same.
 */
package dev.zenvitro.estate;

import dev.dyclaim.api.Claim;
import dev.dyclaim.api.DyClaimAPI;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/** {@link ClaimBridge} over the DyClaim API. */
final class DyClaimBridge implements ClaimBridge {

    /**
     * A null claim maps to null so both lookups share one absent value, and the snapshot copies
     * id, world, chunk coordinates, owner id and owner name.
     */
    static ClaimInfo info(Claim claim) {
        return claim == null ? null : new ClaimInfo(claim.getId(), claim.getWorld(), claim.getChunkX(),
                claim.getChunkZ(), claim.getOwner(), claim.getOwnerName());
    }

    @Override
    public ClaimInfo claimAt(String world, int chunkX, int chunkZ) {
        // getClaimAt yields an Optional, and an empty one becomes null, which is how claimAt
        // signals that no claim covers the chunk.
        return DyClaimAPI.getClaimAt(world, chunkX, chunkZ).map(DyClaimBridge::info).orElse(null);
    }

    @Override
    public List<ClaimInfo> claimsOf(UUID owner) {
        // The result is a new ArrayList holding one snapshot per DyClaim claim, in the order
        // DyClaim returns them.
        List<ClaimInfo> out = new ArrayList<>();
        for (Claim claim : DyClaimAPI.getClaims(owner)) {
            out.add(info(claim));
        }
        return out;
    }

    @Override
    public boolean transfer(UUID claimId, UUID newOwner, String newOwnerName) {
        return DyClaimAPI.transferClaim(claimId, newOwner, newOwnerName);
    }

    @Override
    public boolean setTrust(UUID claimId, UUID player, Set<String> rights, long expiresAtMillis) {
        return DyClaimAPI.setTrust(claimId, player, rights, expiresAtMillis);
    }

    @Override
    public boolean removeTrust(UUID claimId, UUID player) {
        return DyClaimAPI.removeTrust(claimId, player);
    }
}
