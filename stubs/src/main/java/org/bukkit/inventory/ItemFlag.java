// Stand-in for the Bukkit API: org.bukkit.inventory.ItemFlag, only the flag the plugin sets.
package org.bukkit.inventory;

/** Parts of an item's tooltip that can be hidden. */
public enum ItemFlag {
    HIDE_ATTRIBUTES
}
