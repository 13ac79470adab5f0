/*
 * Renders the viewer's own estate page: listings they own, newest first, followed by leases they
 * hold as tenant, 45 entries per page with previous, back-to-board and next controls in the bottom
 * row. fill records the listing or lease behind each slot. click uses that record either to unlist
 * an active listing or to toggle auto-renewal of a lease through the estate service. Both service
 * calls reply in a callback and then reopen this page, but only when the player is still online
 * and still looking at this window.
 */
package dev.zenvitro.estate.gui;

import dev.zenvitro.estate.EstateListing;
import dev.zenvitro.estate.EstateModule;
import dev.zenvitro.estate.Lease;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;

/** Own space: landlord listings and the own leases. 6-row: rows 1–5; row 6 controls. */
public final class MyEstateGui extends EstateWindow {

    private static final int BASE = 45;

    private final int page;
    /**
     * Holds either an EstateListing or a Lease per slot; click tells them apart by type.
     */
    private final Map<Integer, Object> slots = new HashMap<>();
    private int pages = 1;

    public MyEstateGui(final EstateModule module, final Player viewer, final int page) {
        super(module, viewer);
        this.page = Math.max(0, page);
    }

    public void show() {
        // Same ceiling division as the board: 90 entries give (90 + 44) / 45 = 2 pages, and an
        // empty list still gives one page.
        this.pages = Math.max(1, (entries().size() + BASE - 1) / BASE);
        open(54, text("estate-gui.title-mine", dev.zenvitro.command.Commands.values(
                "{page}", String.valueOf(Math.min(this.page, this.pages - 1) + 1), "{pages}", String.valueOf(this.pages))));
    }

    private List<Object> entries() {
        final List<EstateListing> listings = this.module.service().byOwner(this.viewer.getUniqueId());
        listings.sort(Comparator.comparingLong(EstateListing::created).reversed());
        // Own listings first, newest first, then the leases held as tenant.
        final List<Object> all = new ArrayList<>(listings);
        all.addAll(this.module.service().leasesAsTenant(this.viewer.getUniqueId()));
        return all;
    }

    @Override
    protected void fill() {
        final List<Object> entries = entries();
        final int current = Math.min(this.page, this.pages - 1);
        final int from = current * BASE;
        for (int i = 0; i < BASE && from + i < entries.size(); i++) {
            final Object entry = entries.get(from + i);
            if (entry instanceof EstateListing l) {
                // A listing already leased out gets a hint footer instead of the unlist prompt,
                // which matches click, where only ACTIVE listings can be unlisted.
                this.inventory.setItem(i, listingItem(l, l.status() == EstateListing.Status.LEASED
                        ? "estate-gui.leased-hint" : "estate-gui.click-unlist"));
                final Lease lease = this.module.service().leaseOf(l);
                // When the service returns a lease for this listing, the card just placed is
                // decorated again with landlord lore built from that lease.
                if (lease != null) {
                    this.inventory.setItem(i, decorate(this.inventory.getItem(i), null,
                            lines("estate-gui.landlord-lore", this.module.describe(this.viewer, lease)), true));
                }
            } else if (entry instanceof Lease lease) {
                final Map<String, String> values = this.module.describe(this.viewer, lease);
                this.inventory.setItem(i, button(Material.IRON_DOOR, "estate-gui.lease-name", "estate-gui.tenant-lore", values));
            }
            this.slots.put(i, entry);
        }
        if (entries.isEmpty()) {
            this.inventory.setItem(22, button(Material.PAPER, "estate-gui.mine-empty", null, Map.of()));
        }
        if (current > 0) {
            this.inventory.setItem(45, button(Material.ARROW, "estate-gui.previous", null, Map.of()));
        }
        this.inventory.setItem(49, button(Material.OAK_DOOR, "estate-gui.back", null, Map.of()));
        if (current + 1 < this.pages) {
            this.inventory.setItem(53, button(Material.ARROW, "estate-gui.next", null, Map.of()));
        }
        fillBottom(BASE);
    }

    @Override
    public void click(final int slot, final ClickType click) {
        final int current = Math.min(this.page, this.pages - 1);
        if (slot < BASE) {
            final Object entry = this.slots.get(slot);
            if (entry instanceof EstateListing l) {
                // Leased or otherwise non-active listings close the window and send a hint without
                // calling claim() or the service.
                if (l.status() != EstateListing.Status.ACTIVE) {
                    later(() -> {
                        this.viewer.closeInventory();
                        this.module.plugin().messages().send(this.viewer, "estate.unlist-leased-hint", dev.zenvitro.command.Commands.values("{id}", l.id()));
                    });
                    return;
                }
                if (!claim()) {
                    return;
                }
                // Unlist runs only after claim() returns true; the callback reports success or
                // failure and then refreshes the page at the same index.
                this.module.service().unlist(l.id(), this.viewer.getUniqueId(), false, out -> {
                    if (out.ok()) {
                        dev.zenvitro.command.Commands.reply(this.module.plugin(), this.viewer, "estate.unlisted", dev.zenvitro.command.Commands.values("{id}", l.id()));
                    } else {
                        this.module.failure(this.viewer, out, dev.zenvitro.command.Commands.values("{id}", l.id()));
                    }
                    reopen(current);
                });
            } else if (entry instanceof Lease lease && claim()) {
                this.module.service().autorenew(lease.id(), this.viewer.getUniqueId(), out -> {
                    if (out.ok()) {
                        // An outcome amount of 1 is reported as auto-renew switched on, and any
                        // other amount as switched off.
                        dev.zenvitro.command.Commands.reply(this.module.plugin(), this.viewer, out.amount() == 1L
                                ? "estate.autorenew-on" : "estate.autorenew-off", dev.zenvitro.command.Commands.values("{id}", lease.listingId()));
                    } else {
                        this.module.failure(this.viewer, out, dev.zenvitro.command.Commands.values("{id}", lease.listingId()));
                    }
                    reopen(current);
                });
            }
            return;
        }
        switch (slot - BASE) {
            case 0 -> {
                if (current > 0 && claim()) {
                    later(() -> new MyEstateGui(this.module, this.viewer, current - 1).show());
                }
            }
            // The middle control (slot 49) returns to the public board at its first page.
            case 4 -> {
                if (claim()) {
                    later(() -> EstateGui.open(this.module, this.viewer, 0));
                }
            }
            case 8 -> {
                if (current + 1 < this.pages && claim()) {
                    later(() -> new MyEstateGui(this.module, this.viewer, current + 1).show());
                }
            }
            default -> { /* filler */ }
        }
    }

    /**
     * Rebuilds the page only if the player is online and their top inventory is still held by this
     * window, so a window they moved to in the meantime is not replaced; the new instance clamps
     * the page index again.
     */
    private void reopen(final int current) {
        if (this.viewer.isOnline()) {
            this.module.plugin().scheduler().run(this.viewer,
                    () -> {
                        if (this.viewer.getOpenInventory().getTopInventory().getHolder() == this) {
                            new MyEstateGui(this.module, this.viewer, current).show();
                        }
                    });
        }
    }
}
