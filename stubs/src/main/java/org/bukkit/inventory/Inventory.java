// Stand-in for the Bukkit API (org.bukkit.inventory.Inventory), written for the ZenviTro stand-in host.
package org.bukkit.inventory;

import java.util.HashMap;

/** Numbered slots of items; an empty slot holds null. */
public interface Inventory {
    int getSize();
    ItemStack getItem(int slot);
    void setItem(int slot, ItemStack item);
    /** Merges into similar stacks first, then fills empty slots; returns what did not fit, by argument index. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);
    /** The slots that hold items (for a player: not armour or offhand). */
    ItemStack[] getStorageContents();
    InventoryHolder getHolder();
}
