/*
 * Renders the public board of active listings, newest first, 45 per page in the top five rows,
 * with previous, my-estates and next controls in the bottom row. show counts the pages and opens
 * the 54-slot window. fill lays out the current page and records which listing sits in each slot.
 * click reads that map to open the confirmation for another player's listing, or to move between
 * pages and to the player's own view. The requested page is clamped to the last page in show, fill
 * and click alike.
 */
package dev.zenvitro.estate.gui;

import dev.zenvitro.estate.EstateListing;
import dev.zenvitro.estate.EstateModule;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;

/** Public board: paginated grid of active listings. 6-row: rows 1–5 listings; row 6 controls. */
public final class EstateGui extends EstateWindow {

    /**
     * Listings per page and also the first slot of the control row; clicks at or above it are
     * mapped by slot - BASE, so 45 is previous, 49 is my estates and 53 is next.
     */
    private static final int BASE = 45;

    private final int page;
    private final Map<Integer, EstateListing> slots = new HashMap<>();
    private int pages = 1;

    public EstateGui(final EstateModule module, final Player viewer, final int page) {
        super(module, viewer);
        this.page = Math.max(0, page);
    }

    public static void open(final EstateModule module, final Player player, final int page) {
        new EstateGui(module, player, page).show();
    }

    public void show() {
        final List<EstateListing> listings = listings();
        // Ceiling division with a floor of one page: 46 listings give (46 + 44) / 45 = 2 pages,
        // and no listings give 0, raised to 1 so the page clamp never reaches -1.
        this.pages = Math.max(1, (listings.size() + BASE - 1) / BASE);
        open(54, text("estate-gui.title", dev.zenvitro.command.Commands.values(
                "{page}", String.valueOf(Math.min(this.page, this.pages - 1) + 1), "{pages}", String.valueOf(this.pages))));
    }

    private List<EstateListing> listings() {
        final List<EstateListing> list = this.module.service().active();
        list.sort(Comparator.comparingLong(EstateListing::created).reversed());
        return list;
    }

    @Override
    protected void fill() {
        final List<EstateListing> list = listings();
        final int current = Math.min(this.page, this.pages - 1);
        final int from = current * BASE;
        for (int i = 0; i < BASE && from + i < list.size(); i++) {
            final EstateListing l = list.get(from + i);
            // The viewer's own listings get a different footer, and click ignores them, so a
            // player cannot take their own listing.
            final String footer = l.owner().equals(this.viewer.getUniqueId()) ? "estate-gui.own-listing"
                    : (l.type() == EstateListing.Type.SALE ? "estate-gui.click-buy" : "estate-gui.click-lease");
            this.inventory.setItem(i, listingItem(l, footer));
            this.slots.put(i, l);
        }
        if (list.isEmpty()) {
            // Slot 22 is the centre of the five listing rows.
            this.inventory.setItem(22, button(Material.PAPER, "estate-gui.empty", null, Map.of()));
        }
        if (current > 0) {
            this.inventory.setItem(45, button(Material.ARROW, "estate-gui.previous", null, Map.of()));
        }
        // The count covers both sides: listings the viewer owns plus leases they hold as tenant.
        final int mine = this.module.service().byOwner(this.viewer.getUniqueId()).size()
                + this.module.service().leasesAsTenant(this.viewer.getUniqueId()).size();
        this.inventory.setItem(49, button(Material.CHEST, "estate-gui.mine", "estate-gui.mine-lore",
                dev.zenvitro.command.Commands.values("{count}", String.valueOf(mine))));
        if (current + 1 < this.pages) {
            this.inventory.setItem(53, button(Material.ARROW, "estate-gui.next", null, Map.of()));
        }
        fillBottom(BASE);
    }

    @Override
    public void click(final int slot, final ClickType click) {
        final int current = Math.min(this.page, this.pages - 1);
        if (slot < BASE) {
            final EstateListing listing = this.slots.get(slot);
            if (listing == null || listing.owner().equals(this.viewer.getUniqueId())) {
                return;
            }
            if (claim()) {
                later(() -> new EstateConfirmGui(this.module, this.viewer, listing, current).show());
            }
            return;
        }
        switch (slot - BASE) {
            case 0 -> {
                if (current > 0 && claim()) {
                    later(() -> open(this.module, this.viewer, current - 1));
                }
            }
            case 4 -> {
                if (claim()) {
                    later(() -> new MyEstateGui(this.module, this.viewer, 0).show());
                }
            }
            case 8 -> {
                if (current + 1 < this.pages && claim()) {
                    later(() -> open(this.module, this.viewer, current + 1));
                }
            }
            default -> { /* filler */ }
        }
    }
}
