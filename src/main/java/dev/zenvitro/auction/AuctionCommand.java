/*
 * Handles the player auction command: with no arguments a player gets the auction GUI, otherwise
 * the first word is canonicalized and sent to one handler per subcommand. Most handlers call
 * AuctionService with a callback that turns the outcome into messages. Selling builds a
 * SellRequest with a snapshot of the held item and a take callback that removes and encodes the
 * item. Text listing and search drop expired listings, sort newest first and show ten per page.
 * Tab completion follows the same dispatch, offering localized words, currencies, capped listing
 * ids and the confirm word.
 */
package dev.zenvitro.auction;

import dev.zenvitro.ZenviTro;
import dev.zenvitro.auction.gui.AuctionGui;
import dev.zenvitro.auction.gui.ConfirmGui;
import dev.zenvitro.command.Commands;
import dev.zenvitro.economy.Currency;
import dev.zenvitro.economy.CurrencyFormat;
import dev.zenvitro.storage.ItemCodec;
import dev.zenvitro.util.CommandWords;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.OptionalLong;

import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** Oyuncu müzayede komutu. */
public final class AuctionCommand implements CommandExecutor, TabCompleter {

    /**
     * Rows per page in the text listing; list() derives the page count from it.
     */
    private static final int PAGE_SIZE = 10;
    /**
     * Canonical subcommand words in tab-completion order; each is shown through
     * CommandWords.display in the sender's language.
     */
    private static final List<String> SUBCOMMANDS = List.of(
            "sell", "list", "mine", "collect", "cancel", "buy", "search", "info");
    private final ZenviTro plugin;
    private final AuctionModule module;

    public AuctionCommand(final ZenviTro plugin, final AuctionModule module) {
        this.plugin = plugin;
        this.module = module;
    }

    private AuctionService service() {
        return module.service();
    }

    /**
     * Every path returns true, so Bukkit never prints the command's own usage text.
     */
    @Override
    public boolean onCommand(final CommandSender sender, final Command command, final String label, final String[] args) {
        if (!sender.hasPermission("zenvitro.ah")) {
            plugin.messages().send(sender, "general.no-permission");
            return true;
        }
        if (args.length == 0) {
            if (sender instanceof Player player) {
                // Opens the GUI at page 0 with the module's default sort and no search text.
                AuctionGui.open(module, player, 0, module.defaultSort(), null);
            } else {
                plugin.messages().send(sender, "auction.usage");
            }
            return true;
        }
        String sub = CommandWords.canonical(args[0]);
        switch (sub) {
            case "sell" -> sell(sender, label, args);
            // The optional page argument goes through Commands.page with 1 as the fallback.
            case "list" -> list(sender, service().active(), args.length >= 2 ? Commands.page(args[1], 1) : 1, null);
            case "mine" -> mine(sender);
            case "collect" -> collect(sender);
            case "cancel" -> cancel(sender, args);
            case "buy" -> buy(sender, label, args);
            case "search" -> search(sender, args);
            case "info" -> info(sender, args);
            default -> plugin.messages().send(sender, "auction.usage");
        }
        return true;
    }

