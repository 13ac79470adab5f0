// Stand-in for the Bukkit API (org.bukkit.World), written for the ZenviTro stand-in host.
package org.bukkit;

import org.bukkit.inventory.ItemStack;

/** A world, known by its name. */
public interface World {
    String getName();
    /** Drops the item on the ground at that spot. */
    void dropItemNaturally(Location location, ItemStack item);
}
