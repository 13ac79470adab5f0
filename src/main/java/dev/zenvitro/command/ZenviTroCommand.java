/*
 * Routes the /zenvitro command and its tab completion. CommandWords.canonical normalizes the first
 * argument, and one switch picks the handler. Help, reload and language run directly. The seven
 * economy subcommands first pass an economy permission gate. Auction and estate words are passed,
 * with the remaining arguments, to the AdminSubcommand the plugin returns for that module. Economy
 * handlers check their arguments on the calling thread and then hand player lookup, balance
 * changes and replies to a task given to plugin.io(). Balance imports instead run through the
 * plugin scheduler, and the importing flag allows only one import at a time.
 */
package dev.zenvitro.command;

import dev.zenvitro.ZenviTro;
import dev.zenvitro.credits.CreditsService;
import dev.zenvitro.economy.Account;
import dev.zenvitro.economy.Currency;
import dev.zenvitro.economy.CurrencyFormat;
import dev.zenvitro.economy.Transaction;
import dev.zenvitro.economy.TransactionKind;
import dev.zenvitro.economy.TransactionResult;
import dev.zenvitro.importer.EssentialsImporter;
import dev.zenvitro.importer.ImportEntry;
import dev.zenvitro.importer.VaultImporter;
import dev.zenvitro.lang.Language;
import dev.zenvitro.util.CommandWords;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Implements {@code /zenvitro}: help, reload, language and the economy commands
 * (give/take/set/log/rollback/merge/import). Auction and estate administration
 * are delegated to their AdminSubcommand when that module is loaded.
 */
public final class ZenviTroCommand implements CommandExecutor, TabCompleter {

    /** Entries per page of the /zenvitro log listing. */
    private static final int LOG_PAGE = 10;

    /**
     * Owning plugin, used for messages, config, currencies, economy, store, executors and module
     * handlers.
     */
    private final ZenviTro plugin;
    /**
     * True while a balance import task is running. importBalances sets it with compareAndSet, and
     * that task's finally block clears it.
     */
    private final AtomicBoolean importing = new AtomicBoolean();

    public ZenviTroCommand(ZenviTro plugin) {
        this.plugin = plugin;
    }

    /**
     * With no arguments the command shows help. Every branch returns true, so Bukkit never prints
     * the usage text from the command declaration; each handler sends its own usage or error
     * message instead.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        String sub = args.length == 0 ? "help" : CommandWords.canonical(args[0]);
        switch (sub) {
            case "help" -> help(sender);
            case "reload" -> reload(sender);
            case "language" -> language(sender, args);
            case "give" -> { if (economyAdmin(sender)) give(sender, args); }
            case "take" -> { if (economyAdmin(sender)) take(sender, args); }
            case "set" -> { if (economyAdmin(sender)) set(sender, args); }
            case "log" -> { if (economyAdmin(sender)) log(sender, args); }
            case "rollback" -> { if (economyAdmin(sender)) rollback(sender, args); }
            case "merge" -> { if (economyAdmin(sender)) merge(sender, args); }
            case "import" -> { if (economyAdmin(sender)) importBalances(sender, args); }
            // Both "ah" and "auction" reach the auction module. Their permission is checked inside
            // module(), not through economyAdmin.
            case "ah", "auction" -> module(sender, "auction", "zenvitro.admin.ah", args);
            case "estate" -> module(sender, "estate", "zenvitro.admin.estate", args);
            // Any word that canonical does not map to a known subcommand gets the unknown-command
            // message.
            default -> plugin.messages().send(sender, "general.unknown-command");
        }
        return true;
    }

    /**
     * Shared gate for give, take, set, log, rollback, merge and import. It sends the no-permission
     * message itself, so callers simply do nothing when it returns false.
     */
    private boolean economyAdmin(CommandSender sender) {
        if (sender.hasPermission("zenvitro.admin.economy")) {
            return true;
        }
        plugin.messages().send(sender, "general.no-permission");
        return false;
    }

