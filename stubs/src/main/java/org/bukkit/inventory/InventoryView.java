// Stand-in for the Bukkit API (org.bukkit.inventory.InventoryView), written for the ZenviTro stand-in host.
package org.bukkit.inventory;

/** What a player sees: the window on top and their own inventory below. */
public class InventoryView {
    private final Inventory top;
    private final Inventory bottom;

    public InventoryView(Inventory top, Inventory bottom) {
        this.top = top;
        this.bottom = bottom;
    }

    public Inventory getTopInventory() { return top; }

    public Inventory getBottomInventory() { return bottom; }
}
