/*
 * Runs the estate command and its tab completion. onCommand checks the base permission, opens the
 * estate GUI when a player gives no arguments, and otherwise maps the first word to its canonical
 * form and hands off to one handler per subcommand. Handlers find their listing or lease by an
 * explicit id or by the chunk the player stands in (Spot). They then call EstateService with a
 * callback that answers through Commands.reply or module.failure. Buy, lease and leave first print
 * a ready-made confirm command and only act when the last word is the confirm word.
 */
package dev.zenvitro.estate;

import dev.zenvitro.ZenviTro;
import dev.zenvitro.command.Commands;
import dev.zenvitro.economy.Currency;
import dev.zenvitro.economy.CurrencyFormat;
import dev.zenvitro.estate.gui.EstateConfirmGui;
import dev.zenvitro.estate.gui.EstateGui;
import dev.zenvitro.util.CommandWords;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.OptionalLong;

import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * The estate command: list ground, take ground, and run the leases you hold.
 *
 * <p>Where a listing or lease id is optional, leaving it out means the chunk
 * the player is standing in.
 */
public final class EstateCommand implements CommandExecutor, TabCompleter {

    /** Page size for the chat listing. */
    private static final int PAGE_SIZE = 10;

    /** Canonical forms of every subcommand (before localization). */
    private static final List<String> SUBCOMMANDS = List.of(
        "sell", "rent", "unlist", "list", "info", "buy", "lease", "autorenew",
        "leave", "evict", "mine");

    private final ZenviTro plugin;
    /**
     * Supplies the service, each player's listing limit and tax rate, the placeholder maps from
     * describe, and failure messages.
     */
    private final EstateModule module;

    public EstateCommand(ZenviTro plugin, EstateModule module) {
        this.plugin = plugin;
        this.module = module;
    }

    /**
     * Asks the module for the service on every call rather than keeping a reference, so each
     * handler uses whatever service the module holds at that moment.
     */
    private EstateService service() {
        return module.service();
    }

    /** The world and chunk a player is standing in. */
    private record Spot(String world, int x, int z) {

        /**
         * Chunk coordinates come from shifting block coordinates right by four, which rounds
         * toward negative infinity: block x 17 gives chunk 1, and block x -1 gives chunk -1, not
         * 0.
         */
        static Spot of(Player player) {
            Location location = player.getLocation();
            return new Spot(
                location.getWorld() == null ? "" : location.getWorld().getName(),
                location.getBlockX() >> 4,
                location.getBlockZ() >> 4);
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // This base permission gates every subcommand, including the bare command. Returning true
        // here and below stops Bukkit from printing its own usage text.
        if (!sender.hasPermission("zenvitro.estate")) {
            plugin.messages().send(sender, "general.no-permission");
            return true;
        }
        if (args.length == 0) {
            if (sender instanceof Player player) {
                EstateGui.open(module, player, 0);
            } else {
                plugin.messages().send(sender, "estate.usage");
            }
            return true;
        }

        // Localized words are reduced to the canonical English forms in SUBCOMMANDS before
        // matching. Any word that matches no case gets the usage message.
        switch (CommandWords.canonical(args[0])) {
            case "sell" -> offer(sender, args, EstateListing.Type.SALE);
            case "rent" -> offer(sender, args, EstateListing.Type.RENT);

            case "unlist" -> unlist(sender, args);

            // The page number goes through Commands.page, with 1 passed in and also used when no
            // page word is given.
            case "list" -> list(sender, args.length >= 2 ? Commands.page(args[1], 1) : 1);

            case "info" -> info(sender, args);

            case "buy" -> take(sender, label, args, EstateListing.Type.SALE);
            case "lease" -> take(sender, label, args, EstateListing.Type.RENT);

            case "autorenew" -> autorenew(sender, args);

            case "leave" -> leave(sender, label, args);

            case "evict" -> evict(sender, args);

            case "mine" -> mine(sender);

            default -> plugin.messages().send(sender, "estate.usage");
        }
        return true;
    }

    // ---- Listing ----

