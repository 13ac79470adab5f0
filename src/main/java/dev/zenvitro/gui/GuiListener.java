package dev.zenvitro.gui;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;

/**
 * Routes clicks in ZenviTro's chest screens to their GuiHolder. Every click and drag in such a
 * window is cancelled, so no item can be taken out of or put into a screen.
 */
public class GuiListener implements Listener {

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        // A GuiHolder as the top inventory's holder marks one of these screens; every other window
        // is left alone.
        if (!(event.getView().getTopInventory().getHolder() instanceof GuiHolder holder)) return;
        // Cancelled before the slot check, so a shift-click from the player's own inventory cannot
        // push an item into the screen either.
        event.setCancelled(true);
        // Only slots of the screen itself are actions; clicks in the player's own inventory are not.
        if (event.getRawSlot() >= 0 && event.getRawSlot() < event.getView().getTopInventory().getSize())
            holder.click(event.getRawSlot(), event.getClick());
    }

    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        // The whole drag is cancelled, because one drag may cover slots of both the screen and the
        // player's inventory.
        if (event.getView().getTopInventory().getHolder() instanceof GuiHolder) event.setCancelled(true);
    }

    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        // The holder is told on every close, however the window was closed.
        if (event.getView().getTopInventory().getHolder() instanceof GuiHolder holder) holder.closed();
    }
}