    /**
     * Syntax is price, then an optional currency, then an optional amount; next tracks which
     * argument comes after the price.
     */
    private void sell(final CommandSender sender, final String label, final String[] args) {
        if (!(sender instanceof Player player)) {
            plugin.messages().send(sender, "general.player-only");
            return;
        }
        if (!player.hasPermission("zenvitro.ah.sell")) {
            plugin.messages().send(sender, "general.no-permission");
            return;
        }
        if (args.length < 2) {
            plugin.messages().send(sender, "auction.sell-usage");
            return;
        }
        AuctionService.Settings settings = service().settings();
        Currency currency = plugin.currencies().get(settings.defaultCurrency());
        int next = 2;
        // A non-digit third word is read as a currency. "sell 100 gold 5" picks gold and moves
        // next to 3, so the amount is 5. "sell 100 5" keeps the default currency and reads 5 as
        // the amount.
        if (args.length > next && !args[next].matches("\\d+")) {
            currency = plugin.currencies().get(args[next].toLowerCase(Locale.ROOT));
            if (currency == null) {
                plugin.messages().send(sender, "general.unknown-currency",
                        Commands.values("{currency}", args[next], "{currencies}", String.join(", ", settings.allowedCurrencies())));
                return;
            }
            next++;
        }
        // Also reached when the configured default currency does not exist, so the default's id is
        // shown in the message.
        if (currency == null) {
            plugin.messages().send(sender, "general.unknown-currency",
                    Commands.values("{currency}", settings.defaultCurrency(),
                            "{currencies}", String.join(", ", settings.allowedCurrencies())));
            return;
        }
        OptionalLong price = CurrencyFormat.parse(currency, args[1]);
        // The price is parsed in the chosen currency's format, and zero or negative prices are
        // rejected here.
        if (price.isEmpty() || price.getAsLong() <= 0L) {
            plugin.messages().send(sender, "general.invalid-amount", Map.of("{amount}", args[1]));
            return;
        }
        PlayerInventory inventory = player.getInventory();
        ItemStack hand = inventory.getItemInMainHand();
        boolean handEmpty = hand == null || hand.getType() == Material.AIR || hand.getAmount() <= 0;
        // With no explicit amount the whole held stack is offered. An empty hand gives 0, and the
        // service's outcome reports that case.
        int amount = handEmpty ? 0 : hand.getAmount();
        if (args.length > next) {
            try {
                amount = Integer.parseInt(args[next]);
            } catch (NumberFormatException invalid) {
                plugin.messages().send(sender, "auction.sell-usage");
                return;
            }
        }
        // The clone fixes what was held at command time, so take() can later check that the hand
        // still holds a similar item.
        ItemStack snapshot = handEmpty ? null : hand.clone();
        // Copied into a final local because the take lambda captures it.
        final int count = amount;
        int limit = module.limit(player);
        int tax = module.taxBasisPoints(player);
        ItemStack preview = null;
        if (snapshot != null) {
            preview = snapshot.clone();
            // The preview amount is clamped to the range 1 to stack size. A count of 0 shows 1,
            // and 99 against a stack of 64 shows 64.
            preview.setAmount(Math.max(1, Math.min(count, snapshot.getAmount())));
        }
        // The service receives the hand size, material name and lore for its checks, plus the
        // player's limit and tax. The last field, the take callback, removes the item only when
        // the service calls it.
        AuctionService.SellRequest request = new AuctionService.SellRequest(
                player.getUniqueId(),
                player.getName(),
                currency.id(),
                price.getAsLong(),
                count,
                handEmpty ? 0 : hand.getAmount(),
                handEmpty ? null : hand.getType().name(),
                handEmpty ? List.of() : AuctionModule.lore(hand),
                limit,
                tax,
                preview,
                () -> take(player, snapshot, count));
        // Fixed copy of the possibly reassigned currency for use inside the callback.
        final Currency used = currency;
        service().list(request, outcome -> {
            Map<String, String> values = Commands.values(
                    "{min}", CurrencyFormat.format(used, service().minPrice(used)),
                    "{max}", CurrencyFormat.format(used, service().maxPrice(used)),
                    "{limit}", String.valueOf(limit),
                    "{currency}", used.plural(),
                    "{item}", snapshot == null ? "" : AuctionModule.name(snapshot));
            // For INVALID_AMOUNT the {max} placeholder holds the held stack size instead of the
            // maximum price.
            if (outcome.result() == AuctionService.Result.INVALID_AMOUNT && snapshot != null) {
                values.put("{max}", String.valueOf(snapshot.getAmount()));
            }
            if (outcome.result() == AuctionService.Result.OK) {
                // The success message uses the listing's own values plus the tax as a percentage;
                // storage errors get a separate fixed message.
                Map<String, String> listed = service().values(outcome.listing(), used);
                listed.put("{tax}", formatPercent(tax));
                Commands.reply(plugin, sender, "auction.listed", listed);
            } else if (outcome.result() == AuctionService.Result.STORAGE_ERROR) {
                Commands.reply(plugin, sender, "auction.list-failed");
            } else {
                module.failure(sender, outcome, values);
            }
        });
    }

