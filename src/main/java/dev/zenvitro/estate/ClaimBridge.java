package dev.zenvitro.estate;

import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * The seam through which the estate module touches the claim system.
 */
public interface ClaimBridge {

    /**
     * Returns null when no claim covers the chunk.
     */
    ClaimInfo claimAt(String world, int chunkX, int chunkZ);

    /** All claims the player currently owns. */
    List<ClaimInfo> claimsOf(UUID owner);

    /**
     * Returns false when the transfer was not carried out.
     */
    boolean transfer(UUID claimId, UUID newOwner, String newOwnerName);

    /**
     * Grants the given rights to the player on the claim until the given expiry time.
     */
    boolean setTrust(UUID claimId, UUID player, Set<String> rights, long expiresAtMillis);

    boolean removeTrust(UUID claimId, UUID player);

    /** Immutable snapshot of a claim. */
    record ClaimInfo(UUID id, String world, int x, int z, UUID owner, String ownerName) {
        public ChunkPos chunk() {
            return new ChunkPos(x, z);
        }
    }
}
