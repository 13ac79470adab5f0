/*
 * Builds the main auction inventory for one viewer. open() first asks the service for the size of
 * the viewer's collect box and then builds and shows the window through the viewer's scheduler.
 * show() sets base and pages from the filtered listings, and fill() and click() rely on those
 * values. fill() lays out the current page and the control row and records which listing sits in
 * each slot so click() can map a slot back to it. Listings are filtered and sorted again on each
 * call, and each control click opens a new window.
 */
package dev.zenvitro.auction.gui;

import dev.zenvitro.auction.AuctionModule;
import dev.zenvitro.auction.Listing;
import dev.zenvitro.command.Commands;
import dev.zenvitro.economy.Currency;
import dev.zenvitro.util.CommandWords;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;

/**
 * The main auction page: a chunk of active listings in the top rows, control items in the
 * bottom, with a sort toggle and a search that filters by the listing's search text and the
 * seller's name.
 */
public final class AuctionGui extends AuctionWindow {

    /**
     * The sort button moves through these in order, and any other name given to the constructor
     * falls back to newest.
     */
    public static final List<String> SORTS = List.of("newest", "price-asc", "price-desc");

    private final int page;
    private final String sort;
    private final String search;
    private final int collectCount;
    /**
     * Filled by fill() and read by click(); control slots and empty listing slots have no entry.
     */
    private final Map<Integer, Listing> slots = new HashMap<>();
    /**
     * Stays 1, with base 0, until show() sets them.
     */
    private int pages = 1;
    private int base;

    public AuctionGui(AuctionModule module, Player viewer, int page, String sort, String search, int collectCount) {
        super(module, viewer);
        this.page = page;
        this.sort = SORTS.contains(sort) ? sort : "newest";
        // A blank search text counts as no search.
        this.search = search == null || search.isBlank() ? null : search;
        this.collectCount = collectCount;
    }

    /** Reads the collect-box size, then renders the page through the viewer's scheduler. */
    public static void open(AuctionModule module, Player player, int page, String sort, String search) {
        // The window is only built once the count arrives, and it is then scheduled for the
        // player.
        module.service().collectCount(player.getUniqueId(), count -> module.plugin().scheduler().run(
                player, () -> new AuctionGui(module, player, page, sort, search, count).show()));
    }

    public void show() {
        int rows = module.rows();
        // Every row but the last holds listings; with 6 rows, base is 45 and the controls occupy
        // slots 45 to 53.
        base = (rows - 1) * 9;
        List<Listing> listings = listings();
        // Ceiling division: 46 listings with base 45 gives (46 + 44) / 45 = 2 pages, and no
        // listings still gives 1 page.
        pages = Math.max(1, (listings.size() + base - 1) / base);
        // The page is clamped to the last one and shown 1-based, so page 5 with 2 pages is titled
        // page 2; a search title shows the search text instead.
        String title = search == null
                ? text("auction-gui.title", Commands.values("{page}", String.valueOf(Math.min(page, pages - 1) + 1),
                "{pages}", String.valueOf(pages)))
                : text("auction-gui.title-search", Commands.values("{text}", search));
        open(rows * 9, title);
    }

    List<Listing> listings() {
        long now = module.service().now();
        // The query is normalized with CommandWords.plain and matched as a substring of the
        // listing's search text or of the plain seller name. Expired listings are dropped even
        // when the service still lists them as active.
        String query = search == null ? null : CommandWords.plain(search);
        List<Listing> listings = new ArrayList<>();
        for (Listing listing : module.service().active()) {
            if (!listing.expired(now) && (query == null || listing.search().contains(query)
                    || CommandWords.plain(listing.sellerName()).contains(query))) {
                listings.add(listing);
            }
        }
        listings.sort(comparator(sort));
        return listings;
    }

    private Comparator<Listing> comparator(String sort) {
        // Newest means descending creation time. The price sorts compare major-unit values and
        // break ties by newest, and price-desc reverses only the price part.
        Comparator<Listing> newest = Comparator.comparingLong(Listing::created).reversed();
        Comparator<Listing> price = Comparator.comparingDouble(this::majorPrice);
        return switch (sort) {
            case "price-asc" -> price.thenComparing(newest);
            case "price-desc" -> price.reversed().thenComparing(newest);
            default -> newest;
        };
    }

