// Stand-in for the Bukkit API (org.bukkit.plugin.ServicePriority), written for the ZenviTro stand-in host.
package org.bukkit.plugin;

/** The highest registered provider of a service wins. */
public enum ServicePriority {
    Lowest, Low, Normal, High, Highest
}