    private void help(CommandSender sender) {
        // The header starts a mutable copy because groups are appended to it. All lines are sent
        // only at the end, in the order they were added.
        List<String> lines = new ArrayList<>(plugin.messages().getList(sender, "help.header"));
        // Only commands the sender can actually run are listed.
        group(sender, lines, "zenvitro.balance", "help.balance");
        group(sender, lines, "zenvitro.balance.others", "help.balance-others");
        // Pay help depends on pay.enabled, which counts as true when the key is absent.
        if (plugin.getConfig().getBoolean("pay.enabled", true)) {
            group(sender, lines, "zenvitro.pay", "help.pay");
        }
        group(sender, lines, "zenvitro.baltop", "help.baltop");
        // Credits lines need credits enabled. The exchange line also needs
        // credits.exchange.enabled, which likewise defaults to true.
        if (plugin.credits().enabled()) {
            group(sender, lines, "zenvitro.credits", "help.credits");
            group(sender, lines, "zenvitro.credits.send", "help.credits-send");
            if (plugin.getConfig().getBoolean("credits.exchange.enabled", true)) {
                group(sender, lines, "zenvitro.credits.exchange", "help.credits-exchange");
            }
        }
        // Module lines appear only while that module is loaded, even if the sender holds its
        // permission.
        if (plugin.moduleLoaded("auction")) {
            group(sender, lines, "zenvitro.ah", "help.auction");
            group(sender, lines, "zenvitro.ah.sell", "help.auction-sell");
        }
        if (plugin.moduleLoaded("estate")) {
            group(sender, lines, "zenvitro.estate", "help.estate");
            group(sender, lines, "zenvitro.estate.sell", "help.estate-sell");
            group(sender, lines, "zenvitro.estate.rent", "help.estate-rent");
        }
        // Language help is added for every sender with no permission check, which matches
        // language(): any player may change their own language.
        lines.addAll(plugin.messages().getList(sender, "help.language"));
        // Admin groups come last. The auction and estate admin lines again depend on their module
        // being loaded.
        group(sender, lines, "zenvitro.admin", "help.admin");
        group(sender, lines, "zenvitro.admin.economy", "help.admin-economy");
        if (plugin.moduleLoaded("auction")) {
            group(sender, lines, "zenvitro.admin.ah", "help.admin-auction");
        }
        if (plugin.moduleLoaded("estate")) {
            group(sender, lines, "zenvitro.admin.estate", "help.admin-estate");
        }
        lines.forEach(sender::sendMessage);
    }

    /** Adds one help group's lines when the sender holds its permission. */
    private void group(CommandSender sender, List<String> lines, String permission, String key) {
        if (sender.hasPermission(permission)) {
            lines.addAll(plugin.messages().getList(sender, key));
        }
    }

    /**
     * Reload needs zenvitro.admin. The reply depends only on the boolean returned by
     * tryReloadPlugin.
     */
    private void reload(CommandSender sender) {
        if (!sender.hasPermission("zenvitro.admin")) {
            plugin.messages().send(sender, "general.no-permission");
            return;
        }
        plugin.messages().send(sender,
                plugin.tryReloadPlugin() ? "general.reload" : "general.reload-failed");
    }

    /**
     * Sets the language of the sender. Players choose it for themselves; the
     * server default is a config setting and therefore needs `zenvitro.admin`.
     */
    private void language(CommandSender sender, String[] args) {
        if (args.length < 2) {
            plugin.messages().send(sender, "general.invalid-language");
            return;
        }
        // Any token that CommandWords.is accepts as "auto" is stored as the literal "auto". Other
        // tokens are reduced by CommandWords.plain and must be one of Language.codes().
        String code = CommandWords.is(args[1], "auto")
                ? "auto" : CommandWords.plain(args[1]);
        if (!code.equals("auto") && !Language.codes().contains(code)) {
            plugin.messages().send(sender, "general.invalid-language");
            return;
        }
        // Players change only their own setting and need no permission. The confirmation takes its
        // display name from value.language-<code>, for example value.language-auto.
        if (sender instanceof Player player) {
            plugin.messages().setPlayerLanguage(player.getUniqueId(), code);
            plugin.messages().send(sender, "general.language-changed",
                    Map.of("{language}", plugin.messages().get(sender, "value.language-" + code)));
            return;
        }
        // Non-player senders, such as the console, change the server default instead, and that
        // needs zenvitro.admin.
        if (!sender.hasPermission("zenvitro.admin")) {
            plugin.messages().send(sender, "general.no-permission");
            return;
        }
        // When applyConfigChanges returns false, the sender gets the reload-failed message and no
        // change confirmation.
        if (!plugin.applyConfigChanges(Map.of("language.default", code))) {
            plugin.messages().send(sender, "general.reload-failed");
            return;
        }
        plugin.messages().send(sender, "general.server-language-changed",
                Map.of("{language}", plugin.messages().get(sender, "value.language-" + code)));
    }

