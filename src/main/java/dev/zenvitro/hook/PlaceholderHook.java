/*
 * Exposes balances, leaderboard entries and module-provided values as PlaceholderAPI placeholders
 * under the zenvitro identifier. onRequest lowercases the parameter and tries, in order, a plugin
 * module placeholder, fixed listing counts, baltop_ lookups, credits, then balance keys; an
 * unmatched key returns null. Balances come from the economy's cachedBalance and leaderboards from
 * the baltop cache. register and unregister pass the expansion around as a plain Object.
 */
package dev.zenvitro.hook;

import dev.zenvitro.ZenviTro;
import dev.zenvitro.economy.Currency;
import dev.zenvitro.economy.CurrencyFormat;
import dev.zenvitro.storage.SqliteStore;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;

/** Publishes ZenviTro balances and leaderboards to PlaceholderAPI. */
public final class PlaceholderHook extends PlaceholderExpansion {

    private final ZenviTro plugin;

    public PlaceholderHook(ZenviTro plugin) {
        this.plugin = plugin;
    }

    /** Returns the registered expansion, or null when registration fails. */
    public static Object register(ZenviTro plugin) {
        PlaceholderHook expansion = new PlaceholderHook(plugin);
        // Returns null when PlaceholderAPI rejects the registration; the Object result is what
        // unregister later accepts.
        return expansion.register() ? expansion : null;
    }

    public static void unregister(Object expansion) {
        // Anything that is not a PlaceholderHook, including the null from a failed register, is
        // ignored.
        if (expansion instanceof PlaceholderHook hook) hook.unregister();
    }

    @Override
    public String getIdentifier() {
        return "zenvitro";
    }

    @Override
    public String getAuthor() {
        return "ExampleAuthor";
    }

    @Override
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        // True keeps the expansion registered when PlaceholderAPI reloads its expansions.
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer player, String params) {
        String key = params.toLowerCase(Locale.ROOT);
        Function<OfflinePlayer, String> module = plugin.modulePlaceholder(key);
        // A module placeholder is checked first, so a module can override even the built-in keys
        // below.
        if (module != null) return module.apply(player);
        switch (key) {
            // Without a module value these listing counts report zero.
            case "ah_listings", "ah_mine", "estate_listings" -> { return "0"; }
        }
        if (key.startsWith("baltop_")) return baltop(key.substring("baltop_".length()));
        if (key.equals("credits")) return balance(player, plugin.currencies().credits(), true);
        if (!key.startsWith("balance")) return null;
        // Example: balance_gems_formatted leaves _gems_formatted, formatted becomes true and the
        // suffix becomes _gems, so currency gems is looked up; bare balance uses the primary
        // currency, and a suffix without a leading underscore such as balancex yields null.
        String suffix = key.substring("balance".length());
        boolean formatted = suffix.endsWith("_formatted");
        if (formatted) suffix = suffix.substring(0, suffix.length() - "_formatted".length());
        Currency currency = suffix.isEmpty() ? plugin.currencies().primary()
                : suffix.startsWith("_") ? plugin.currencies().get(suffix.substring(1)) : null;
        if (currency == null) return null;
        return balance(player, currency, formatted);
    }

    private String balance(OfflinePlayer player, Currency currency, boolean formatted) {
        if (player == null || currency == null) return "";
        long value = plugin.economy().cachedBalance(player.getUniqueId(), currency);
        // A negative cached value renders as empty text rather than as a number.
        if (value < 0) return "";
        return formatted ? CurrencyFormat.format(currency, value) : CurrencyFormat.plain(currency, value);
    }

    private String baltop(String params) {
        // The last two parts are position and field, and anything before them is the currency id
        // rejoined with underscores. Example: gold_coin_3_name gives currency gold_coin, position
        // 3, field name; 3_amount has two parts and uses the primary currency.
        String[] parts = params.split("_");
        if (parts.length < 2) return null;
        Currency currency = parts.length >= 3
                ? plugin.currencies().get(String.join("_", Arrays.copyOf(parts, parts.length - 2)))
                : plugin.currencies().primary();
        if (currency == null) return null;
        int position;
        try {
            position = Integer.parseInt(parts[parts.length - 2]);
        } catch (NumberFormatException invalid) {
            return null;
        }
        List<SqliteStore.TopEntry> top = plugin.baltop().cached(currency.id());
        // Positions are 1-based; one outside the cached list gives empty text, while an unknown
        // field name gives null.
        if (position < 1 || position > top.size()) return "";
        SqliteStore.TopEntry entry = top.get(position - 1);
        return switch (parts[parts.length - 1]) {
            case "name" -> entry.name() == null ? "" : entry.name();
            case "amount" -> CurrencyFormat.format(currency, entry.balance());
            default -> null;
        };
    }

}
