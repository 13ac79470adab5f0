package dev.zenvitro.auction.gui;

import dev.zenvitro.auction.AuctionModule;
import dev.zenvitro.auction.AuctionService;
import dev.zenvitro.auction.CollectEntry;
import dev.zenvitro.command.Commands;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;

/**
 * The collect box as an inventory: every entry is shown with its reason, and a
 * click hands it back through the service.
 */
public final class CollectGui extends AuctionWindow {

    private final List<CollectEntry> entries;
    private final int page;
    private final Map<Integer, CollectEntry> slots = new HashMap<>();
    private int pages = 1;
    private int base;

    public CollectGui(AuctionModule module, Player viewer, List<CollectEntry> entries, int page) {
        super(module, viewer);
        this.entries = entries;
        this.page = page;
    }

    /**
     * Loads the collect box then opens on the scheduler thread. A failed load
     * reports the storage error instead.
     */
    public static void open(AuctionModule module, Player player, int page) {
        module.service().collectBox(player.getUniqueId(), entries -> {
            if (entries == null) {
                Commands.reply(module.plugin(), player, "general.storage-error");
                return;
            }
            module.plugin().scheduler().run(player, () -> new CollectGui(module, player, entries, page).show());
        });
    }

    public void show() {
        // Every row but the last holds entries; the last row holds navigation.
        this.base = (module.rows() - 1) * 9;
        // Ceiling division over the entry area, floored at one page so an empty box still has page
        // 0. With 6 rows, base is 45 and 46 entries give 2 pages.
        this.pages = Math.max(1, (entries.size() + base - 1) / base);

        open(module.rows() * 9, text("auction-gui.title-collect", Commands.values("{count}", String.valueOf(entries.size()))));
    }

    @Override
    protected void fill() {
        // A stale page index, for example after entries were collected, clamps to the last page
        // instead of showing an empty page.
        int current = Math.min(page, pages - 1);
        int from = current * base;

        for (int i = 0; i < base && (from + i) < entries.size(); i++) {
            CollectEntry entry = entries.get(from + i);

            // Items that cannot be decoded show as a barrier.
            ItemStack item = module.decode(entry.item());

            if (item == null) {
                item = new ItemStack(Material.BARRIER);
            }

            // Builds the message key from the reason. A reason such as OUT_OF_TIME maps to
            // auction-gui.reason-out-of-time.
            String reason = text("auction-gui.reason-" + entry.reason().toLowerCase(Locale.ROOT).replace('_', '-'), Map.of());

            inventory.setItem(i, decorate(item, null, lines("auction-gui.collect-item-lore",
                    Commands.values("{reason}", reason)), true));

            // Remembers which entry sits in which slot so a click maps back to the entry. Slots
            // left unfilled have no mapping and their clicks are ignored.
            slots.put(i, entry);
        }

        if (entries.isEmpty()) {
            // Roughly centres the notice in the entry area. With base 45 that is row 2, column 4,
            // which is slot 22.
            inventory.setItem(base / 9 / 2 * 9 + 4, button(Material.PAPER, "auction-gui.collect-empty", null, Map.of()));
        }

        if (current > 0) {
            inventory.setItem(base, button(Material.ARROW, "auction-gui.previous", null, Map.of()));
        }

        inventory.setItem(base + 3, button(Material.OAK_DOOR, "auction-gui.back", null, Map.of()));

        if (!entries.isEmpty()) {
            inventory.setItem(base + 5, button(Material.HOPPER, "auction-gui.collect-all", null, Map.of()));
        }

        if ((current + 1) < pages) {
            inventory.setItem(base + 8, button(Material.ARROW, "auction-gui.next", null, Map.of()));
        }

        fillBottom(base);
    }

    @Override
    public void click(int slot, ClickType type) {
        // Applies the same clamp as fill, so the navigation checks agree with what was drawn.
        int current = Math.min(page, pages - 1);

        if (slot < base) {
            CollectEntry entry = slots.get(slot);

            // claim() comes after the null check, so clicks on empty slots never claim the window.
            if (entry != null && claim()) {
                module.service().collect(viewer.getUniqueId(), entry.id(), outcome -> after(outcome, current));
            }

            return;
        }

        switch (slot - base) {
            case 0:
                if (current > 0 && claim()) later(() -> new CollectGui(module, viewer, entries, current - 1).show());
                break;
            case 3:
                if (claim()) later(() -> AuctionGui.open(module, viewer, 0, module.defaultSort(), null));
                break;
            case 5:
                // After collecting everything, the box reopens on page 0 because the remaining
                // pages collapse.
                if (!entries.isEmpty() && claim()) module.service().collectAll(viewer.getUniqueId(), outcome -> after(outcome, 0));
                break;
            case 8:
                if ((current + 1) < pages && claim()) later(() -> new CollectGui(module, viewer, entries, current + 1).show());
                break;
        }
    }

    // Reports the outcome, then reloads the box from storage if the player is
    // online, rather than patching the list in place.
    private void after(AuctionService.Outcome outcome, int reopenPage) {
        if (outcome.result() == AuctionService.Result.OK) {
            Commands.reply(module.plugin(), viewer, outcome.remaining() > 0 ? "auction.collect-partial" : "auction.collected", Commands.values(
                    "{count}", String.valueOf(outcome.count()),
                    "{remaining}", String.valueOf(outcome.remaining())));
        } else if (outcome.result() != AuctionService.Result.NOT_FOUND) {
            module.failure(viewer, outcome, Map.of());
        }

        if (!viewer.isOnline()) {
            return;
        }

        module.plugin().scheduler().run(viewer, () -> {
            // The player may have closed or switched inventory while the write
            // was in flight; only reopen if our window is still open.
            if (viewer.getOpenInventory().getTopInventory().getHolder() == this) {
                // Reloads through storage rather than reusing the list, so entries collected
                // elsewhere disappear.
                open(module, viewer, reopenPage);
            }
        });
    }

}