    /** Eşya hâlâ oyuncunun elindeyse istenen miktarı alır ve kodlanmış hâlini döndürür. */
    private byte[] take(final Player player, final ItemStack expected, final int amount) {
        PlayerInventory inventory = player.getInventory();
        ItemStack current = inventory.getItemInMainHand();
        // Returns null without touching the inventory if there was no snapshot, or the hand item
        // differs from it, or fewer items are held than requested.
        if (expected == null || current == null
                || !current.isSimilar(expected) || current.getAmount() < amount) {
            return null;
        }
        ItemStack part = current.clone();
        part.setAmount(amount);
        byte[] bytes;
        try {
            // The item is encoded before the inventory changes, so an encoding failure leaves the
            // hand as it was.
            bytes = ItemCodec.encode(part);
        } catch (Exception failure) {
            plugin.getLogger().warning("Could not save the item " + current.getType()
                    + " for the auction house: " + failure.getMessage());
            return null;
        }
        // Selling the full stack empties the hand; otherwise the rest stays. Holding 64 and
        // selling 10 leaves 54.
        if (current.getAmount() == amount) {
            inventory.setItemInMainHand(null);
        } else {
            ItemStack rest = current.clone();
            rest.setAmount(current.getAmount() - amount);
            inventory.setItemInMainHand(rest);
        }
        return bytes;
    }

    /**
     * Turns basis points into percent text: 500 gives "5", 250 gives "2.5", 1 gives "0.01".
     */
    private static String formatPercent(final int basisPoints) {
        if (basisPoints % 100 == 0) {
            return String.valueOf(basisPoints / 100);
        }
        return String.valueOf(basisPoints / 100.0);
    }

    private void list(final CommandSender sender, final List<Listing> source, final int page, final String search) {
        long now = service().now();
        // Search text and seller names are both reduced with CommandWords.plain, so a listing
        // matches on either its search text or its seller.
        String needle = search == null ? null : CommandWords.plain(search);
        List<Listing> shown = new ArrayList<>();
        for (Listing listing : source) {
            // Expired listings are skipped even when the source still holds them.
            if (listing.expired(now)) {
                continue;
            }
            if (needle != null && !listing.search().contains(needle)
                    && !CommandWords.plain(listing.sellerName()).contains(needle)) {
                continue;
            }
            shown.add(listing);
        }
        // An empty result sends a different message for a plain listing and for a search, and no
        // header is shown.
        if (shown.isEmpty()) {
            if (search == null) {
                plugin.messages().send(sender, "auction.list-empty");
            } else {
                plugin.messages().send(sender, "auction.search-empty", Commands.values("{text}", search));
            }
            return;
        }
        shown.sort(Comparator.comparingLong(Listing::created).reversed());
        // Ceiling division: 25 listings give (25 + 9) / 10 = 3 pages.
        int pages = (shown.size() + PAGE_SIZE - 1) / PAGE_SIZE;
        // A page past the end names the page count instead of printing an empty page.
        if (page > pages) {
            plugin.messages().send(sender, "general.invalid-page", Commands.values("{pages}", String.valueOf(pages)));
            return;
        }
        plugin.messages().send(sender, "auction.list-header",
                Commands.values("{page}", String.valueOf(page), "{pages}", String.valueOf(pages)));
        // Page 3 of 25 listings covers indices 20 up to 25.
        for (Listing listing : shown.subList((page - 1) * PAGE_SIZE, Math.min(shown.size(), page * PAGE_SIZE))) {
            line(sender, listing);
        }
    }