    private void offer(CommandSender sender, String[] args, EstateListing.Type type) {
        // Handles both sell and rent; type decides the permission, the usage key, how many
        // arguments are required and the reply key.
        if (!(sender instanceof Player player)) {
            plugin.messages().send(sender, "general.player-only");
            return;
        }
        boolean sale = type == EstateListing.Type.SALE;
        String permission = sale ? "zenvitro.estate.sell" : "zenvitro.estate.rent";
        if (!player.hasPermission(permission)) {
            plugin.messages().send(sender, "general.no-permission");
            return;
        }

        // sell <price> [currency] [here]
        // rent <price> <days> [currency] [here]
        String usage = sale ? "estate.sell-usage" : "estate.rent-usage";
        // The minimum counts the subcommand word itself: sell needs args[0..1] and rent needs
        // args[0..2]. Optional words are scanned from that index on, so "rent 500 7 gold here"
        // reads gold as the currency and sets here.
        int minimum = sale ? 2 : 3;
        if (args.length < minimum) {
            plugin.messages().send(sender, usage);
            return;
        }

        EstateService.Settings settings = service().settings();
        boolean here = false;
        String currencyId = null;
        // The word "here" may appear more than once without harm. A second word that is not "here"
        // is a second currency and gets the usage message.
        for (int i = minimum; i < args.length; i++) {
            // Trailing words: "here" and at most one currency.
            if (CommandWords.is(args[i], "here")) {
                here = true;
            } else if (currencyId == null) {
                currencyId = args[i].toLowerCase(Locale.ROOT);
            } else {
                plugin.messages().send(sender, usage);
                return;
            }
        }

        // The currency must be resolved before the price, because the price text is parsed against
        // that currency. The id is lowercased, and the settings' default currency is used when
        // none was typed.
        Currency currency = plugin.currencies()
            .get(currencyId != null ? currencyId : settings.defaultCurrency());
        if (currency == null) {
            plugin.messages().send(sender, "general.unknown-currency", Commands.values(
                "{currency}", currencyId != null ? currencyId : settings.defaultCurrency(),
                "{currencies}", String.join(", ", settings.allowedCurrencies())));
            return;
        }

        // A price that fails to parse, or that is zero or negative, is rejected before any request
        // is built.
        OptionalLong parsedPrice = CurrencyFormat.parse(currency, args[1]);
        if (parsedPrice.isEmpty() || parsedPrice.getAsLong() <= 0) {
            plugin.messages().send(sender, "general.invalid-amount", Map.of("{amount}", args[1]));
            return;
        }

        // A malformed day count becomes -1 instead of an exception.
        int days = 0;
        // For a sale days stays 0. For a rent a non-number becomes -1, and this method does no
        // range check of its own: the value goes into the request as it is.
        if (!sale) {
            try {
                days = Integer.parseInt(args[2]);
            } catch (NumberFormatException notNumber) {
                days = -1;
            }
        }

        Spot spot = Spot.of(player);
        // Limit and tax are read once here. The same values go into the request, into the success
        // reply ({tax}) and into the failure detail ({limit}), so all three agree.
        int limit = module.limit(player);
        int tax = module.taxBasisPoints(player);
        EstateService.ListRequest request = new EstateService.ListRequest(
            player.getUniqueId(), player.getName(), spot.world(), spot.x(), spot.z(),
            type, currency.id(), parsedPrice.getAsLong(), days, here, limit, tax);

        // The outcome has three branches: success replies with the listing's values, a storage
        // error gets its own message, and every other result goes to module.failure with extra
        // placeholders.
        service().list(request, outcome -> {
            if (outcome.ok()) {
                Map<String, String> reply = service().values(outcome.listing(), currency);
                reply.put("{tax}", percent(tax));
                Commands.reply(plugin, sender,
                    sale ? "estate.listed-sale" : "estate.listed-rent", reply);
                return;
            }
            if (outcome.result() == EstateService.Result.STORAGE_ERROR) {
                Commands.reply(plugin, sender, "estate.list-failed");
                return;
            }
            // The reason may be a limit message. Give it the numbers it needs.
            Map<String, String> detail = Commands.values(
                "{limit}", String.valueOf(limit),
                "{currency}", currency.plural(),
                "{currency_id}", currency.id());
            // Minimum and maximum prices are looked up only for the results that mention them, and
            // they are formatted in the listing's currency.
            if (outcome.result() == EstateService.Result.PRICE_TOO_LOW) {
                detail.put("{min}", CurrencyFormat.format(currency, service().minPrice(currency, type)));
            }
            if (outcome.result() == EstateService.Result.PRICE_TOO_HIGH) {
                detail.put("{max}", CurrencyFormat.format(currency, service().maxPrice(currency, type)));
            }
            module.failure(sender, outcome, detail);
        });
    }

