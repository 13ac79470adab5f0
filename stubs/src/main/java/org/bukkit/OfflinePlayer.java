// Stand-in for the Bukkit API (org.bukkit.OfflinePlayer), written for the ZenviTro stand-in host.
package org.bukkit;

import java.util.UUID;

/** A player who may or may not be online. */
public interface OfflinePlayer {
    UUID getUniqueId();
    /** Null when the server never saw this player. */
    String getName();
    boolean isOnline();
}
