package dev.zenvitro.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Single source of truth for the player command vocabulary's languages.
 *
 * The Turkish map lets Turkish TAB completion show the Turkish words, and
 * typed Turkish namesakes resolve to the same English subcommands as the
 * original names. Lookups fold Turkish case and glyphs to plain ASCII in
 * both languages, so YARDIM == help.
 */
public final class CommandWords {

    private static final Map<String, String> TR;
    private static final Map<String, String> EXTRA;
    static {
        Map<String, String> tr = new LinkedHashMap<>();
        String[][] pairs = {
                {"help", "yardım"}, {"reload", "yenile"}, {"language", "dil"},
                {"give", "ver"}, {"take", "al"}, {"set", "ayarla"}, {"log", "kayit"},
                {"rollback", "gerial"}, {"merge", "birlestir"}, {"import", "aktar"},
                {"sell", "sat"}, {"rent", "kirala"}, {"unlist", "kaldir"}, {"list", "liste"},
                {"info", "bilgi"}, {"buy", "satinal"}, {"collect", "topla"}, {"cancel", "iptal"},
                {"search", "ara"}, {"mine", "benim"}, {"send", "gonder"}, {"exchange", "cevir"},
                {"autorenew", "otoyenile"}, {"leave", "ayril"}, {"evict", "tahliye"},
                {"remove", "sil"}, {"purge", "temizle"}, {"lease", "tut"}, {"confirm", "onayla"},
                {"force", "zorla"}, {"auto", "oto"}, {"here", "burasi"}
        };
        for (String[] p : pairs) tr.put(p[0], p[1]);
        TR = Collections.unmodifiableMap(tr);

        Map<String, String> extra = new LinkedHashMap<>();
        extra.put("lang", "language");
        extra.put("otomatik", "auto");
        // Already matched by folding yardım; kept as an alias entry that changes nothing.
        extra.put("yardim", "help");
        extra.put("logs", "log");
        extra.put("history", "log");
        extra.put("gecmis", "log");
        // Unlike TR this map stays mutable, but nothing here ever writes to it after loading.
        EXTRA = extra;
    }

    private CommandWords() {}

    /** Folds Turkish case and glyphs to plain lowercase ASCII. */
    public static String plain(String s) {
        if (s == null) return "";
        return s.replace('İ', 'i').replace('I', 'i').toLowerCase(Locale.ROOT)
                .replace('ı', 'i')
                .replace('ş', 's').replace('ç', 'c').replace('ğ', 'g')
                .replace('ö', 'o').replace('ü', 'u');
    }

    /** The English subcommand a typed word means: canonical English, Turkish, or convenience alias. */
    public static String canonical(String typed) {
        String t = plain(typed);
        // English names win over Turkish ones, so a Turkish word equal to some English subcommand
        // resolves as English.
        if (TR.containsKey(t)) return t;
        // Linear scan over the Turkish words; values are folded here since yardım holds a dotless
        // ı.
        for (Map.Entry<String, String> e : TR.entrySet()) {
            if (plain(e.getValue()).equals(t)) return e.getKey();
        }
        // Unknown words come back folded but unchanged, so callers compare against English names
        // and simply get no match.
        return EXTRA.getOrDefault(t, t);
    }

    /** True when the typed word is the given English subcommand in any language. */
    public static boolean is(String typed, String english) {
        return typed != null && canonical(typed).equals(english);
    }

    /** The word shown in tab completion: Turkish when requested, English otherwise. */
    public static String display(String english, boolean turkish) {
        // English words with no Turkish entry are shown in English even when Turkish is requested.
        return turkish ? TR.getOrDefault(english, english) : english;
    }

    public static List<String> choices(boolean turkish, String... english) {
        // toList returns an unmodifiable list.
        return Arrays.stream(english).map(e -> display(e, turkish)).toList();
    }

    public static List<String> choices(boolean turkish, Collection<String> english) {
        return english.stream().map(e -> display(e, turkish)).toList();
    }

    public static Map<String, String> turkish() {
        return TR;
    }
}
