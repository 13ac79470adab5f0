/*
 * Shows a three-row confirmation for one listing, with the listing card in the centre, a lime
 * confirm pane to its left and a red cancel pane to its right, and the wording switched between
 * buying and leasing by the listing type. Confirm closes the inventory and calls take, which
 * checks permission and hands the purchase or lease to the estate service with a callback that
 * reports the outcome. Cancel reopens the public board at the page the player came from.
 */
package dev.zenvitro.estate.gui;

import dev.zenvitro.estate.EstateListing;
import dev.zenvitro.estate.EstateModule;
import dev.zenvitro.estate.EstateService;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;

/** Confirmation before leasing or buying an estate. 3-row: item · ✔/✘. */
public final class EstateConfirmGui extends EstateWindow {

    /**
     * Slots of the middle row (9 to 17) of the 27-slot inventory: 13 is its centre, with confirm
     * two to the left and cancel two to the right.
     */
    private static final int ITEM = 13, CONFIRM = 11, CANCEL = 15;

    private final EstateListing listing;
    /**
     * Board page to return to on cancel; it is passed on unchanged, and the board clamps it itself
     * if the listings have since shrunk.
     */
    private final int page;

    public EstateConfirmGui(final EstateModule module, final Player viewer, final EstateListing listing, final int page) {
        super(module, viewer);
        this.listing = listing;
        this.page = page;
    }

    private boolean sale() {
        return listing.type() == EstateListing.Type.SALE;
    }

    public void show() {
        open(27, text(sale() ? "estate-gui.title-confirm-buy" : "estate-gui.title-confirm-lease", java.util.Map.of()));
    }

    @Override
    protected void fill() {
        final var values = this.module.describe(this.viewer, this.listing);
        this.inventory.setItem(ITEM, listingItem(this.listing, null));
        this.inventory.setItem(CONFIRM, button(Material.LIME_STAINED_GLASS_PANE,
                sale() ? "estate-gui.confirm-buy" : "estate-gui.confirm-lease",
                sale() ? "estate-gui.confirm-buy-lore" : "estate-gui.confirm-lease-lore", values));
        this.inventory.setItem(CANCEL, button(Material.RED_STAINED_GLASS_PANE, "estate-gui.deny", null, java.util.Map.of()));
        fillBottom(0);
    }

    @Override
    public void click(final int slot, final ClickType click) {
        // Both actions run only when claim() returns true, and the window change is deferred
        // through later rather than done inside the click handler.
        if (slot == CONFIRM && claim()) {
            later(() -> {
                this.viewer.closeInventory();
                take(this.module, this.viewer, this.listing);
            });
        } else if (slot == CANCEL && claim()) {
            later(() -> EstateGui.open(this.module, this.viewer, this.page));
        }
    }

    /** Start the lease or purchase of a listing for the player. */
    public static void take(final EstateModule module, final Player player, final EstateListing listing) {
        final boolean sale = listing.type() == EstateListing.Type.SALE;
        // Permission is checked here rather than in click, so every caller of take gets the same
        // check before the service is reached.
        if (!player.hasPermission("zenvitro.estate")) {
            module.plugin().messages().send(player, "general.no-permission");
            return;
        }
        final java.util.function.Consumer<EstateService.Outcome> done = out -> {
            if (out.ok()) {
                final var values = module.service().values(listing, module.plugin().currencies().get(listing.currency()));
                dev.zenvitro.command.Commands.reply(module.plugin(), player, sale ? "estate.bought" : "estate.leased", values);
            } else {
                module.failure(player, out, dev.zenvitro.command.Commands.values("{id}", listing.id()));
            }
        };
        if (sale) {
            module.service().buy(listing.id(), player.getUniqueId(), player.getName(), done);
        } else {
            module.service().lease(listing.id(), player.getUniqueId(), player.getName(), done);
        }
    }
}