    /** {@code 300} reads back as "3", not "3.0". */
    private static String percent(int basisPoints) {
        // Basis points divided by 100 give a percent. Whole percents stay integers (300 gives
        // "3"), and anything else uses double division (250 gives "2.5", 5 gives "0.05").
        if (basisPoints % 100 == 0) {
            return String.valueOf(basisPoints / 100);
        }
        return String.valueOf(basisPoints / 100.0);
    }

    private void unlist(CommandSender sender, String[] args) {
        // The console passes a null player id. Whether it may act then rests on the admin flag
        // passed to the service.
        Player player = sender instanceof Player online ? online : null;
        EstateListing listing = find(sender, args.length >= 2 ? args[1] : null);
        if (listing == null) return;

        boolean admin = sender.hasPermission("zenvitro.admin.estate");
        service().unlist(listing.id(), player == null ? null : player.getUniqueId(), admin, outcome -> {
            if (!outcome.ok()) {
                module.failure(sender, outcome, Commands.values("{id}", listing.id()));
                return;
            }
            // A listing with a lease refunds the tenant, so the reply names the refund.
            Currency currency = plugin.currencies().get(listing.currency());
            Map<String, String> values = service().values(listing, currency);
            // The reply values come from the listing found before the call. When the outcome
            // carries a lease, the refund message names the tenant and the amount.
            if (outcome.lease() != null) {
                values.put("{tenant}", outcome.lease().tenantName());
                // If the listing's currency id is no longer known, the refund is shown as the raw
                // amount instead of a formatted one.
                values.put("{refund}", currency == null
                    ? String.valueOf(outcome.amount())
                    : CurrencyFormat.format(currency, outcome.amount()));
                Commands.reply(plugin, sender, "estate.unlisted-refund", values);
                return;
            }
            Commands.reply(plugin, sender,
                listing.status() == EstateListing.Status.REMOVED ? "estate.removed" : "estate.unlisted",
                values);
        });
    }

    /**
     * Resolves an open listing: by id when given, otherwise by where the
     * player stands.
     */
    private EstateListing find(CommandSender sender, String id) {
        // Lookup by id accepts only open statuses, ACTIVE or LEASED. Lookup by position returns
        // whatever listingAt gives, with no status check here.
        if (id != null) {
            EstateListing listing = service().get(id);
            if (listing == null || !listing.status().open()) {
                plugin.messages().send(sender, "estate.not-found", Commands.values("{id}", id));
                return null;
            }
            return listing;
        }
        if (sender instanceof Player player) {
            Spot spot = Spot.of(player);
            EstateListing listing = service().listingAt(spot.world(), spot.x(), spot.z());
            if (listing == null) {
                plugin.messages().send(sender, "estate.not-here");
            }
            return listing;
        }
        // The console has no position, so it must give an id.
        plugin.messages().send(sender, "estate.usage");
        return null;
    }

    // ---- Listings ----

    private void list(CommandSender sender, int page) {
        // Players get the GUI, whose pages start at 0, hence page - 1. Only the console gets the
        // chat listing below.
        if (sender instanceof Player player) {
            EstateGui.open(module, player, page - 1);
            return;
        }

        List<EstateListing> shown = service().active();
        if (shown.isEmpty()) {
            plugin.messages().send(sender, "estate.list-empty");
            return;
        }
        // Sorted newest first by creation time, so page 1 shows the most recent listings.
        shown.sort(Comparator.comparingLong(EstateListing::created).reversed());

        // Rounds up: 25 listings give (25 + 9) / 10 = 3 pages, and page 3 shows entries 20 to 24,
        // with the upper bound clamped by Math.min.
        int pages = (shown.size() + PAGE_SIZE - 1) / PAGE_SIZE;
        if (page > pages) {
            plugin.messages().send(sender, "general.invalid-page", Commands.values("{pages}", String.valueOf(pages)));
            return;
        }
        plugin.messages().send(sender, "estate.list-header",
            Commands.values("{page}", String.valueOf(page), "{pages}", String.valueOf(pages)));
        for (EstateListing listing : shown.subList((page - 1) * PAGE_SIZE,
                Math.min(shown.size(), page * PAGE_SIZE))) {
            line(sender, listing);
        }
    }

    /**
     * Chooses the sale or rent line template; module.describe fills the placeholders for this
     * sender.
     */
    private void line(CommandSender sender, EstateListing listing) {
        plugin.messages().send(sender,
            listing.type() == EstateListing.Type.SALE ? "estate.list-line-sale" : "estate.list-line-rent",
            module.describe(sender, listing));
    }

