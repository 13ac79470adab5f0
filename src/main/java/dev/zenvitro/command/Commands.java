/*
 * Static helpers shared by the command handlers: registering handlers, filtering tab completions,
 * resolving a player argument to a target, and building placeholder maps for message replies.
 * Target resolution tries online players, a UUID string, the economy's name cache, the stored
 * player table through the io executor, and finally the server's offline player list, stopping at
 * the first hit. Replies to a player are queued on that player's scheduler, while other senders
 * are answered at once. The maps built by values and money are mutable, so callers add entries,
 * and failure copies one and fills in balance, max and currency placeholders before choosing a
 * message key from the transaction status.
 */
package dev.zenvitro.command;

import dev.zenvitro.ZenviTro;
import dev.zenvitro.economy.Currency;
import dev.zenvitro.economy.CurrencyFormat;
import dev.zenvitro.economy.TransactionResult;
import dev.zenvitro.lang.Language;
import dev.zenvitro.storage.SqliteStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Shared command building blocks.
 */
public final class Commands {

    /** A resolved player target for the commands, online or cached. */
    public record Target(UUID id, String name) {
        /**
         * With no name, the first eight characters of the UUID string are shown instead of failing
         * on null.
         */
        public String display() { return name != null ? name : id.toString().substring(0, 8); }
    }

    private Commands() {}

    /** Registers one executor+completer pair under all of a command's names. */
    public static <T extends CommandExecutor & TabCompleter> void register(ZenviTro plugin, T handler,
                                                                           String... names) {
        for (String name : names) {
            PluginCommand cmd = plugin.getCommand(name);
            // Names the plugin does not declare are skipped, so a caller may list aliases that are
            // not registered without an error.
            if (cmd == null) continue;
            cmd.setExecutor(handler);
            cmd.setTabCompleter(handler);
        }
    }

    /** Whether the sender's language is Turkish. */
    public static boolean turkish(ZenviTro plugin, CommandSender sender) {
        // The credits command uses this to pick the language of the subcommand words it suggests.
        return plugin.messages().language(sender) == Language.TR;
    }

    /** Case-insensitive prefix filter for tab completion. */
    public static List<String> complete(String prefix, Collection<String> candidates) {
        // Both sides are lowered with Locale.ROOT so matching does not depend on the server's
        // default locale; matches keep their original case, and an empty prefix keeps every
        // candidate.
        String lower = prefix.toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        for (String candidate : candidates) {
            if (candidate.toLowerCase(Locale.ROOT).startsWith(lower)) out.add(candidate);
        }
        return out;
    }

