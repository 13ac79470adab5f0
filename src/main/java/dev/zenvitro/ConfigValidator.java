/*
 * Checks a loaded Bukkit configuration against fixed rules and stops at the first bad setting by
 * throwing an IllegalArgumentException whose message starts with that setting's path. validate
 * runs general settings first, then the currencies section, whose ids the auction and estate
 * currency checks need, then module limits, and last a scan of every key whose name marks it as a
 * switch. The helpers share one pattern: an absent path is skipped, leaving its value to getter
 * defaults, while a present value must have the right type and range.
 */
package dev.zenvitro;

import dev.zenvitro.economy.Currency;
import dev.zenvitro.lang.Language;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Strict bounds for the plugin configuration. Any invalid setting is reported
 * as an IllegalArgumentException naming its path.
 */
final class ConfigValidator {
    /**
     * Allowed entries for estate.rent.rights; any other name in that list is rejected.
     */
    static final Set<String> RIGHTS = Set.of("build", "containers", "doors", "trapdoors", "redstone", "entities", "teleport");

    private ConfigValidator() {}

    /**
     * Returns normally only when every check passes; the order of calls matters because currency
     * ids collected early feed the module checks.
     */
    static void validate(FileConfiguration config) {
        String language = config.getString("language.default", "auto");
        // A missing key reads as auto, so it passes.
        if (!"auto".equals(language) && !Language.codes().contains(language)) {
            invalid("language.default", "expected auto or one of " + Language.codes());
        }
        // Compared without case, so SQLite passes; a missing key defaults to sqlite.
        if (!"sqlite".equalsIgnoreCase(config.getString("storage.type", "sqlite"))) {
            invalid("storage.type", "only sqlite is supported");
        }
        String file = config.getString("storage.file", "data.db");
        // A name such as ../data.db fails because it contains two dots in a row.
        if (file == null || file.isBlank() || file.contains("..")) {
            invalid("storage.file", "expected a file name such as data.db");
        }
        bounded(config, "storage.flush-interval-ticks", 1, 72_000);
        // Must run before the two moduleCurrencies calls, which look up ids in this set.
        Set<String> defined = currencies(config);

        // The rate must be strictly above zero, while the minimum may be zero.
        number(config, "credits.exchange.rate", 0, false);
        number(config, "credits.exchange.min", 0, true);
        number(config, "credits.topup-bonus-percent", 0, true);
        // number has already rejected negatives, so this adds only the upper bound; an absent key
        // reads as 0 and passes.
        if (config.getDouble("credits.topup-bonus-percent", 0D) > 1000D) {
            invalid("credits.topup-bonus-percent", "expected 0-1000");
        }

        number(config, "pay.min-amount", 0, true);
        number(config, "pay.confirm-above", 0, true);

        bounded(config, "security.rate-limit.pay-per-minute", 0, 100_000);
        bounded(config, "security.rate-limit.ah-buy-per-minute", 0, 100_000);
        number(config, "security.alert.transfer-above", 0, true);

        bounded(config, "baltop.page-size", 1, 100);
        bounded(config, "baltop.refresh-seconds", 5, 86_400);

        moduleCurrencies(config, "auction", defined);
        bounded(config, "auction.duration-hours", 1, 8760);
        percent(config, "auction.tax-percent");
        prices(config, "auction.min-price", "auction.max-price");
        bounded(config, "auction.max-listings", 0, 100_000);
        bounded(config, "auction.gui.rows", 2, 6);
        if (!Set.of("newest", "price-asc", "price-desc").contains(config.getString("auction.gui.sort", "newest"))) {
            invalid("auction.gui.sort", "expected newest, price-asc or price-desc");
        }

        // Runs first so the loop below only sees a real list of strings.
        stringList(config, "auction.blacklist");
        for (String material : config.getStringList("auction.blacklist")) {
            // The name is trimmed before matching, so " DIAMOND_SWORD " passes; case is not
            // enforced.
            if (!material.trim().matches("[A-Za-z0-9_]+")) {
                invalid("auction.blacklist", material + " is not a material name such as DIAMOND_SWORD");
            }
        }
        stringList(config, "auction.block-items-with-lore-containing");
        for (String text : config.getStringList("auction.block-items-with-lore-containing")) {
            if (text.isBlank()) {
                invalid("auction.block-items-with-lore-containing", "empty texts would block every item with lore");
            }
        }
        // If auction.gui is a plain value, the rows and sort paths under it count as absent and
        // their checks are skipped, so this catches that shape.
        if (config.contains("auction.gui") && !config.isConfigurationSection("auction.gui")) {
            invalid("auction.gui", "expected a section with rows and sort");
        }

        moduleCurrencies(config, "estate", defined);
        bounded(config, "estate.max-chunks-per-listing", 1, 10_000);
        percent(config, "estate.tax-percent");
        prices(config, "estate.sale.min-price", "estate.sale.max-price");
        bounded(config, "estate.rent.min-days", 1, 3650);
        bounded(config, "estate.rent.max-days", 1, 3650);
        // Absent keys fall back to 1 and 90, so min-days 120 with no max-days fails because 120 is
        // above 90.
        if (config.getInt("estate.rent.min-days", 1) > config.getInt("estate.rent.max-days", 90)) {
            invalid("estate.rent.min-days", "must not be above estate.rent.max-days");
        }

        stringList(config, "estate.rent.rights");
        for (String right : config.getStringList("estate.rent.rights")) {
            if (!RIGHTS.contains(right)) {
                invalid("estate.rent.rights", right + " is not a DyClaim right; expected some of " + RIGHTS);
            }
        }
        // Only an explicitly present empty list fails; a missing rights key passes.
        if (config.getBoolean("estate.rent.enabled", true)
                && config.contains("estate.rent.rights")
                && config.getStringList("estate.rent.rights").isEmpty()) {
            invalid("estate.rent.rights", "tenants would get no rights; list at least one or set estate.rent.enabled: false");
        }
        // Same reason as for auction.gui: a scalar here would hide every nested check.
        for (String section : List.of("estate.sale", "estate.rent")) {
            if (config.contains(section) && !config.isConfigurationSection(section)) {
                invalid(section, "expected a section");
            }
        }
        bounded(config, "estate.rent.grace-hours", 0, 8760);
        bounded(config, "estate.rent.refund-on-owner-cancel-percent", 0, 100);
        bounded(config, "estate.rent.check-interval-minutes", 1, 1440);
        bounded(config, "estate.listing-expires-days", 0, 3650);

        // getKeys(true) yields every nested path, so the suffix test applies at any depth; a key
        // that is itself a section is skipped, and a value must be a real Boolean, so the text
        // "true" or the number 1 fails.
        for (String key : config.getKeys(true)) {
            if (key.endsWith(".enabled") || key.endsWith(".check") || key.endsWith("-after")
                    || key.endsWith(".transferable") || key.endsWith(".vault")
                    || key.endsWith(".discord") || key.endsWith("announce-topups")
                    || key.endsWith("confirm-purchase") || key.endsWith("broadcast-sales")) {
                if (!config.isConfigurationSection(key) && !(config.get(key) instanceof Boolean)) {
                    invalid(key, "expected true or false");
                }
            }
        }
    }