    /** The price expressed in major units of its currency, for the price sort modes. */
    private double majorPrice(Listing listing) {
        // When the currency is unknown, the raw minor-unit price is used as the sort key.
        Currency currency = module.plugin().currencies().get(listing.currency());
        return currency == null ? listing.price() : currency.toDouble(listing.price());
    }

    @Override
    protected void fill() {
        List<Listing> listings = listings();
        // The clamp gives the same page as the title; page 1 with base 45 shows listings 45 to 89.
        int current = Math.min(page, pages - 1);
        int start = current * base;
        for (int slot = 0; slot < base && start + slot < listings.size(); slot++) {
            Listing listing = listings.get(start + slot);
            boolean own = listing.seller().equals(viewer.getUniqueId());
            inventory.setItem(slot, listingItem(listing,
                    own ? "auction-gui.item-lore-own" : "auction-gui.item-lore"));
            slots.put(slot, listing);
        }
        if (listings.isEmpty()) {
            // Middle of the middle row.
            inventory.setItem((base / 9 / 2) * 9 + 4,
                    button(Material.PAPER, "auction-gui.empty", null, Map.of()));
        }
        // The previous and next arrows are only placed when that page exists, and click() checks
        // the same conditions before acting.
        if (current > 0) {
            inventory.setItem(base, button(Material.ARROW, "auction-gui.previous", null, Map.of()));
        }
        inventory.setItem(base + 2, button(Material.COMPARATOR, "auction-gui.sort", "auction-gui.sort-lore",
                Commands.values("{sort}", text("auction-gui.sort-" + sort, Map.of()))));
        inventory.setItem(base + 3, button(Material.CHEST, "auction-gui.mine", "auction-gui.mine-lore",
                Commands.values("{count}", String.valueOf(module.service().bySeller(viewer.getUniqueId()).size()))));
        inventory.setItem(base + 4, button(Material.ENDER_CHEST, "auction-gui.collect",
                "auction-gui.collect-lore", Commands.values("{count}", String.valueOf(collectCount))));
        inventory.setItem(base + 5, button(Material.OAK_SIGN, "auction-gui.search", "auction-gui.search-lore", Map.of()));
        if (current + 1 < pages) {
            inventory.setItem(base + 8, button(Material.ARROW, "auction-gui.next", null, Map.of()));
        }
        fillBottom(base);
    }

    @Override
    public void click(int slot, ClickType type) {
        // Recomputes the clamped page so that navigation steps from the page actually shown.
        int current = Math.min(page, pages - 1);
        if (slot < base) {
            Listing listing = slots.get(slot);
            // Empty slots and the viewer's own listings are ignored, and the click only goes on
            // when claim() returns true.
            if (listing == null || listing.seller().equals(viewer.getUniqueId()) || !claim()) {
                return;
            }
            if (module.service().settings().confirmPurchase()) {
                // Passes the current page, sort and search so the confirm window has the view it
                // came from.
                later(() -> new ConfirmGui(module, viewer, listing, current, sort, search).show());
            } else {
                // Without confirmation the inventory is closed and the purchase runs directly.
                later(() -> {
                    viewer.closeInventory();
                    ConfirmGui.buy(module, viewer, listing);
                });
            }
            return;
        }
        // The offset from base is the control column: 0 previous, 2 sort, 3 own listings, 4
        // collect box, 5 search, 8 next; other columns do nothing.
        switch (slot - base) {
            case 0 -> {
                if (current > 0 && claim()) {
                    later(() -> open(module, viewer, current - 1, sort, search));
                }
            }
            case 2 -> {
                if (claim()) {
                    // Cycles to the next sort and resets to the first page; from price-desc, index
                    // (2 + 1) % 3 = 0 gives newest.
                    later(() -> open(module, viewer, 0, SORTS.get((SORTS.indexOf(sort) + 1) % SORTS.size()), search));
                }
            }
            case 3 -> {
                if (claim()) {
                    later(() -> new MyListingsGui(module, viewer, 0).show());
                }
            }
            case 4 -> {
                if (claim()) {
                    CollectGui.open(module, viewer, 0);
                }
            }
            // The search button is not gated by claim(); it closes the inventory and sends a hint
            // message.
            case 5 -> later(() -> {
                viewer.closeInventory();
                module.plugin().messages().send(viewer, "auction.search-hint");
            });
            case 8 -> {
                if (current + 1 < pages && claim()) {
                    later(() -> open(module, viewer, current + 1, sort, search));
                }
            }
            default -> {
            }
        }
    }
}