    /**
     * Sends a fixed sequence of info lines. A leased listing adds the tenant line. An unleased one
     * adds the expiry line only when expires is above zero, since zero means it never expires.
     */
    private void info(CommandSender sender, String[] args) {
        EstateListing listing = find(sender, args.length >= 2 ? args[1] : null);
        if (listing == null) return;

        Map<String, String> values = module.describe(sender, listing);
        values.put("{tax}", percent(listing.taxBasisPoints()));
        plugin.messages().send(sender, "estate.info-header", values);
        plugin.messages().send(sender, "estate.info-type", values);
        plugin.messages().send(sender, "estate.info-place", values);
        plugin.messages().send(sender,
            listing.type() == EstateListing.Type.SALE ? "estate.info-price-sale" : "estate.info-price-rent", values);
        plugin.messages().send(sender, "estate.info-owner", values);

        Lease lease = service().leaseOf(listing);
        if (lease != null) {
            plugin.messages().send(sender, "estate.info-tenant", module.describe(sender, lease));
        } else if (listing.expires() > 0) {
            plugin.messages().send(sender, "estate.info-expires", values);
        }
    }

    // ---- Yours ----

    private void mine(CommandSender sender) {
        // {count} counts only the listings the player owns, not the leases they hold as a tenant.
        // A negative limit is shown as ∞.
        if (!(sender instanceof Player player)) {
            plugin.messages().send(sender, "general.player-only");
            return;
        }

        List<EstateListing> listings = service().byOwner(player.getUniqueId());
        List<Lease> renting = service().leasesAsTenant(player.getUniqueId());
        if (listings.isEmpty() && renting.isEmpty()) {
            plugin.messages().send(sender, "estate.mine-empty");
            return;
        }

        int limit = module.limit(player);
        plugin.messages().send(sender, "estate.mine-header", Commands.values(
            "{count}", String.valueOf(listings.size()),
            "{limit}", limit < 0 ? "∞" : String.valueOf(limit)));

        // Owned listings that are leased out show their lease through the landlord template. The
        // rest use the normal listing line, and leases held as a tenant follow after.
        listings.sort(Comparator.comparingLong(EstateListing::created).reversed());
        for (EstateListing listing : listings) {
            Lease lease = service().leaseOf(listing);
            if (lease != null) {
                plugin.messages().send(sender, "estate.mine-landlord", module.describe(sender, lease));
            } else {
                line(sender, listing);
            }
        }
        for (Lease lease : renting) {
            plugin.messages().send(sender, "estate.mine-tenant", module.describe(sender, lease));
        }
    }

    // ---- Transactions ----

    private void take(CommandSender sender, String label, String[] args, EstateListing.Type type) {
        // The last word decides whether the take is confirmed, and args[1] is the id unless it is
        // the confirm word. So "buy confirm" means no id and confirmed, "buy abc" means id abc and
        // not confirmed, and "buy abc confirm" means both.
        if (!(sender instanceof Player player)) {
            plugin.messages().send(sender, "general.player-only");
            return;
        }

        // The id is optional when standing on the plot.
        boolean confirmed = args.length >= 2 && CommandWords.is(args[args.length - 1], "confirm");
        String id = args.length >= 2 && !CommandWords.is(args[1], "confirm") ? args[1] : null;
        EstateListing listing = find(sender, id);
        if (listing == null) return;

        // A wrong type and buying your own listing are rejected before the confirm prompt, so the
        // player never gets a confirm command that would fail.
        if (listing.type() != type) {
            module.failure(sender, EstateService.Outcome.of(EstateService.Result.WRONG_TYPE, listing), Map.of());
            return;
        }
        if (listing.owner().equals(player.getUniqueId())) {
            module.failure(sender, EstateService.Outcome.of(EstateService.Result.OWN_LISTING, listing), Map.of());
            return;
        }

        // The confirm command holds the listing's id even when it was found by position, so it
        // still works after the player walks away. The label is reused so the alias they typed is
        // repeated.
        if (!confirmed) {
            // Show the command that confirms, with the listing id filled in.
            boolean turkish = Commands.turkish(plugin, sender);
            Map<String, String> values = module.describe(sender, listing);
            values.put("{command}", "/" + label + " " + args[0] + " "
                + listing.id() + " " + CommandWords.display("confirm", turkish));
            plugin.messages().send(sender,
                type == EstateListing.Type.SALE ? "estate.confirm-buy" : "estate.confirm-lease", values);
            return;
        }

        // Even when confirmed, the take goes through EstateConfirmGui rather than straight to the
        // service.
        EstateConfirmGui.take(module, player, listing);
    }

