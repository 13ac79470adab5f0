/*
 * Base class for the auction inventories. It gives subclasses the module, runs tasks through the
 * viewer's scheduler, and looks up message text for the viewer. Control buttons and listing items
 * are both built through decorate(): a button gets a name from a message key, while a listing item
 * is passed a null name.
 */
package dev.zenvitro.auction.gui;

import dev.zenvitro.auction.AuctionModule;
import dev.zenvitro.auction.Listing;
import dev.zenvitro.gui.GuiHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Shared helpers for the local auction inventories. */
abstract class AuctionWindow extends GuiHolder {

    protected final AuctionModule module;

    protected AuctionWindow(AuctionModule module, Player viewer) {
        super(viewer);
        this.module = module;
    }

    /** Runs the task through the plugin scheduler for the viewer. */
    protected void later(Runnable task) {
        module.plugin().scheduler().run(viewer, task);
    }

    protected String text(String key, Map<String, String> placeholders) {
        return module.plugin().messages().get(viewer, key, placeholders);
    }

    /**
     * Each placeholder key, braces included such as "{count}", is replaced literally in every line
     * of the message list.
     */
    protected List<String> lines(String key, Map<String, String> placeholders) {
        List<String> lines = new ArrayList<>();
        for (String line : module.plugin().messages().getList(viewer, key)) {
            for (var entry : placeholders.entrySet()) {
                line = line.replace(entry.getKey(), entry.getValue());
            }
            lines.add(line);
        }
        return lines;
    }

    /** A control item named from {@code nameKey}, with {@code loreKey} lines if given. */
    protected ItemStack button(Material material, String nameKey, String loreKey,
                               Map<String, String> placeholders) {
        return decorate(new ItemStack(material), text(nameKey, placeholders), loreKey == null ? List.of() :
                lines(loreKey, placeholders), false);
    }

    /** The listed item itself, with {@code loreKey} lines filled from the listing's values. */
    protected ItemStack listingItem(Listing listing, String loreKey) {
        // A missing icon becomes a barrier item, so a listing slot is never left empty.
        ItemStack icon = module.icon(listing);
        if (icon == null) {
            icon = new ItemStack(Material.BARRIER);
        }
        // The service's placeholder map gets "{time}" added, formatted from the expiry minus now;
        // put needs the returned map to be mutable.
        Map<String, String> placeholders =
                module.service().values(listing, module.plugin().currencies().get(listing.currency()));
        placeholders.put("{time}", module.remaining(viewer,
                listing.expires() - module.service().now()));
        return decorate(icon, null, lines(loreKey, placeholders), true);
    }
}