    private void line(final CommandSender sender, final Listing listing) {
        // Values are built with the listing's own currency, and {time} holds the time left until
        // expiry.
        Map<String, String> values = service().values(listing, plugin.currencies().get(listing.currency()));
        values.put("{time}", module.remaining(sender, listing.expires() - service().now()));
        plugin.messages().send(sender, "auction.list-line", values);
    }

    private void mine(final CommandSender sender) {
        if (!(sender instanceof Player player)) {
            plugin.messages().send(sender, "general.player-only");
            return;
        }
        // The seller's listings are sorted in place below, newest first, after the count header.
        List<Listing> mine = service().bySeller(player.getUniqueId());
        if (mine.isEmpty()) {
            plugin.messages().send(sender, "auction.mine-empty");
            return;
        }
        int limit = module.limit(player);
        plugin.messages().send(sender, "auction.mine-header",
                Commands.values("{count}", String.valueOf(mine.size()),
                        "{limit}", limit < 0 ? "∞" : String.valueOf(limit)));
        mine.sort(Comparator.comparingLong(Listing::created).reversed());
        for (Listing listing : mine) {
            line(sender, listing);
        }
    }

    private void search(final CommandSender sender, final String[] args) {
        if (args.length < 2) {
            plugin.messages().send(sender, "auction.search-usage");
            return;
        }
        // Words after the subcommand are joined, so searches can have several words. Players get
        // the GUI with that text, and other senders get page 1 of the text listing.
        String text = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
        if (sender instanceof Player player) {
            AuctionGui.open(module, player, 0, module.defaultSort(), text);
        } else {
            list(sender, service().active(), 1, text);
        }
    }

    private void info(final CommandSender sender, final String[] args) {
        if (args.length < 2) {
            plugin.messages().send(sender, "auction.info-usage");
            return;
        }
        // Shows one listing by id as five message lines that share a single placeholder map,
        // including the tax stored on the listing.
        Listing listing = service().get(args[1]);
        if (listing == null) {
            plugin.messages().send(sender, "auction.not-found", Commands.values("{id}", args[1]));
            return;
        }
        Map<String, String> values = service().values(listing, plugin.currencies().get(listing.currency()));
        values.put("{time}", module.remaining(sender, listing.expires() - service().now()));
        values.put("{tax}", formatPercent(listing.taxBasisPoints()));
        for (String key : List.of("auction.info-header", "auction.info-item",
                "auction.info-price", "auction.info-seller", "auction.info-expires")) {
            plugin.messages().send(sender, key, values);
        }
    }

    private void collect(final CommandSender sender) {
        if (!(sender instanceof Player player)) {
            plugin.messages().send(sender, "general.player-only");
            return;
        }
        service().collectAll(player.getUniqueId(), outcome -> {
            if (outcome.result() == AuctionService.Result.OK) {
                // A positive remaining count picks the partial-collect message; both messages
                // carry the collected and remaining counts.
                Commands.reply(plugin, sender, outcome.remaining() > 0 ? "auction.collect-partial" : "auction.collected",
                        Commands.values("{count}", String.valueOf(outcome.count()),
                                "{remaining}", String.valueOf(outcome.remaining())));
            } else {
                module.failure(sender, outcome, Map.of());
            }
        });
    }

    private void cancel(final CommandSender sender, final String[] args) {
        if (args.length < 2) {
            plugin.messages().send(sender, "auction.cancel-usage");
            return;
        }
        // The console passes a null id. The caller's id and admin permission go to the service,
        // which decides whether the cancel is allowed.
        Player player = sender instanceof Player online ? online : null;
        final boolean admin = sender.hasPermission("zenvitro.admin.ah");
        String id = args[1];
        service().cancel(id, player == null ? null : player.getUniqueId(), admin, outcome -> {
            if (outcome.result() == AuctionService.Result.OK) {
                Commands.reply(plugin, sender, "auction.cancelled",
                        Commands.values("{id}", outcome.listing().id(),
                                "{item}", AuctionService.label(outcome.listing())));
            } else {
                module.failure(sender, outcome, Commands.values("{id}", id));
            }
        });
    }