    /** Resolved {@code <player> <amount> [currency]} arguments. */
    private record Amount(String player, Currency currency, long minor, int next) {}

    /**
     * Reads args[1] as the player, args[2] as the amount and an optional args[3] as the currency.
     * It returns null after sending a message on any problem. For "give <name> 5 tx1", if tx1 is
     * not a currency id, the primary currency is used and next stays 3, so tx1 is the next unread
     * token. A fourth token that does name a currency is always taken as the currency, and next
     * becomes 4.
     */
    private Amount amount(CommandSender sender, String[] args, String usage, boolean allowZero) {
        if (args.length < 3) {
            plugin.messages().send(sender, usage);
            return null;
        }
        Currency currency = plugin.currencies().primary();
        int next = 3;
        if (args.length > 3 && plugin.currencies().get(args[3]) != null) {
            currency = plugin.currencies().get(args[3]);
            next = 4;
        }
        // The amount is parsed against the chosen currency, so the currency has to be settled
        // first. Negative values are always rejected. Zero passes only when allowZero is true,
        // which set uses and give and take do not.
        OptionalLong minor = CurrencyFormat.parse(currency, args[2]);
        if (minor.isEmpty() || minor.getAsLong() < 0L
                || (!allowZero && minor.getAsLong() == 0L)) {
            plugin.messages().send(sender, "general.invalid-amount", Map.of("{amount}", args[2]));
            return null;
        }
        return new Amount(args[1], currency, minor.getAsLong(), next);
    }

    private void give(CommandSender sender, String[] args) {
        Amount parsed = amount(sender, args, "admin.give-usage", false);
        if (parsed == null) {
            return;
        }
        // An optional trailing token is a transaction id. It makes a payout
        // idempotent: a second delivery with the same id is reported instead.
        String txid = args.length > parsed.next() ? args[parsed.next()] : null;
        // The id must be 1 to 128 characters of letters, digits, underscore, dot, colon or hyphen.
        // Anything else is refused before any task is queued.
        if (txid != null && !txid.matches("[A-Za-z0-9_.:\\-]{1,128}")) {
            plugin.messages().send(sender, "admin.invalid-txid", Map.of("{txid}", txid));
            return;
        }
        Currency currency = parsed.currency();
        // From here on the work runs in the task passed to plugin.io().execute, and replies inside
        // it go through Commands.reply.
        plugin.io().execute(() -> {
            Commands.Target target = Commands.resolve(plugin, parsed.player());
            // A null target means the name did not resolve, and the raw argument is echoed in the
            // message.
            if (target == null) {
                Commands.reply(plugin, sender, "general.player-not-found",
                        Commands.values("{player}", parsed.player()));
                return;
            }
            // The credits top-up path is taken only when all three conditions hold: a txid is
            // given, a credits currency exists, and the chosen currency has the credits id.
            // Otherwise the plain economy give runs with the GIVE kind, still passing any txid.
            boolean topUp = txid != null && plugin.credits().credits() != null
                    && currency.id().equals(plugin.credits().credits().id());
            long bonus = 0L;
            TransactionResult result;
            if (topUp) {
                // The top-up returns both the delivery result and a bonus amount. The bonus is
                // kept so it can be added to the shown balance and announced.
                CreditsService.TopUp done =
                        plugin.credits().topUp(target.id(), parsed.minor(), txid);
                result = done.delivery();
                bonus = done.bonusAmount();
            } else {
                result = plugin.economy().give(target.id(), currency, parsed.minor(),
                        TransactionKind.GIVE, note(sender), txid);
            }
            // The money map is filled further below with the player and txid. A missing txid shows
            // as "-".
            Map<String, String> values = Commands.money(currency, parsed.minor());
            values.put("{player}", target.display());
            values.put("{txid}", txid == null ? "-" : txid);
            // This status is checked first, so a repeated delivery never reaches the failure or
            // success replies below.
            if (result.status() == TransactionResult.Status.ALREADY_APPLIED) {
                // Not an error: the payout was already delivered.
                Commands.reply(plugin, sender, "admin.already-applied", values);
                return;
            }
            if (!result.success()) {
                Commands.failure(plugin, sender, result, currency, values);
                return;
            }
            // The shown balance is the result balance plus the bonus: a result balance of 1500
            // with a bonus of 50 shows 1550. The bonus message variant is used only when the bonus
            // is above zero.
            values.put("{balance}", CurrencyFormat.format(currency, result.balance() + bonus));
            values.put("{id}", result.transaction().id());
            values.put("{bonus}", CurrencyFormat.format(currency, bonus));
            Commands.reply(plugin, sender, bonus > 0L ? "admin.given-bonus" : "admin.given", values);
            // Announcements follow only the credits top-up path, and only after the success reply.
            if (topUp) {
                announceTopUp(target, currency, parsed.minor(), bonus);
            }
        });
    }

