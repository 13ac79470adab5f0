// Stand-in for the Bukkit API (org.bukkit.entity.Entity), written for the ZenviTro stand-in host.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;

/** Something in a world. */
public interface Entity {
    UUID getUniqueId();
    Location getLocation();
    World getWorld();
    boolean isValid();
    /** Folia only; this host is not Folia. */
    EntityScheduler getScheduler();
}
