package dev.zenvitro.economy;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;

/**
 * One configured currency. Amounts are always stored as {@code long} minor
 * units so arithmetic stays exact; {@link #decimals()} defines how many
 * digits of that number are the fractional part.
 */
public record Currency(
        String id,
        String name,
        String plural,
        String symbol,
        boolean symbolAfter,
        int decimals,
        Locale locale,
        long startingBalance,
        long maxBalance,
        boolean transferable,
        boolean vault,
        String provider
) {

    private static final Set<String> ISO_LANGUAGES = Set.of(Locale.getISOLanguages());

    public static Currency fromConfig(String id, ConfigurationSection section) {
        int decimals = section.getInt("decimals", 2);
        Locale locale = parseLocale(section.getString("format-locale", "en-US"));
        if (locale == null) {
            locale = Locale.US;
        }
        String provider = section.getString("provider", "internal").toLowerCase(Locale.ROOT);

        // Built first so its decimals can convert the starting and maximum balances; the limits
        // given here are placeholders replaced below.
        Currency prototype = new Currency(
                id.toLowerCase(Locale.ROOT),
                section.getString("name", id),
                section.getString("plural", section.getString("name", id)),
                section.getString("symbol", ""),
                section.getBoolean("symbol-after", false),
                decimals,
                locale,
                0L,
                Long.MAX_VALUE,
                section.getBoolean("transferable", true),
                section.getBoolean("vault", false),
                provider);

        return new Currency(
                prototype.id,
                prototype.name,
                prototype.plural,
                prototype.symbol,
                prototype.symbolAfter,
                prototype.decimals,
                prototype.locale,
                prototype.toMinor(section.getDouble("starting-balance", 0D)),
                prototype.toMinor(section.getDouble("max-balance", 1_000_000_000D)),
                prototype.transferable,
                prototype.vault,
                provider);
    }

    /**
     * Accepts tags such as {@code "tr"}, {@code "tr-TR"} or {@code "de_CH"}.
     *
     * @return {@code null} for a blank tag or one whose language is not an
     *         ISO 639 code, so callers can fall back.
     */
    public static Locale parseLocale(String tag) {
        if (tag == null || tag.isBlank()) {
            return null;
        }
        // Underscores are turned into hyphens, since forLanguageTag accepts only hyphens.
        Locale parsed = Locale.forLanguageTag(tag.trim().replace('_', '-'));
        // forLanguageTag does not reject unknown input; check the language
        // against the ISO list.
        return ISO_LANGUAGES.contains(parsed.getLanguage()) ? parsed : null;
    }

    /** Whether the currency's provider is {@code vault}. */
    public boolean external() {
        return "vault".equals(provider);
    }

    /** Converts a human amount ({@code 12.5}) into minor units ({@code 1250}). */
    public long toMinor(double amount) {
        return toMinor(BigDecimal.valueOf(amount));
    }

    public long toMinor(BigDecimal amount) {
        // Rounds half up to the currency's decimals, so 12.345 becomes 1235 for two decimals;
        // longValueExact throws when the result does not fit a long.
        return amount.setScale(decimals, RoundingMode.HALF_UP)
                .movePointRight(decimals)
                .longValueExact();
    }

    public BigDecimal toMajor(long minor) {
        return BigDecimal.valueOf(minor, decimals);
    }

    public double toDouble(long minor) {
        return toMajor(minor).doubleValue();
    }

    public String displayName(long minor) {
        // Only exactly one major unit uses the singular name; zero and fractions use the plural.
        return minor == toMinor(BigDecimal.ONE) ? name : plural;
    }
}