    /**
     * Tells the receiver their money arrived, and optionally the whole server.
     */
    private void announceTopUp(Commands.Target target, Currency currency, long amount,
            long bonus) {
        // Bukkit.getPlayer gives null for an offline receiver, and then no personal notice is
        // sent. The broadcast below is decided separately.
        Player online = Bukkit.getPlayer(target.id());
        if (online != null) {
            // The notice goes to the receiver, not to whoever started the delivery.
            Map<String, String> values = Commands.money(currency, amount);
            Commands.reply(plugin, online, "credits.topup-received", values);
            if (bonus > 0L) {
                Commands.reply(plugin, online, "credits.bonus-received",
                        Commands.money(currency, bonus));
            }
        }
        // The broadcast is opt in.
        if (plugin.getConfig().getBoolean("credits.announce-topups", false)) {
            Map<String, String> values = Commands.money(currency, amount);
            values.put("{player}", target.display());
            // The values map is built before scheduling. The broadcast itself is sent from
            // scheduler().runGlobal, with null as the first argument to broadcast.
            plugin.scheduler().runGlobal(() -> plugin.messages().broadcast(
                    null, "credits.topup-announce", values));
        }
    }

    /**
     * amount() refuses zero here. The withdrawal uses the TAKE kind and the admin note. On
     * failure, Commands.failure gets the parsed currency and amount values; on success the reply
     * adds the new balance and the transaction id.
     */
    private void take(CommandSender sender, String[] args) {
        Amount parsed = amount(sender, args, "admin.take-usage", false);
        if (parsed == null) {
            return;
        }
        plugin.io().execute(() -> {
            Commands.Target target = Commands.resolve(plugin, parsed.player());
            if (target == null) {
                Commands.reply(plugin, sender, "general.player-not-found",
                        Commands.values("{player}", parsed.player()));
                return;
            }
            TransactionResult result = plugin.economy().withdraw(target.id(), parsed.currency(),
                    parsed.minor(), TransactionKind.TAKE, note(sender));
            Map<String, String> values = Commands.money(parsed.currency(), parsed.minor());
            values.put("{player}", target.display());
            if (!result.success()) {
                Commands.failure(plugin, sender, result, parsed.currency(), values);
                return;
            }
            values.put("{balance}", CurrencyFormat.format(parsed.currency(), result.balance()));
            values.put("{id}", result.transaction().id());
            Commands.reply(plugin, sender, "admin.taken", values);
        });
    }

    /**
     * set accepts zero, so "set <name> 0" is a valid way to empty a balance. Unlike give and take,
     * its success reply carries no transaction id.
     */
    private void set(CommandSender sender, String[] args) {
        Amount parsed = amount(sender, args, "admin.set-usage", true);
        if (parsed == null) {
            return;
        }
        plugin.io().execute(() -> {
            Commands.Target target = Commands.resolve(plugin, parsed.player());
            if (target == null) {
                Commands.reply(plugin, sender, "general.player-not-found",
                        Commands.values("{player}", parsed.player()));
                return;
            }
            TransactionResult result = plugin.economy().set(target.id(), parsed.currency(),
                    parsed.minor(), note(sender));
            Map<String, String> values = Commands.money(parsed.currency(), parsed.minor());
            values.put("{player}", target.display());
            if (!result.success()) {
                Commands.failure(plugin, sender, result, parsed.currency(), values);
                return;
            }
            values.put("{balance}", CurrencyFormat.format(parsed.currency(), result.balance()));
            Commands.reply(plugin, sender, "admin.set", values);
        });
    }

