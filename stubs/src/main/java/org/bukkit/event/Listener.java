// Stand-in for the Bukkit API (org.bukkit.event.Listener), written for the ZenviTro stand-in host.
package org.bukkit.event;

/** Marks a class whose @EventHandler methods receive events. */
public interface Listener {
}
