// Stand-in for the Bukkit API (org.bukkit.inventory.PlayerInventory), written for the ZenviTro stand-in host.
package org.bukkit.inventory;

/** A player's own 36 slots; slot 0 is the main hand. */
public interface PlayerInventory extends Inventory {
    ItemStack getItemInMainHand();
    void setItemInMainHand(ItemStack item);
}
