// Stand-in for the Bukkit API (org.bukkit.event.inventory.ClickType), written for the ZenviTro stand-in host.
package org.bukkit.event.inventory;

/** How a slot was clicked; the console's click line names one. */
public enum ClickType {
    /**
     * Bukkit has more kinds, such as CREATIVE and UNKNOWN.
     */
    LEFT, SHIFT_LEFT, RIGHT, SHIFT_RIGHT, MIDDLE, NUMBER_KEY, DOUBLE_CLICK, DROP, CONTROL_DROP
}
