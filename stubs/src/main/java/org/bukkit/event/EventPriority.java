// Stand-in for the Bukkit API (org.bukkit.event.EventPriority), written for the ZenviTro stand-in host.
package org.bukkit.event;

/** Handlers run from LOWEST to MONITOR. */
public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
