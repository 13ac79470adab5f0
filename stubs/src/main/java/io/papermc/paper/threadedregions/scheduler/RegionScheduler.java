// Stand-in for Paper's Folia scheduler API (RegionScheduler), only compiled against: the stand-in host is not Folia.
package io.papermc.paper.threadedregions.scheduler;

import org.bukkit.Location;
import org.bukkit.plugin.Plugin;

/** Folia's scheduler for the region that owns a location. */
public interface RegionScheduler {
    void execute(Plugin plugin, Location location, Runnable task);
}