    /**
     * Picks a lease for the player. With an id it looks up that lease and checks no role here.
     * Without one, it uses the lease at the player's chunk if the player holds the wanted role
     * there, and then their only lease of that role. If they have none or several, it sends a
     * message and returns null.
     */
    private Lease findLease(Player player, String id, boolean asTenant) {
        if (id != null) {
            Lease lease = service().lease(id);
            if (lease == null) {
                plugin.messages().send(player, "estate.no-lease");
            }
            return lease;
        }

        Spot spot = Spot.of(player);
        Lease here = service().leaseAt(spot.world(), spot.x(), spot.z());
        // asTenant chooses whether the player must be the tenant or the owner of the lease
        // underfoot.
        if (here != null && (asTenant ? here.tenant() : here.owner()).equals(player.getUniqueId())) {
            return here;
        }

        List<Lease> mine = asTenant
            ? service().leasesAsTenant(player.getUniqueId())
            : service().leasesAsOwner(player.getUniqueId());
        if (mine.size() == 1) return mine.get(0);
        if (mine.isEmpty()) {
            plugin.messages().send(player, "estate.no-lease");
            return null;
        }

        // The several-lease message lists listing ids, which are the ids the subcommands and tab
        // completion accept.
        List<String> ids = new ArrayList<>();
        for (Lease lease : mine) ids.add(lease.listingId());
        // Several leases: list their ids so the player can pick one.
        plugin.messages().send(player, "estate.which-lease",
            Commands.values("{leases}", String.join(", ", ids)));
        return null;
    }

    private void autorenew(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            plugin.messages().send(sender, "general.player-only");
            return;
        }
        // The lease is always looked up as a tenant's. The player's id goes to the service with
        // the lease id.
        Lease lease = findLease(player, args.length >= 2 ? args[1] : null, true);
        if (lease == null) return;

        service().autorenew(lease.id(), player.getUniqueId(), outcome -> {
            if (outcome.ok()) {
                // An amount of 1 in the outcome selects the on message; any other amount selects
                // the off message.
                Commands.reply(plugin, sender,
                    outcome.amount() == 1 ? "estate.autorenew-on" : "estate.autorenew-off",
                    Commands.values("{id}", lease.listingId()));
            } else {
                module.failure(sender, outcome, Map.of());
            }
        });
    }

    private void leave(CommandSender sender, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            plugin.messages().send(sender, "general.player-only");
            return;
        }

        // Parses id and confirm the same way as take.
        boolean confirmed = args.length >= 2 && CommandWords.is(args[args.length - 1], "confirm");
        String id = args.length >= 2 && !CommandWords.is(args[1], "confirm") ? args[1] : null;
        Lease lease = findLease(player, id, true);
        if (lease == null) return;

        // This check is needed because findLease returns a lease found by id without checking the
        // player's role.
        if (!lease.tenant().equals(player.getUniqueId())) {
            module.failure(sender, EstateService.Outcome.of(EstateService.Result.NOT_TENANT, lease), Map.of());
            return;
        }
        if (!confirmed) {
            boolean turkish = Commands.turkish(plugin, sender);
            Map<String, String> values = module.describe(sender, lease);
            // The confirm command always carries the lease's listing id, so it resolves the same
            // lease when run again.
            values.put("{command}", "/" + label + " " + args[0] + " "
                + lease.listingId() + " " + CommandWords.display("confirm", turkish));
            plugin.messages().send(sender, "estate.leave-confirm", values);
            return;
        }

