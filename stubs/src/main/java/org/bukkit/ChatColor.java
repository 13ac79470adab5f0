// Stand-in for the Bukkit API: org.bukkit.ChatColor, the legacy section-sign colour and format codes.
package org.bukkit;

import java.util.regex.Pattern;

/** Legacy chat codes: "§" followed by one character. */
public enum ChatColor {
    BLACK('0'), DARK_BLUE('1'), DARK_GREEN('2'), DARK_AQUA('3'), DARK_RED('4'), DARK_PURPLE('5'),
    GOLD('6'), GRAY('7'), DARK_GRAY('8'), BLUE('9'), GREEN('a'), AQUA('b'), RED('c'),
    LIGHT_PURPLE('d'), YELLOW('e'), WHITE('f'),
    MAGIC('k'), BOLD('l'), STRIKETHROUGH('m'), UNDERLINE('n'), ITALIC('o'), RESET('r');

    /** The sign that starts every code. */
    private static final char COLOR_CHAR = '\u00A7';
    /** Every code and "x", which starts a hex colour written as §x§r§r§g§g§b§b; each part goes too. */
    private static final Pattern CODE = Pattern.compile("(?i)" + COLOR_CHAR + "[0-9A-FK-ORX]");
    private static final String CODES = "0123456789AaBbCcDdEeFfKkLlMmNnOoRrXx";

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return String.valueOf(COLOR_CHAR) + code;
    }

    /** Turns altChar followed by a code character (such as "&a") into the real code. */
    public static String translateAlternateColorCodes(char altChar, String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length - 1; i++) {
            if (chars[i] == altChar && CODES.indexOf(chars[i + 1]) >= 0) {
                chars[i] = COLOR_CHAR;
                chars[i + 1] = Character.toLowerCase(chars[i + 1]);
            }
        }
        return new String(chars);
    }

    /** The text without any colour or format code; null stays null. */
    public static String stripColor(String text) {
        return text == null ? null : CODE.matcher(text).replaceAll("");
    }
}