    /**
     * Returns every defined id, disabled ones included, and enforces at least one enabled currency
     * with exactly one enabled currency flagged vault.
     */
    private static Set<String> currencies(FileConfiguration config) {
        ConfigurationSection section = config.getConfigurationSection("currencies");
        if (section == null || section.getKeys(false).isEmpty()) {
            invalid("currencies", "define at least one currency");
        }
        Set<String> ids = new HashSet<>();
        int vault = 0;
        int enabled = 0;
        // section is non-null here because invalid always throws.
        for (String id : section.getKeys(false)) {
            String path = "currencies." + id;
            ConfigurationSection currency = section.getConfigurationSection(id);
            if (currency == null) {
                invalid(path, "expected a currency section");
            }
            // Ids are 1 to 32 characters, so Gold fails on the capital letter.
            if (!id.matches("[a-z0-9_-]{1,32}")) {
                invalid(path, "currency ids use a-z, 0-9, _ and - only");
            }
            ids.add(id);
            // Paths are built from the root, so the root-based helpers are passed config, not the
            // currency section.
            bounded(config, path + ".decimals", 0, 8);
            if (Currency.parseLocale(currency.getString("format-locale", "en-US")) == null) {
                invalid(path + ".format-locale", "expected a locale such as en-US or tr-TR");
            }
            number(config, path + ".starting-balance", 0, true);
            number(config, path + ".max-balance", 0, false);

            // max-balance in minor units must stay at or below Long.MAX_VALUE / 4.
            int decimals = currency.getInt("decimals", 2);
            // With decimals 2 and the default max-balance of 1000000000, this gives 100000000000
            // minor units, well under the limit.
            BigDecimal max = BigDecimal.valueOf(currency.getDouble("max-balance", 1_000_000_000D))
                    .movePointRight(decimals);
            if (max.compareTo(BigDecimal.valueOf(2305843009213693951L)) > 0) {
                invalid(path + ".max-balance", "too large for " + decimals + " decimals");
            }
            // Uses the same defaults as above, so with no max-balance a starting balance above
            // 1000000000 fails.
            if (currency.getDouble("starting-balance", 0D) > currency.getDouble("max-balance", 1_000_000_000D)) {
                invalid(path + ".starting-balance", "must not be above max-balance");
            }

            String provider = currency.getString("provider", "internal");
            if (!"internal".equals(provider) && !"vault".equals(provider)) {
                invalid(path + ".provider", "expected internal or vault");
            }
            // A disabled currency has still been fully checked and added to ids; it only skips the
            // counts.
            if (!currency.getBoolean("enabled", true)) {
                continue;
            }
            enabled++;
            if (currency.getBoolean("vault", false)) {
                vault++;
            } else if ("vault".equals(provider)) {
                invalid(path + ".provider", "only the Vault currency (vault: true) may use provider: vault");
            }
        }
        if (enabled == 0) {
            invalid("currencies", "enable at least one currency");
        }
        // Two enabled currencies with vault: true would report found 2; zero also fails.
        if (vault != 1) {
            invalid("currencies", "exactly one enabled currency must have vault: true (found " + vault + ")");
        }
        return ids;
    }