    private void buy(final CommandSender sender, final String label, final String[] args) {
        if (!(sender instanceof Player player)) {
            plugin.messages().send(sender, "general.player-only");
            return;
        }
        if (args.length < 2) {
            plugin.messages().send(sender, "auction.buy-usage");
            return;
        }
        Listing listing = service().get(args[1]);
        if (listing == null) {
            plugin.messages().send(sender, "auction.not-found", Commands.values("{id}", args[1]));
            return;
        }
        // The confirm word is compared in any supported language through CommandWords.is.
        boolean confirmed = args.length >= 3 && CommandWords.is(args[2], "confirm");
        // When confirmation is on, a buyer who is not the seller first gets the command to retype,
        // ending in the confirm word. The seller of the listing skips this step.
        if (service().settings().confirmPurchase() && !confirmed && !listing.seller().equals(player.getUniqueId())) {
            boolean turkish = Commands.turkish(plugin, sender);
            Map<String, String> values = service()
                    .values(listing, plugin.currencies().get(listing.currency()));
            // The suggestion reuses the label and subcommand as typed, for example "/ah buy <id>
            // confirm", with confirm in the sender's language.
            values.put("{command}", "/" + label + " " + args[0] + " " + listing.id() + " "
                    + CommandWords.display("confirm", turkish));
            plugin.messages().send(sender, "auction.confirm", values);
            return;
        }
        // Confirmed or exempt purchases open ConfirmGui for the listing.
        ConfirmGui.buy(module, player, listing);
    }

    @Override
    public List<String> onTabComplete(final CommandSender sender, final Command command,
                                      final String alias, final String[] args) {
        // Senders without the base permission get no suggestions.
        if (!sender.hasPermission("zenvitro.ah")) {
            return List.of();
        }
        final boolean turkish = Commands.turkish(plugin, sender);
        if (args.length == 1) {
            List<String> options = new ArrayList<>();
            for (String word : SUBCOMMANDS) {
                // "sell" is only suggested to senders who may sell.
                if (word.equals("sell") && !sender.hasPermission("zenvitro.ah.sell")) {
                    continue;
                }
                options.add(CommandWords.display(word, turkish));
            }
            return Commands.complete(args[0], options);
        }
        String sub = CommandWords.canonical(args[0]);
        // Arrow cases do not fall through; a case that returns nothing ends at the empty list
        // below.
        switch (sub) {
            case "sell" -> {
                if (args.length == 3) {
                    return Commands.complete(args[2], service().settings().allowedCurrencies());
                }
            }
            case "cancel" -> {
                if (args.length == 2) {
                    // Admins see every active id, players only their own listings, and the console
                    // nothing.
                    List<Listing> source = sender.hasPermission("zenvitro.admin.ah")
                            ? service().active()
                            : sender instanceof Player player ? service().bySeller(player.getUniqueId()) : List.of();
                    return ids(args[1], source);
                }
            }
            case "buy", "info" -> {
                if (args.length == 2) {
                    return ids(args[1], service().active());
                }
                if (args.length == 3 && sub.equals("buy")) {
                    return Commands.complete(args[2], List.of(CommandWords.display("confirm", turkish)));
                }
            }
            case "list" -> {
                if (args.length == 2) {
                    // Fixed suggestions that do not depend on the real page count.
                    return Commands.complete(args[1], List.of("1", "2", "3"));
                }
            }
            default -> {
            }
        }
        return List.of();
    }

    /**
     * Collects listing ids matching the typed prefix and keeps at most the first 30.
     */
    private static List<String> ids(final String typed, final List<Listing> source) {
        List<String> ids = new ArrayList<>();
        for (Listing listing : source) {
            ids.add(listing.id());
        }
        List<String> matches = Commands.complete(typed, ids);
        return matches.size() > 30 ? matches.subList(0, 30) : matches;
    }
}
