// Stand-in for the DyClaim API (dev.dyclaim.api.Claim), written for the ZenviTro stand-in host.
package dev.dyclaim.api;

import java.util.UUID;

/** One claimed chunk. */
public interface Claim {
    UUID getId();
    String getWorld();
    int getChunkX();
    int getChunkZ();
    UUID getOwner();
    String getOwnerName();
}
