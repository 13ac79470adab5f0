package dev.zenvitro.lang;

import java.util.List;
import java.util.Locale;

/** The languages ZenviTro ships messages for, each with its own file in the data folder. */
public enum Language {
    EN("en"),
    /**
     * Each code needs a bundled messages_<code>.yml, the name fileName builds.
     */
    TR("tr");

    private final String code;

    Language(String code) {
        this.code = code;
    }

    /** The message file of this language, bundled in the jar and copied to the data folder. */
    public String fileName() {
        return "messages_" + code + ".yml";
    }

    /** Every language code, as players and config.yml write them. */
    public static List<String> codes() {
        return java.util.Arrays.stream(values()).map(language -> language.code).toList();
    }

    /** The language with that code (any case), or the fallback for null and unknown codes. */
    public static Language fromCode(String code, Language fallback) {
        if (code == null) return fallback;
        for (Language language : values()) {
            // Lower-cased with Locale.ROOT so matching does not change with the server's default
            // locale.
            if (language.code.equals(code.toLowerCase(Locale.ROOT))) return language;
        }
        return fallback;
    }
}