    /** Transaction note naming the admin who made the change. */
    private static String note(CommandSender sender) {
        return "by " + sender.getName();
    }

    /**
     * args[1] is the player. The optional args[2] is the page, which Commands.page parses with 1
     * as the fallback.
     */
    private void log(CommandSender sender, String[] args) {
        if (args.length < 2) {
            plugin.messages().send(sender, "admin.log-usage");
            return;
        }
        int page = args.length > 2 ? Commands.page(args[2], 1) : 1;
        plugin.io().execute(() -> {
            Commands.Target target = Commands.resolve(plugin, args[1]);
            if (target == null) {
                Commands.reply(plugin, sender, "general.player-not-found",
                        Commands.values("{player}", args[1]));
                return;
            }
            try {
                // Write pending entries first so the store shows the newest ones.
                plugin.economy().flush();
                // The total count and the page slice both come from the store. The offset is (page
                // - 1) * LOG_PAGE, so page 3 reads up to 10 entries starting at offset 20.
                int total = plugin.store().transactionCount(target.id());
                List<Transaction> list = plugin.store().transactions(target.id(),
                        (page - 1) * LOG_PAGE, LOG_PAGE);
                // An empty slice means either no history at all or a page past the end. Page
                // counts round up with a floor of 1. With 25 entries, (25 + 9) / 10 = 3 pages, so
                // page 4 reads offset 30, finds nothing and reports invalid-page with 3 pages.
                // With 0 entries the count is 1 page and the reply is log-empty.
                if (list.isEmpty()) {
                    Commands.reply(plugin, sender,
                            total == 0 ? "admin.log-empty" : "general.invalid-page",
                            Commands.values("{player}", target.display(), "{pages}",
                                    String.valueOf(Math.max(1, (total + LOG_PAGE - 1) / LOG_PAGE))));
                    return;
                }
                // SimpleDateFormat is not thread-safe, so each task builds its own instance
                // instead of sharing one. It formats in the JVM default time zone.
                SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                List<String> lines = new ArrayList<>();
                lines.add(plugin.messages().get(sender, "admin.log-header", Commands.values(
                        "{player}", target.display(), "{page}", String.valueOf(page),
                        "{pages}", String.valueOf(Math.max(1, (total + LOG_PAGE - 1) / LOG_PAGE)))));
                for (Transaction transaction : list) {
                    // A currency id the registry does not know is shown as the raw minor amount
                    // followed by the id, because there is no format to apply.
                    Currency currency = plugin.currencies().get(transaction.currency());
                    String amount = currency == null ? transaction.amount() + " "
                            + transaction.currency() : CurrencyFormat.format(currency, transaction.amount());
                    // Direction is judged from the target's side. An entry is incoming only when
                    // the target is the receiver, and the other party is then the sender.
                    // Otherwise it gets a minus sign and the receiver as the other party. A null
                    // other party shows "-".
                    boolean incoming = target.id().equals(transaction.to());
                    UUID other = incoming ? transaction.from() : transaction.to();
                    // When reversedBy is set, the line gets the localized log-reversed text naming
                    // the reversing transaction id; otherwise that slot is empty.
                    lines.add(plugin.messages().get(sender, "admin.log-line", Commands.values(
                            "{time}", time.format(new Date(transaction.timestamp())),
                            "{id}", transaction.id(),
                            "{kind}", transaction.kind().name(),
                            "{sign}", incoming ? "+" : "-",
                            "{amount}", amount,
                            "{other}", other == null ? "-" : name(other),
                            "{note}", transaction.note() == null ? "" : transaction.note(),
                            "{reversed}", transaction.reversedBy() == null
                                    ? "" : plugin.messages().get(sender, "admin.log-reversed",
                                    Commands.values("{id}", transaction.reversedBy()))
                    )));
                }
                Commands.replyLines(plugin, sender, lines);
            } catch (Exception failure) {
                // Any exception from the flush or the store reads is logged with its message and
                // answered with the generic storage-error reply.
                plugin.getLogger().warning("Could not read the transaction log: " + failure.getMessage());
                Commands.reply(plugin, sender, "general.storage-error");
            }
        });
    }

