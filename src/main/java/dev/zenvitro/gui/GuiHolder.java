package dev.zenvitro.gui;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Base chest screen: creates and opens its inventory, receives clicks, and guards
 * against running a slow action twice. Subclasses supply {@link #fill()} and
 * {@link #click(int, ClickType)}.
 */
public abstract class GuiHolder implements InventoryHolder {

    /**
     * Fixed at construction; every inventory this screen opens is shown to this one player.
     */
    protected final Player viewer;
    protected Inventory inventory;
    /**
     * Set by claim() and never cleared in this class, so a screen accepts at most one slow action
     * for its lifetime.
     */
    private boolean busy;

    protected GuiHolder(Player viewer) {
        this.viewer = viewer;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    public Player viewer() {
        return viewer;
    }

    public abstract void click(int slot, ClickType type);

    /** Called when the viewer closes the screen; override to drop transient state. */
    public void closed() {
    }

    /** Open this GUI for its viewer. */
    protected void open(int size, String title) {
        // The holder is this object, so a click listener can recover the screen from the
        // inventory's holder and route the click here.
        this.inventory = Bukkit.createInventory(this, size, title);
        // Runs after the inventory exists and before it is shown, so fill() may use inventory and
        // the viewer never sees an empty chest.
        fill();
        viewer.openInventory(inventory);
    }

    protected abstract void fill();

    /** True if a slow action can be processed; false if one is already running. */
    protected boolean claim() {
        // A second click while an action is pending is rejected rather than queued.
        if (busy) return false;
        busy = true;
        return true;
    }

    protected static ItemStack filler() {
        return decorate(new ItemStack(Material.GRAY_STAINED_GLASS_PANE), " ", List.of(), false);
    }

    /**
     * Rename an item and append lore lines. When {@code keepExistingLore} is set,
     * lore the item already carries is preserved above the appended lines.
     * Attributes are hidden so vanilla tooltip clutter never shows under our lore.
     */
    protected static ItemStack decorate(ItemStack stack, String name, List<String> lore, boolean keepExistingLore) {
        ItemMeta meta = stack.getItemMeta();
        // Items without meta, such as air, come back unchanged.
        if (meta == null) return stack;
        if (name != null) meta.setDisplayName(name);
        List<String> out = new ArrayList<>();
        if (keepExistingLore && meta.hasLore() && meta.getLore() != null) out.addAll(meta.getLore());
        out.addAll(lore);
        // An empty lore list is stored as null so the item shows no blank lore area.
        meta.setLore(out.isEmpty() ? null : out);
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        stack.setItemMeta(meta);
        return stack;
    }

    /** Fill every empty slot from {@code from} to the end of the inventory. */
    protected void fillBottom(int from) {
        // Only null slots are padded; items fill() already placed are left as they are.
        for (int i = from; i < inventory.getSize(); i++) {
            if (inventory.getItem(i) == null) inventory.setItem(i, filler());
        }
    }
}
