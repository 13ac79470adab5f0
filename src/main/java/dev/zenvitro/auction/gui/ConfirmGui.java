/*
 * Shows a three-row confirmation window for one listing, with the listing item in the centre,
 * confirm to its left and deny to its right. Confirming closes the inventory and runs buy, which
 * asks the auction service to purchase and replies with the bought message or a failure. Denying
 * reopens the browse window with the page, sort and search this window was built with. buy is
 * static, so it needs no window instance to run.
 */
package dev.zenvitro.auction.gui;

import dev.zenvitro.auction.AuctionModule;
import dev.zenvitro.auction.AuctionService;
import dev.zenvitro.auction.Listing;
import dev.zenvitro.command.Commands;

import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;

/**
 * Purchase confirmation for a single listing. Confirming runs the purchase;
 * denying returns to the browse window.
 */
public final class ConfirmGui extends AuctionWindow {

    /**
     * Slot indices in the 27-slot inventory: 13 is the centre of the middle row, and confirm and
     * cancel sit two slots to either side of it.
     */
    private static final int ITEM = 13;
    private static final int CONFIRM = 11;
    private static final int CANCEL = 15;

    private final Listing listing;
    private final int page;
    /**
     * Page, sort and search are kept only so deny can rebuild the browse window as it was; they
     * are passed through unchanged.
     */
    private final String sort;
    private final String search;

    public ConfirmGui(AuctionModule module, Player viewer, Listing listing, int page, String sort, String search) {
        super(module, viewer);
        this.listing = listing;
        this.page = page;
        this.sort = sort;
        this.search = search;
    }

    public void show() {
        open(27, text("auction-gui.title-confirm", Map.of()));
    }

    @Override
    protected void fill() {
        // Placeholder values for the confirm lore, built from the listing and its currency looked
        // up by id.
        Map<String, String> values = module.service().values(listing, module.plugin().currencies().get(listing.currency()));

        inventory.setItem(ITEM, listingItem(listing, "auction-gui.confirm-item-lore"));

        inventory.setItem(CONFIRM, button(Material.LIME_STAINED_GLASS_PANE, "auction-gui.confirm",
                "auction-gui.confirm-lore", values));
        inventory.setItem(CANCEL, button(Material.RED_STAINED_GLASS_PANE, "auction-gui.deny", null, Map.of()));

        // Called with 0 as the start slot, unlike the paged windows, which pass their first
        // navigation slot.
        fillBottom(0);
    }

    @Override
    public void click(int slot, ClickType type) {
        // Each action needs claim() to return true before anything is scheduled, and the work
        // itself runs through later() rather than inside the click handler.
        if (slot == CONFIRM && claim()) {
            later(() -> {
                // The inventory is closed before the purchase starts, so the reply arrives after
                // the window is gone.
                viewer.closeInventory();
                buy(module, viewer, listing);
            });
        } else if (slot == CANCEL && claim()) {
            // Back to the window they came from: same page, same sort and
            // search.
            later(() -> AuctionGui.open(module, viewer, page, sort, search));
        }
    }

    /**
     * The actual purchase, replying with the bought message or the failure.
     */
    public static void buy(AuctionModule module, Player player, Listing listing) {
        // Whether rate limiting is skipped depends only on this permission and is handed to the
        // service as a flag.
        boolean bypass = player.hasPermission("zenvitro.bypass.ratelimit");

        module.service().buy(listing.id(), player.getUniqueId(), player.getName(), bypass, outcome -> {
            if (outcome.result() == AuctionService.Result.OK) {
                // On success the message values are rebuilt from the listing held here, not from
                // the outcome.
                Map<String, String> values = module.service().values(listing, module.plugin().currencies().get(listing.currency()));
                Commands.reply(module.plugin(), player, "auction.bought", values);
            } else {
                // Failures carry the listing id so the message can name it.
                module.failure(player, outcome, Commands.values("{id}", listing.id()));
            }
        });
    }

}
