package dev.zenvitro.economy;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.OptionalLong;
import java.util.regex.Pattern;

/**
 * Formatting and parsing of currency amounts.
 */
public final class CurrencyFormat {

    private CurrencyFormat() {
    }

    /**
     * Renders an amount in minor units, e.g. {@code 12_500} minor of a
     * two-decimal currency becomes {@code "₺125,00"}.
     */
    public static String format(Currency currency, long minor) {
        // Formats the magnitude and prepends the sign, so the minus comes before the symbol.
        String number = number(currency, Math.abs(minor));
        String sign = minor < 0 ? "-" : "";
        if (currency.symbol().isEmpty()) {
            return sign + number;
        }
        return currency.symbolAfter()
                ? sign + number + " " + currency.symbol()
                : sign + currency.symbol() + number;
    }

    /** Amount without a symbol, still honoring the currency's decimals and locale. */
    public static String number(Currency currency, long minor) {
        DecimalFormat format = new DecimalFormat("#,##0", DecimalFormatSymbols.getInstance(currency.locale()));
        format.setMinimumFractionDigits(currency.decimals());
        format.setMaximumFractionDigits(currency.decimals());
        // Rounds down, though toMajor already has exactly the currency's decimals.
        format.setRoundingMode(RoundingMode.DOWN);
        return format.format(currency.toMajor(minor));
    }

    /** Machine-friendly representation: the plain major-unit amount, no grouping. */
    public static String plain(Currency currency, long minor) {
        return currency.toMajor(minor).toPlainString();
    }

    /**
     * Parses player and admin input such as {@code 1500.50}, {@code 1,500.50},
     * {@code 1.500,50} or {@code 1k}. Negative amounts are rejected; zero is
     * left to callers that require a positive value.
     */
    public static OptionalLong parse(Currency currency, String input) {
        if (input == null) {
            return OptionalLong.empty();
        }
        String trimmed = input.strip()
                .replace("\u00A0", "")
                .replace("\u202F", "")
                .replace(" ", "")
                .replace("_", "");
        if (!currency.symbol().isEmpty()) {
            trimmed = trimmed.replace(currency.symbol(), "");
        }
        if (trimmed.isEmpty()) {
            return OptionalLong.empty();
        }

        BigDecimal multiplier = BigDecimal.ONE;
        char last = Character.toLowerCase(trimmed.charAt(trimmed.length() - 1));
        // One k, m or b suffix multiplies by a thousand, million or billion; "1.5k" gives 1500.
        if (last == 'k' || last == 'm' || last == 'b') {
            multiplier = BigDecimal.TEN.pow(last == 'k' ? 3 : last == 'm' ? 6 : 9);
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }

        String normalized = normalize(trimmed, DecimalFormatSymbols.getInstance(currency.locale()));
        // The pattern allows no sign, which is how negative amounts are rejected.
        if (normalized == null || !normalized.matches("\\d+(\\.\\d+)?|\\.\\d+")) {
            return OptionalLong.empty();
        }

        try {
            BigDecimal major = new BigDecimal(normalized).multiply(multiplier);
            // UNNECESSARY refuses more fractional digits than the currency has, so 1.005 of a
            // two-decimal currency is invalid rather than rounded.
            BigDecimal scaled = major.setScale(currency.decimals(), RoundingMode.UNNECESSARY);
            return OptionalLong.of(scaled.movePointRight(currency.decimals()).longValueExact());
        } catch (ArithmeticException | NumberFormatException ignored) {
            return OptionalLong.empty();
        }
    }

    /**
     * Turns a number written with the locale's separators into the plain
     * {@code 1500.5} form, or {@code null} when the separators do not fit
     * together.
     */
    static String normalize(String value, DecimalFormatSymbols symbols) {
        char decimal = symbols.getDecimalSeparator();
        char grouping = symbols.getGroupingSeparator();
        // Locales that group with a space get the other punctuation mark as
        // grouping separator instead.
        if (Character.isSpaceChar(grouping)) {
            // E.g. a locale with decimal comma and space grouping treats '.' as grouping.
            grouping = decimal == ',' ? '.' : ',';
        }

        boolean hasDecimal = value.indexOf(decimal) >= 0;
        boolean hasGrouping = value.indexOf(grouping) >= 0;
        if (hasDecimal && hasGrouping) {
            // Both present: no grouping separator may follow the decimal one.
            if (value.lastIndexOf(grouping) > value.indexOf(decimal)) {
                return null;
            }
            return value.replace(String.valueOf(grouping), "").replace(decimal, '.');
        }
        char only = hasDecimal ? decimal : hasGrouping ? grouping : '\0';
        if (only == '\0') {
            return value;
        }
        // The separator is grouping when every group after the first has
        // exactly three digits and it is either the locale's grouping mark or
        // appears more than once; otherwise it is the decimal point.
        String[] parts = value.split(Pattern.quote(String.valueOf(only)), -1);
        // A leading group must have one to three digits, so ",500" counts as a decimal fraction.
        boolean groups = parts.length > 1 && parts[0].length() <= 3 && !parts[0].isEmpty();
        for (int i = 1; i < parts.length && groups; i++) {
            groups = parts[i].length() == 3;
        }
        // With one separator, "1,500" is 1500 when the comma is the locale's grouping mark;
        // "1.500" in a dot-decimal locale is 1.5.
        if (groups && (only == grouping || parts.length > 2)) {
            return value.replace(String.valueOf(only), "");
        }
        // Several separators that do not form valid groups cannot be a single decimal point.
        if (parts.length > 2) {
            return null;
        }
        return value.replace(only, '.');
    }

    /** Lower-cases a name for lookups. */
    public static String fold(String value) {
        return value == null ? "" : value.toLowerCase(Locale.ROOT);
    }
}
