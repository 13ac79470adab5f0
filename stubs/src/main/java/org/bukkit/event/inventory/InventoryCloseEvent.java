// Stand-in for the Bukkit API (org.bukkit.event.inventory.InventoryCloseEvent), written for the ZenviTro stand-in host.
package org.bukkit.event.inventory;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;

/** A player's window closed. */
public class InventoryCloseEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    private final InventoryView view;

    public InventoryCloseEvent(InventoryView view) { this.view = view; }

    public InventoryView getView() { return view; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
