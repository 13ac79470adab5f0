/*
 * Lists the viewer's own listings in a paged chest window, newest first, and cancels one when its
 * slot is clicked. show computes the entry area and page count from the configured rows. fill
 * reads the listings from the service, places one page of them, and records which listing sits in
 * each slot so click can map a slot back to it. After a cancel it reports the result and, if the
 * player is still online with this window open, opens a fresh window on the same page.
 */
package dev.zenvitro.auction.gui;

import dev.zenvitro.auction.AuctionModule;
import dev.zenvitro.auction.AuctionService;
import dev.zenvitro.auction.Listing;
import dev.zenvitro.command.Commands;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;

/**
 * The player's own listings, newest first; a click cancels one.
 */
public final class MyListingsGui extends AuctionWindow {

    private final int page;
    /**
     * Filled during fill; click looks slots up here, so a slot with no listing maps to nothing and
     * is ignored.
     */
    private final Map<Integer, Listing> slots = new HashMap<>();
    private int pages = 1;
    private int base;

    public MyListingsGui(AuctionModule module, Player viewer, int page) {
        super(module, viewer);
        this.page = page;
    }

    public void show() {
        // Every row but the last holds listings; the last row holds navigation.
        this.base = (module.rows() - 1) * 9;
        List<Listing> mine = listings();
        // Ceiling division with a floor of one page: with 4 rows base is 27, so 60 listings give
        // (60+26)/27 = 3 pages, and zero listings still give 1.
        this.pages = Math.max(1, (mine.size() + base - 1) / base);

        // The title page is 1-based and clamped, so a requested page past the end displays as the
        // last one.
        open(module.rows() * 9, text("auction-gui.title-mine", Commands.values(
                "{page}", String.valueOf(Math.min(page, pages - 1) + 1),
                "{pages}", String.valueOf(pages))));
    }

    private List<Listing> listings() {
        List<Listing> mine = module.service().bySeller(viewer.getUniqueId());
        // Sorts the service's list in place by creation time, largest first; the list must be
        // mutable or sort throws.
        mine.sort(Comparator.comparingLong(Listing::created).reversed());
        return mine;
    }

    @Override
    protected void fill() {
        List<Listing> mine = listings();
        // Same clamp as in show, so a page index beyond the last selects the last page.
        int current = Math.min(page, pages - 1);
        // Offset of the first listing on this page: page 2 with base 27 starts at index 54.
        int from = current * base;

        for (int i = 0; i < base && (from + i) < mine.size(); i++) {
            inventory.setItem(i, listingItem(mine.get(from + i), "auction-gui.mine-item-lore"));
            slots.put(i, mine.get(from + i));
        }

        if (mine.isEmpty()) {
            // Centre of the listing area: with base 27, 27/9/2 = 1, so the paper goes in row 1 at
            // slot 9 + 4 = 13.
            inventory.setItem(base / 9 / 2 * 9 + 4, button(Material.PAPER, "auction-gui.mine-empty", null, Map.of()));
        }

        if (current > 0) {
            inventory.setItem(base, button(Material.ARROW, "auction-gui.previous", null, Map.of()));
        }

        // Back sits in the middle of the navigation row, between the optional previous and next
        // arrows.
        inventory.setItem(base + 4, button(Material.OAK_DOOR, "auction-gui.back", null, Map.of()));

        if ((current + 1) < pages) {
            inventory.setItem(base + 8, button(Material.ARROW, "auction-gui.next", null, Map.of()));
        }

        fillBottom(base);
    }

    @Override
    public void click(int slot, ClickType type) {
        int current = Math.min(page, pages - 1);

        if (slot < base) {
            Listing listing = slots.get(slot);

            if (listing != null && claim()) {
                // Cancels by listing id as the viewer; the callback replies with success or
                // failure and then decides whether to reopen.
                module.service().cancel(listing.id(), viewer.getUniqueId(), false, outcome -> {
                    if (outcome.result() == AuctionService.Result.OK) {
                        Commands.reply(module.plugin(), viewer, "auction.cancelled", Commands.values(
                                "{id}", listing.id(),
                                "{item}", AuctionService.label(listing)));
                    } else {
                        module.failure(viewer, outcome, Commands.values("{id}", listing.id()));
                    }

                    if (viewer.isOnline()) {
                        // Reopen only if the player still has this window
                        // open.
                        module.plugin().scheduler().run(viewer, () -> {
                            // Identity check against this window as holder: if the player closed
                            // it or opened another while the cancel was pending, nothing reopens.
                            // The reopen uses the clamped current page.
                            if (viewer.getOpenInventory().getTopInventory().getHolder() == this) {
                                new MyListingsGui(module, viewer, current).show();
                            }
                        });
                    }
                });
            }

            return;
        }

        // Slots from base up are the navigation row; offsets 0, 4 and 8 are previous, back and
        // next, and other offsets do nothing.
        switch (slot - base) {
            case 0:
                if (current > 0 && claim()) later(() -> new MyListingsGui(module, viewer, current - 1).show());
                break;
            case 4:
                // Back always opens the browse window on its first page with the default sort and
                // no search.
                if (claim()) later(() -> AuctionGui.open(module, viewer, 0, module.defaultSort(), null));
                break;
            case 8:
                if ((current + 1) < pages && claim()) later(() -> new MyListingsGui(module, viewer, current + 1).show());
                break;
        }
    }

}
