/*
 * Base for the estate windows that keeps the module and gathers the helpers they share. These
 * defer actions through the plugin scheduler for the viewer, resolve message text per viewer, and
 * build buttons and listing cards whose names and lore come from message paths with their
 * placeholders filled in.
 */
package dev.zenvitro.estate.gui;

import dev.zenvitro.estate.EstateListing;
import dev.zenvitro.estate.EstateModule;
import dev.zenvitro.gui.GuiHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Shared state & helpers of the estate windows. */
public abstract class EstateWindow extends GuiHolder {

    protected final EstateModule module;

    protected EstateWindow(final EstateModule module, final Player viewer) {
        super(viewer);
        this.module = module;
    }

    protected void later(final Runnable action) {
        this.module.plugin().scheduler().run(this.viewer, action);
    }

    protected String text(final String path, final Map<String, String> values) {
        return this.module.plugin().messages().get(this.viewer, path, values);
    }

    /**
     * Each key is replaced literally in every line, in the map's iteration order; the result is a
     * new mutable list, which listingItem relies on to append its footer.
     */
    protected List<String> lines(final String path, final Map<String, String> values) {
        final List<String> out = new ArrayList<>();
        for (final String line : this.module.plugin().messages().getList(this.viewer, path)) {
            String filled = line;
            for (final Map.Entry<String, String> e : values.entrySet()) {
                filled = filled.replace(e.getKey(), e.getValue());
            }
            out.add(filled);
        }
        return out;
    }

    protected ItemStack button(final Material material, final String namePath,
                               final String lorePath, final Map<String, String> values) {
        // A null lore path gives an item with no lore lines.
        return decorate(new ItemStack(material), text(namePath, values),
                lorePath == null ? List.of() : lines(lorePath, values), false);
    }

    /** Lore card of a listing with configured title, rows and tail line. */
    protected ItemStack listingItem(final EstateListing listing, final String footerPath) {
        final Map<String, String> values = this.module.describe(this.viewer, listing);
        final boolean sale = listing.type() == EstateListing.Type.SALE;
        // Sale listings use the sale lore and a grass block, and all others use the rent lore and
        // an oak door; the same values from describe feed the name, the lore and the footer.
        final List<String> lore = lines(sale ? "estate-gui.sale-lore" : "estate-gui.rent-lore", values);
        if (footerPath != null) {
            lore.add(text(footerPath, values));
        }
        return decorate(new ItemStack(sale ? Material.GRASS_BLOCK : Material.OAK_DOOR),
                text(sale ? "estate-gui.name-sale" : "estate-gui.name-rent", values), lore, false);
    }
}