    /**
     * When the module has no currency key, nothing is checked, including allowed-currencies.
     */
    private static void moduleCurrencies(FileConfiguration config, String module, Set<String> defined) {
        if (!config.contains(module + ".currency")) {
            return;
        }
        String currency = config.getString(module + ".currency");
        if (!defined.contains(currency)) {
            invalid(module + ".currency", currency + " is not defined under currencies");
        }
        stringList(config, module + ".allowed-currencies");
        List<String> allowed = config.getStringList(module + ".allowed-currencies");
        for (String id : allowed) {
            if (!defined.contains(id)) {
                invalid(module + ".allowed-currencies", id + " is not defined under currencies");
            }
        }
        // An allowed list is optional, but when present it must include the main currency;
        // currency gold with allowed [silver] fails.
        if (config.contains(module + ".allowed-currencies") && !allowed.contains(currency)) {
            invalid(module + ".allowed-currencies", "must contain " + module + ".currency (" + currency + ")");
        }
    }

    /**
     * The max falls back to Double.MAX_VALUE, so setting only the minimum never conflicts.
     */
    private static void prices(FileConfiguration config, String min, String max) {
        number(config, min, 0, true);
        number(config, max, 0, false);
        if (config.getDouble(min, 0D) > config.getDouble(max, Double.MAX_VALUE)) {
            invalid(min, "must not be above " + max);
        }
    }

    /**
     * Accepts any number from 0 to 100, fractions included.
     */
    private static void percent(FileConfiguration config, String path) {
        number(config, path, 0, true);
        if (config.getDouble(path, 0D) > 100D) {
            invalid(path, "expected 0-100");
        }
    }

    /**
     * inclusive true lets the value equal min, false requires it strictly above; NaN, infinities
     * and non-numbers such as the text "5" are rejected.
     */
    private static void number(FileConfiguration config, String path, double min, boolean inclusive) {
        if (!config.contains(path)) {
            return;
        }
        Object value = config.get(path);
        if (!(value instanceof Number number)
                || (!Double.isFinite(number.doubleValue())
                || (inclusive ? number.doubleValue() < min : number.doubleValue() <= min))) {
            invalid(path, inclusive ? "expected a number of at least " + min : "expected a number above " + min);
        }
    }

    /**
     * Requires a whole number: 2.5 fails because its double 2.5 differs from its long 2; a present
     * non-number also fails.
     */
    private static void bounded(FileConfiguration config, String path, long min, long max) {
        if (!config.contains(path)) {
            return;
        }
        Object value = config.get(path);
        if (!(value instanceof Number number)
                || (!Double.isFinite(number.doubleValue())
                || number.doubleValue() != number.longValue()
                || number.longValue() < min
                || number.longValue() > max)) {
            invalid(path, "expected a whole number between " + min + " and " + max);
        }
    }

    /**
     * Any non-string item, such as a bare number, rejects the whole list; an empty list passes.
     */
    private static void stringList(FileConfiguration config, String path) {
        if (!config.contains(path)) {
            return;
        }
        if (!(config.get(path) instanceof List<?> values)
                || values.stream().anyMatch(item -> !(item instanceof String))) {
            invalid(path, "expected a list of names");
        }
    }

    /**
     * Always throws, so no caller code after a call to it runs; the message reads path, colon,
     * reason.
     */
    private static void invalid(String path, String reason) {
        throw new IllegalArgumentException(path + ": " + reason);
    }
}