        service().leave(lease.id(), player.getUniqueId(), outcome -> {
            if (outcome.ok()) {
                Commands.reply(plugin, sender, "estate.left", Commands.values("{id}", lease.listingId()));
            } else {
                module.failure(sender, outcome, Map.of());
            }
        });
    }

    private void evict(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            plugin.messages().send(sender, "general.player-only");
            return;
        }
        // Looked up as the owner's lease. The outcome amount 1 chooses the immediate-eviction
        // message.
        Lease lease = findLease(player, args.length >= 2 ? args[1] : null, false);
        if (lease == null) return;

        service().evict(lease.id(), player.getUniqueId(), outcome -> {
            if (outcome.ok()) {
                Commands.reply(plugin, sender,
                    outcome.amount() == 1 ? "estate.evicted-now" : "estate.evicted",
                    module.describe(sender, lease));
            } else {
                module.failure(sender, outcome, Map.of());
            }
        });
    }

    // ---- Tab completion ----

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Without the base permission nothing is suggested at all.
        if (!sender.hasPermission("zenvitro.estate")) return List.of();
        boolean turkish = Commands.turkish(plugin, sender);

        // The first word is completed from SUBCOMMANDS in display form, following the sender's
        // language flag. Sell and rent are left out without their own permissions.
        if (args.length == 1) {
            List<String> options = new ArrayList<>();
            for (String sub : SUBCOMMANDS) {
                // Do not suggest what the sender cannot use.
                if (sub.equals("sell") && !sender.hasPermission("zenvitro.estate.sell")) continue;
                if (sub.equals("rent") && !sender.hasPermission("zenvitro.estate.rent")) continue;
                options.add(CommandWords.display(sub, turkish));
            }
            return Commands.complete(args[0], options);
        }

        String sub = CommandWords.canonical(args[0]);
        String last = args[args.length - 1];
        // Allowed currency ids plus the localized "here" word fill the optional trailing slots of
        // sell and rent.
        List<String> extras = new ArrayList<>(service().settings().allowedCurrencies());
        extras.add(CommandWords.display("here", turkish));

        // Arrow cases never fall through. When a case's position checks fail, control reaches the
        // empty list at the end.
        switch (sub) {
            // sell <price> [currency] [here]
            case "sell" -> {
                // args.length includes the word being typed, so "sell 100 " gives length 3:
                // lengths 3 and 4 are the two optional slots.
                if (args.length >= 3 && args.length <= 4) {
                    return Commands.complete(last, extras);
                }
            }
            // rent <price> <days> [currency] [here]
            case "rent" -> {
                // Day suggestions are the configured minimum plus 7 and 30.
                if (args.length == 3) {
                    return Commands.complete(last,
                        List.of(String.valueOf(service().settings().minDays()), "7", "30"));
                }
                if (args.length >= 4 && args.length <= 5) {
                    return Commands.complete(last, extras);
                }
            }
            // buy|lease [id] [confirm]
            case "buy", "lease" -> {
                if (args.length == 2) {
                    EstateListing.Type want = sub.equals("buy") ? EstateListing.Type.SALE : EstateListing.Type.RENT;
                    List<String> ids = new ArrayList<>();
                    for (EstateListing listing : service().active()) {
                        if (listing.type() == want) ids.add(listing.id());
                    }
                    return limit(Commands.complete(last, ids));
                }
                if (args.length == 3) {
                    return Commands.complete(last, List.of(CommandWords.display("confirm", turkish)));
                }
            }
            // info [id]
            case "info" -> {
                if (args.length == 2) {
                    return ids(last, service().active());
                }
            }
            // unlist [id]
            case "unlist" -> {
                // Players are offered only their own listings; the console gets no suggestions
                // here.
                if (args.length == 2 && sender instanceof Player player) {
                    return ids(last, service().byOwner(player.getUniqueId()));
                }
            }
            // Lease ids of yours: as landlord for evict, as tenant otherwise.
            case "autorenew", "leave", "evict" -> {
                if (args.length == 2 && sender instanceof Player player) {
                    List<Lease> leases = sub.equals("evict")
                        ? service().leasesAsOwner(player.getUniqueId())
                        : service().leasesAsTenant(player.getUniqueId());
                    List<String> ids = new ArrayList<>();
                    for (Lease lease : leases) ids.add(lease.listingId());
                    return Commands.complete(last, ids);
                }
                if (args.length == 3 && sub.equals("leave")) {
                    return Commands.complete(last, List.of(CommandWords.display("confirm", turkish)));
                }
            }
            case "list" -> {
                if (args.length == 2) {
                    return Commands.complete(last, List.of("1", "2", "3"));
                }
            }
            default -> {
            }
        }
        return List.of();
    }

    /** Completes listing ids, capped by {@link #limit}. */
    private static List<String> ids(String typed, List<EstateListing> source) {
        List<String> ids = new ArrayList<>();
        for (EstateListing listing : source) ids.add(listing.id());
        return limit(Commands.complete(typed, ids));
    }

    /**
     * Caps suggestions at 30 by returning a subList view of the first thirty matches.
     */
    private static List<String> limit(List<String> matches) {
        return matches.size() > 30 ? matches.subList(0, 30) : matches;
    }
}