    /**
     * Display name for a UUID. It tries the cached account name first, then the server's
     * offline-player name, and finally the first 8 characters of the UUID string, e.g. "123e4567"
     * for "123e4567-e89b-12d3-a456-426614174000".
     */
    private String name(UUID id) {
        Account account = plugin.economy().cached(id);
        if (account != null && account.name() != null) {
            return account.name();
        }
        String name = Bukkit.getOfflinePlayer(id).getName();
        return name == null ? id.toString().substring(0, 8) : name;
    }

    /**
     * args[1] is the transaction id, passed as typed. A third token that CommandWords.is accepts
     * as "force" sets the force flag for economy().rollback.
     */
    private void rollback(CommandSender sender, String[] args) {
        if (args.length < 2) {
            plugin.messages().send(sender, "admin.rollback-usage");
            return;
        }
        boolean force = args.length > 2 && CommandWords.is(args[2], "force");
        String id = args[1];
        plugin.io().execute(() -> {
            TransactionResult result = plugin.economy().rollback(id, force);
            Map<String, String> values = Commands.values("{id}", id);
            // INSUFFICIENT_FUNDS is checked before the general failure path and gets its own
            // rollback-negative message. failure() receives a null currency because no currency is
            // known until a reversal exists.
            if (result.status() == TransactionResult.Status.INSUFFICIENT_FUNDS) {
                Commands.reply(plugin, sender, "admin.rollback-negative", values);
                return;
            }
            if (!result.success()) {
                Commands.failure(plugin, sender, result, null, values);
                return;
            }
            // On success the result's transaction is the reversal. Its currency and amount fill
            // the money values, and its id is reported as {reversal}.
            Transaction reversal = result.transaction();
            Currency currency = plugin.currencies().get(reversal.currency());
            values.putAll(Commands.money(currency, reversal.amount()));
            values.put("{reversal}", reversal.id());
            Commands.reply(plugin, sender, "admin.rollback-done", values);
        });
    }

    /**
     * args[1] is the account merged away and args[2] the account that receives it. Both are
     * resolved inside the io task.
     */
    private void merge(CommandSender sender, String[] args) {
        if (args.length < 3) {
            plugin.messages().send(sender, "admin.merge-usage");
            return;
        }
        plugin.io().execute(() -> {
            Commands.Target from = Commands.resolve(plugin, args[1]);
            Commands.Target to = Commands.resolve(plugin, args[2]);
            // When neither name resolves, only the first one is named in the message.
            if (from == null || to == null) {
                Commands.reply(plugin, sender, "general.player-not-found",
                        Commands.values("{player}", from == null ? args[1] : args[2]));
                return;
            }
            // Two names that resolve to the same UUID are refused before the economy is touched.
            if (from.id().equals(to.id())) {
                Commands.reply(plugin, sender, "admin.merge-same");
                return;
            }
            // The steps run in order: balances merge first, then the store moves listings and
            // leases to the target, then other plugins are notified. If the store step throws, the
            // method returns after the balance merge with a storage-error reply, and fireMerge is
            // not called.
            TransactionResult result = plugin.economy().merge(from.id(), to.id());
            Map<String, String> values = Commands.values("{from}", from.display(), "{to}", to.display());
            if (!result.success()) {
                Commands.failure(plugin, sender, result, null, values);
                return;
            }
            // Listings and leases move with the balances.
            try {
                plugin.store().mergeOwnership(from.id(), to.id(), to.name());
            } catch (Exception failure) {
                plugin.getLogger().warning("Balances were merged, but moving listings and leases failed: "
                        + failure.getMessage());
                Commands.reply(plugin, sender, "general.storage-error");
                return;
            }
            // Lets other plugins move their own data to the new identity.
            plugin.fireMerge(from.id(), to.id());
            // The reported count is the number of transactions in the merge result.
            values.put("{count}", String.valueOf(result.transactions().size()));
            Commands.reply(plugin, sender, "admin.merge-done", values);
        });
    }