    /** Completion candidates of the online players matching the typed prefix. */
    public static List<String> onlineNames(String prefix) {
        List<String> names = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) names.add(player.getName());
        return complete(prefix, names);
    }

    /** Builds a placeholder map from alternating key/value pairs. */
    public static Map<String, String> values(String... pairs) {
        Map<String, String> map = new HashMap<>();
        // Pairs are read two at a time while a value remains, so a trailing key without a value is
        // dropped: ("a", "1", "b") gives {a=1}. A repeated key keeps its last value.
        for (int i = 0; i + 1 < pairs.length; i += 2) map.put(pairs[i], pairs[i + 1]);
        return map;
    }

    /** Reads an optional page argument, using the fallback when it is missing or not positive. */
    public static int page(String arg, int fallback) {
        try {
            // "3" gives 3, while "0", "-2", "abc" and null all give the fallback.
            int page = Integer.parseInt(arg);
            return page > 0 ? page : fallback;
        } catch (NumberFormatException | NullPointerException e) {
            return fallback;
        }
    }

    /** Resolves an online player by name. */
    public static Player online(String name) {
        // An exact name match is tried first, then a case-insensitive scan that returns the first
        // online player whose name matches, or null.
        Player exact = Bukkit.getPlayerExact(name);
        if (exact != null) return exact;
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.getName().equalsIgnoreCase(name)) return player;
        }
        return null;
    }

    /** Resolves any player - online, cached, or offline - by name or UUID. */
    public static Target resolve(ZenviTro plugin, String arg) {
        // Online players win over everything else, so a name that looks like a UUID still matches
        // an online player first.
        Player online = online(arg);
        if (online != null) return new Target(online.getUniqueId(), online.getName());

        try {
            UUID id = UUID.fromString(arg);
            // A cached name is preferred; otherwise the server's offline record supplies it, which
            // may be null, and display() then shortens the UUID.
            String name = plugin.economy().cached(id) != null ? plugin.economy().cached(id).name()
                    : Bukkit.getOfflinePlayer(id).getName();
            return new Target(id, name);
        } catch (IllegalArgumentException ignored) {
            // not a UUID, fall through to the name lookups
        }

        // The name cache may hold the UUID without a full entry, in which case the typed argument
        // stands in as the name.
        UUID cached = plugin.economy().cachedByName(arg);
        if (cached != null) {
            return new Target(cached, plugin.economy().cached(cached) == null
                    ? arg : plugin.economy().cached(cached).name());
        }

        try {
            // stored player lookup through the io executor
            SqliteStore.PlayerRow row = plugin.io().call(() -> plugin.store().playerByName(arg));
            if (row != null) return new Target(row.id(), row.name());
        } catch (Exception failure) {
            plugin.getLogger().warning("Player lookup failed: " + failure.getMessage());
        }

        // Offline players may have no recorded name, so null names are skipped before comparing.
        // If nothing matches, the method returns null.
        for (OfflinePlayer offline : Bukkit.getOfflinePlayers()) {
            if (offline.getName() != null && offline.getName().equalsIgnoreCase(arg)) {
                return new Target(offline.getUniqueId(), offline.getName());
            }
        }
        return null;
    }

    /** Sends a message - players get it through the scheduler for that player. */
    public static void reply(ZenviTro plugin, CommandSender sender, String path, Map<String, String> values) {
        if (sender instanceof Player player) {
            // A player who has left gets no message at all.
            if (!player.isOnline()) return;
            // The send runs later through the per-player scheduler, so the values map is read
            // after this method returns.
            plugin.scheduler().run(player, () -> plugin.messages().send(player, path, values));
        } else {
            plugin.messages().send(sender, path, values);
        }
    }

    public static void reply(ZenviTro plugin, CommandSender sender, String path) {
        reply(plugin, sender, path, Map.of());
    }

    public static void replyLines(ZenviTro plugin, CommandSender sender, List<String> lines) {
        if (sender instanceof Player player) {
            // The lines are sent as they are, with no placeholder substitution.
            plugin.scheduler().run(player, () -> lines.forEach(player::sendMessage));
        } else {
            lines.forEach(sender::sendMessage);
        }
    }

    /** Money placeholders for a minor-unit amount - amount, word form, id and symbol. */
    public static Map<String, String> money(Currency currency, long minor) {
        // {currency} is the word form chosen for this amount, while {amount} is the formatted
        // number.
        return values(
                "{amount}", CurrencyFormat.format(currency, minor),
                "{currency}", currency.displayName(minor),
                "{currency_id}", currency.id(),
                "{symbol}", currency.symbol());
    }

    /** Renders a failed transaction - every failure reply has an amount placeholder. */
    public static void failure(ZenviTro plugin, CommandSender sender, TransactionResult result,
                               Currency currency, Map<String, String> values) {
        // The caller's map is copied, so it is left unchanged.
        Map<String, String> all = new HashMap<>(values);
        if (currency != null) {
            // putIfAbsent keeps a {currency} the caller already set, such as the one from money(),
            // while {balance} and {max} are always overwritten from the result and the currency.
            all.putIfAbsent("{currency}", currency.plural());
            all.put("{balance}", CurrencyFormat.format(currency, result.balance()));
            all.put("{max}", CurrencyFormat.format(currency, currency.maxBalance()));
        }
        // The list of every configured currency id is used mainly by the unknown-currency message.
        all.putIfAbsent("{currencies}", String.join(", ", plugin.currencies().ids()));
        // Any status not listed here falls to the storage-error message.
        String key = switch (result.status()) {
            case INSUFFICIENT_FUNDS -> "economy.insufficient-funds";
            case MAX_BALANCE -> "economy.max-balance";
            case NOT_TRANSFERABLE -> "economy.not-transferable";
            case CANCELLED -> "economy.cancelled";
            case UNKNOWN_CURRENCY -> "general.unknown-currency";
            case INVALID_AMOUNT -> "general.invalid-amount";
            case SAME_ACCOUNT -> "pay.self";
            case RATE_LIMITED -> "general.rate-limited";
            case ALREADY_APPLIED -> "admin.already-applied";
            case NOT_FOUND -> "admin.rollback-not-found";
            case ALREADY_REVERSED -> "admin.rollback-already";
            default -> "general.storage-error";
        };
        // An {amount} from money() is kept; only a caller map without one gets the empty string.
        all.putIfAbsent("{amount}", "");
        reply(plugin, sender, key, all);
    }

    /** The configured currency for an argument. */
    public static Currency currency(ZenviTro plugin, String arg) {
        return plugin.currencies().get(arg);
    }
}
