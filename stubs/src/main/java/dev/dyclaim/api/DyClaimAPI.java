// Stand-in for the DyClaim API (dev.dyclaim.api.DyClaimAPI), written for the ZenviTro stand-in host; the claims
// live in the host's "DyClaim" stand-in.
package dev.dyclaim.api;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import standin.DyClaimStandIn;

/** Static access to DyClaim's claims. */
public final class DyClaimAPI {
    private DyClaimAPI() {}

    /** Whether DyClaim is running. */
    public static boolean isAvailable() { return DyClaimStandIn.current() != null; }

    public static Optional<Claim> getClaimAt(String world, int chunkX, int chunkZ) {
        return Optional.ofNullable(claims().at(world, chunkX, chunkZ));
    }

    public static List<Claim> getClaims(UUID owner) { return claims().of(owner); }

    /** Fires ClaimTransferEvent; false when there is no such claim. */
    public static boolean transferClaim(UUID claimId, UUID newOwner, String newOwnerName) {
        return claims().transfer(claimId, newOwner, newOwnerName);
    }

    /** Trusts the player with these rights until the time given (epoch millis). */
    public static boolean setTrust(UUID claimId, UUID player, Set<String> rights, long expiresAtMillis) {
        return claims().trust(claimId, player, rights, expiresAtMillis);
    }

    public static boolean removeTrust(UUID claimId, UUID player) { return claims().untrust(claimId, player); }

    private static DyClaimStandIn claims() {
        DyClaimStandIn claims = DyClaimStandIn.current();
        if (claims == null) throw new IllegalStateException("DyClaim is not running");
        return claims;
    }
}