    /**
     * Pick a source, check the primary currency, check that the source exists, claim the importing
     * flag, then read and apply the entries in a scheduler async task.
     */
    private void importBalances(CommandSender sender, String[] args) {
        // "vault" must match exactly after CommandWords.plain. Any token starting with
        // "essentials" selects Essentials, so "essentialsx" also works.
        boolean vault = args.length >= 2 && CommandWords.plain(args[1]).equals("vault");
        boolean essentials = args.length >= 2 && CommandWords.plain(args[1]).startsWith("essentials");
        if (!vault && !essentials) {
            plugin.messages().send(sender, "admin.import-usage");
            return;
        }
        Currency currency = plugin.currencies().primary();
        // Imports only go into an internal primary currency.
        if (currency == null || currency.external()) {
            plugin.messages().send(sender, "admin.import-external");
            return;
        }
        // The data folder's grandparent is taken as the server root: for a data folder at
        // plugins/<plugin name>, two getParentFile calls climb past plugins. The Essentials
        // userdata path from config, by default plugins/Essentials/userdata, is resolved against
        // that root.
        File serverFolder = plugin.getDataFolder().getAbsoluteFile()
                .getParentFile().getParentFile();
        File userdata = new File(serverFolder,
                plugin.getConfig().getString("import.essentials-userdata", "plugins/Essentials/userdata"));
        EssentialsImporter essentialsImporter = new EssentialsImporter(userdata, plugin.getLogger());
        // For Vault, another economy provider must exist; for Essentials, the userdata folder must
        // be present. A missing source ends the command before the importing flag is touched.
        Economy source = null;
        if (vault) {
            source = plugin.otherVaultEconomy();
            if (source == null) {
                plugin.messages().send(sender, "admin.import-no-vault");
                return;
            }
        } else if (!essentialsImporter.present()) {
            plugin.messages().send(sender, "admin.import-not-found", Map.of("{path}", userdata.getPath()));
            return;
        }
        // Only one import runs at a time.
        if (!importing.compareAndSet(false, true)) {
            plugin.messages().send(sender, "admin.import-running");
            return;
        }
        // The import runs off the server thread.
        plugin.messages().send(sender, "admin.import-started");
        // source is reassigned above, so it is copied into an effectively final local that the
        // lambda can capture.
        Economy vaultSource = source;
        plugin.scheduler().runAsync(() -> {
            try {
                // skipped starts at the Essentials reader's own skipped count and grows for each
                // amount too large for toMinor. A Vault read starts it at zero.
                int skipped = 0;
                List<ImportEntry> entries;
                if (vault) {
                    // Vault balances are read for the offline players Bukkit returns.
                    entries = new VaultImporter(
                            vaultSource, plugin.getLogger()).read(Bukkit.getOfflinePlayers());
                } else {
                    EssentialsImporter.Result read = essentialsImporter.read();
                    entries = read.entries;
                    skipped = read.skipped;
                }
                int imported = 0;
                int kept = 0;
                int done = 0;
                for (ImportEntry entry : entries) {
                    long minor;
                    try {
                        // Each amount is converted to minor units of the primary currency. An
                        // ArithmeticException marks the entry as skipped and moves on without
                        // counting it as done.
                        minor = currency.toMinor(entry.amount());
                    } catch (ArithmeticException tooLarge) {
                        skipped++;
                        continue;
                    }
                    // A true result counts as imported and false as kept; both count as done.
                    if (plugin.economy().importBalance(entry.id(), entry.name(), currency, minor)) {
                        imported++;
                    } else {
                        kept++;
                    }
                    done++;
                    // Flush every 1000 entries so pending writes do not pile up.
                    if (done % 1000 == 0) {
                        plugin.getLogger().info("Import: " + done + " of " + entries.size()
                                + " balances processed.");
                        plugin.economy().flush();
                    }
                }
                // A final flush writes whatever remains after the last multiple of 1000.
                plugin.economy().flush();
                // Release cached accounts of offline players touched by the import.
                plugin.economy().evictIdle(id -> Bukkit.getPlayer(id) != null, ZenviTro.CACHE_SIZE);
                plugin.getLogger().info("Import finished: " + imported + " imported, "
                        + kept + " kept, " + skipped + " skipped.");
                Commands.reply(plugin, sender, "admin.import-done", Commands.values(
                        "{imported}", String.valueOf(imported),
                        "{kept}", String.valueOf(kept),
                        "{skipped}", String.valueOf(skipped)));
            } catch (Exception failure) {
                // Any exception ends the loop. The failure is logged through its toString, and the
                // sender gets import-failed.
                plugin.getLogger().warning("Import failed: " + failure);
                Commands.reply(plugin, sender, "admin.import-failed");
            } finally {
                // Clearing the flag in finally releases it after success and failure alike, so a
                // later import can start.
                importing.set(false);
            }
        });
    }

