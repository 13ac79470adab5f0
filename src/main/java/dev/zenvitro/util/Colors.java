package dev.zenvitro.util;

import java.util.regex.Pattern;

import org.bukkit.ChatColor;

/**
 * Chat-color helper that understands both MiniMessage (&lt;red&gt;text&lt;/red&gt;, &lt;#ff6347&gt;, &lt;gradient&gt;,
 * &lt;rainbow&gt;, &lt;bold&gt;, &lt;i&gt;...) and the classic &amp;-codes.
 *
 * MiniMessage is only used when the Adventure classes are present, so the plugin
 * still loads and runs on servers that ship without the Adventure API: color()
 * then falls back to legacy &amp; handling only.
 */
public final class Colors {

    // Matches real MiniMessage tags only, so prose like 3 < 5 is never parsed.
    private static final Pattern TAG = Pattern.compile("<[a-zA-Z#/!][^<>]*>");
    /**
     * Both the parser and the legacy serializer must load; either one alone cannot produce §
     * output.
     */
    private static final boolean MINI_MESSAGE =
            present("net.kyori.adventure.text.minimessage.MiniMessage")
                    && present("net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer");

    private Colors() {}

    /** Translates MiniMessage tags (when present) and &amp; colour codes to legacy §. */
    public static String color(String input) {
        if (input == null) return "";
        String out = input;
        // The backslash check makes text that only holds escaped tags or backslashes still go
        // through MiniMessage, so the escape is consumed instead of shown.
        if (MINI_MESSAGE && (TAG.matcher(out).find() || out.indexOf('\\') >= 0)) {
            try {
                out = MiniMessageBridge.toLegacy(out);
            } catch (RuntimeException | LinkageError ignored) {
                // Broken/foreign MiniMessage build: keep the raw tags visible.
            }
        }
        // & codes are translated after MiniMessage, so both styles can be mixed in one string.
        return ChatColor.translateAlternateColorCodes('&', out);
    }

    /**
     * Escapes raw text for safe interpolation into a MiniMessage template, so
     * any tags in it are shown literally instead of being parsed.
     * No-op when Adventure is absent.
     */
    public static String escapeTags(String input) {
        if (!MINI_MESSAGE || input == null || (input.indexOf('<') < 0 && input.indexOf('\\') < 0)) return input;
        // Backslashes are doubled first; doing it after would also double the backslash just added
        // before each <.
        return input.replace("\\", "\\\\").replace("<", "\\<");
    }

    /** Colour + strip all formatting — useful for plain-text comparisons. */
    public static String strip(String input) {
        return ChatColor.stripColor(color(input));
    }

    private static boolean present(String className) {
        try {
            // Passing false avoids running static initializers, so a present but broken class is
            // caught here as a LinkageError rather than later.
            Class.forName(className, false, Colors.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }
}
