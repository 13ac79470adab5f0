// Stand-in for the Bukkit API (org.bukkit.inventory.InventoryHolder), written for the ZenviTro stand-in host.
package org.bukkit.inventory;

/** Whatever owns an inventory. */
public interface InventoryHolder {
    Inventory getInventory();
}