    /**
     * Permission is checked before the module lookup, so a sender without it gets no-permission
     * even when the module is absent. The handler receives the arguments without the leading
     * subcommand word: "ah list 2" reaches it as "list 2".
     */
    private void module(CommandSender sender, String module, String permission, String[] args) {
        if (!sender.hasPermission(permission)) {
            plugin.messages().send(sender, "general.no-permission");
            return;
        }
        AdminSubcommand handler = plugin.adminCommand(module);
        if (handler == null) {
            plugin.messages().send(sender, "general.module-not-loaded",
                    Map.of("{module}", plugin.messages().get(sender, "value.module-" + module)));
            return;
        }
        handler.execute(sender, Arrays.copyOfRange(args, 1, args.length));
    }

    /**
     * Suggestions follow the same permission gates as onCommand. For the first argument, help and
     * language are offered to all, reload to zenvitro.admin, the economy words to
     * zenvitro.admin.economy, and ah or estate per module permission. The turkish flag picks the
     * displayed word forms. The auction module is offered only as "ah", and it is suggested even
     * when the module is not loaded.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        boolean turkish = Commands.turkish(plugin, sender);
        if (args.length == 1) {
            List<String> options = new ArrayList<>(CommandWords.choices(turkish, "help", "language"));
            if (sender.hasPermission("zenvitro.admin")) {
                options.add(CommandWords.display("reload", turkish));
            }
            if (sender.hasPermission("zenvitro.admin.economy")) {
                options.addAll(CommandWords.choices(turkish, "give", "take", "set", "log",
                        "rollback", "merge", "import"));
            }
            if (sender.hasPermission("zenvitro.admin.ah")) {
                options.add("ah");
            }
            if (sender.hasPermission("zenvitro.admin.estate")) {
                options.add("estate");
            }
            return Commands.complete(args[0], options);
        }
        // Later arguments use the canonical first word, so every form that canonical maps
        // completes the same way.
        String sub = CommandWords.canonical(args[0]);
        if (sub.equals("language") && args.length == 2) {
            List<String> codes = new ArrayList<>();
            // The auto option appears in the sender's word form, followed by the raw language
            // codes.
            codes.add(CommandWords.display("auto", turkish));
            codes.addAll(Language.codes());
            return Commands.complete(args[1], codes);
        }
        // Auction and estate tab completion is owned by the matching module.
        if (sub.equals("ah") || sub.equals("auction") || sub.equals("estate")) {
            String module = sub.equals("estate") ? "estate" : "auction";
            AdminSubcommand handler = plugin.adminCommand(module);
            if (handler == null
                    || !sender.hasPermission(module.equals("estate") ? "zenvitro.admin.estate" : "zenvitro.admin.ah")) {
                return List.of();
            }
            return handler.complete(sender, Arrays.copyOfRange(args, 1, args.length));
        }
        // The remaining subcommands are economy ones, so without the economy permission nothing is
        // suggested.
        if (!sender.hasPermission("zenvitro.admin.economy")) {
            return List.of();
        }
        switch (sub) {
            // Argument positions: 2 is the player, 3 is the amount with no suggestions, and 4 is a
            // currency id. Any position not matched falls through to the empty list at the end.
            case "give", "take", "set" -> {
                if (args.length == 2) {
                    return Commands.onlineNames(args[1]);
                }
                if (args.length == 4) {
                    return Commands.complete(args[3], plugin.currencies().ids());
                }
            }
            case "log" -> {
                if (args.length == 2) {
                    return Commands.onlineNames(args[1]);
                }
            }
            // Both the source and the target positions suggest online player names, completing
            // whichever argument is last.
            case "merge" -> {
                if (args.length == 2 || args.length == 3) {
                    return Commands.onlineNames(args[args.length - 1]);
                }
            }
            // Position 3 offers the force word. Position 2, the transaction id, has no
            // suggestions.
            case "rollback" -> {
                if (args.length == 3) {
                    return Commands.complete(args[2], List.of(CommandWords.display("force", turkish)));
                }
            }
            case "import" -> {
                if (args.length == 2) {
                    return Commands.complete(args[1], List.of("essentials", "vault"));
                }
            }
            default -> { }
        }
        return List.of();
    }
}
