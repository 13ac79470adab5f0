/*
 * Resolves message keys to colored text in a per-sender language, drawing on translation files in
 * the data folder and the copies bundled with the plugin. reload swaps both language maps in
 * through volatile fields, so a reader sees either the old set or the new one. A sender's language
 * comes from the configured default, then a cached per-player preference, then the client locale.
 * Placeholder values are escaped, substituted and then colored, and send and broadcast deliver the
 * result; preference changes are cached here and handed to the caller's saver.
 */
package dev.zenvitro.lang;

import dev.zenvitro.util.Colors;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Resolves per-language messages from the data-folder and bundled YAML files,
 * using cached per-player language preferences.
 */
public class MessageService {

    private final Plugin plugin;
    /**
     * Replaced as a whole by reload and not modified after being assigned.
     */
    private volatile Map<Language, FileConfiguration> messages = Map.of();
    private volatile Map<Language, FileConfiguration> bundledMessages = Map.of();
    /**
     * setPlayerLanguage records auto as an absent entry, and language() also treats a stored auto
     * as absent.
     */
    private final Map<UUID, String> playerLanguages = new ConcurrentHashMap<>();
    private final Consumer<Map.Entry<UUID, String>> saver;
    private volatile String defaultSetting = "auto";

    public MessageService(Plugin plugin, Consumer<Map.Entry<UUID, String>> saver) {
        this.plugin = plugin;
        this.saver = saver;
        // Loads settings and files at once, so the plugin config must be readable when this is
        // constructed.
        reload();
    }

    /** Reads the default language setting and the translation files. */
    public void reload() {
        this.defaultSetting = plugin.getConfig().getString("language.default", "auto");
        Map<Language, FileConfiguration> active = new EnumMap<>(Language.class);
        Map<Language, FileConfiguration> bundled = new EnumMap<>(Language.class);
        for (Language language : Language.values()) {
            File file = new File(plugin.getDataFolder(), language.fileName());
            // A missing data-folder file loads as an empty configuration, so its lookups fall
            // through to the bundled copy.
            active.put(language, YamlConfiguration.loadConfiguration(file));
            bundled.put(language, bundled(language.fileName()));
        }
        // Both maps are filled completely before being assigned, so a concurrent lookup never sees
        // a half-built map.
        this.messages = active;
        this.bundledMessages = bundled;
    }

    /** Caches a language preference; a null or blank value clears it. */
    public void cachePlayerLanguage(UUID id, String language) {
        if (language == null || language.isBlank()) playerLanguages.remove(id);
        else playerLanguages.put(id, language);
    }

    public void forget(UUID id) {
        playerLanguages.remove(id);
    }

    /** Updates memory and delegates persistence to the caller. */
    public void setPlayerLanguage(UUID id, String setting) {
        // The saver receives the original setting, auto included, while the cache drops auto.
        cachePlayerLanguage(id, "auto".equals(setting) ? null : setting);
        saver.accept(Map.entry(id, setting));
    }

    public Language language(CommandSender sender) {
        String configuredDefault = defaultSetting;
        Language configured = Language.fromCode(configuredDefault, Language.EN);
        // Any default other than auto applies to every sender, players included.
        if (!"auto".equalsIgnoreCase(configuredDefault)) return configured;
        if (sender instanceof Player player) {
            String saved = playerLanguages.get(player.getUniqueId());
            // An unrecognised saved code falls back to the configured result rather than to the
            // client locale.
            if (saved != null && !"auto".equalsIgnoreCase(saved)) return Language.fromCode(saved, configured);
            String locale = player.getLocale();
            // Only the first two letters of the locale count, so en_us and en_gb both give the en
            // code; a locale shorter than two characters gives EN.
            return locale == null || locale.length() < 2
                    ? Language.EN
                    : Language.fromCode(locale.substring(0, 2).toLowerCase(Locale.ROOT), Language.EN);
        }
        return configured;
    }

    public String get(CommandSender sender, String key) {
        return get(sender, key, Map.of());
    }

    public String get(CommandSender sender, String key, Map<String, String> placeholders) {
        return get(language(sender), key, placeholders);
    }

    /** Returns a colored message. Placeholder values are treated as data and cannot inject tags. */
    public String get(Language language, String key, Map<String, String> placeholders) {
        // Substitution happens before coloring so the message's own tags still apply, and escaping
        // the values first keeps their text literal.
        return Colors.color(apply(language, raw(language, key), escaped(placeholders)));
    }

    public String plain(Language language, String key, Map<String, String> placeholders) {
        return Colors.strip(get(language, key, placeholders));
    }

    private String raw(Language language, String key) {
        // Lookup order is the data-folder file for the language, its bundled copy, the data-folder
        // EN file, then bundled EN; if all miss, the key itself is returned. getOrDefault only
        // falls back when a language has no map entry, which reload prevents by filling every
        // Language.
        String value = messages.getOrDefault(language, messages.get(Language.EN)).getString(key);
        if (value == null) value = bundledMessages.getOrDefault(language, bundledMessages.get(Language.EN)).getString(key);
        if (value == null) value = messages.get(Language.EN).getString(key);
        return value == null ? bundledMessages.get(Language.EN).getString(key, key) : value;
    }

    private static Map<String, String> escaped(Map<String, String> values) {
        if (values.isEmpty()) return values;
        Map<String, String> safe = new HashMap<>();
        // Null values become empty text, so replace() in apply never receives null.
        values.forEach((key, value) -> safe.put(key, Colors.escapeTags(value == null ? "" : value)));
        return safe;
    }

    public List<String> getList(CommandSender sender, String key) {
        Language language = language(sender);
        // Same four-step fallback as raw, but an empty list counts as missing and nothing replaces
        // an absent key; lines get only the prefix substitution.
        List<String> raw =
                messages.getOrDefault(language, messages.get(Language.EN)).getStringList(key);
        if (raw.isEmpty())
            raw = bundledMessages.getOrDefault(language, bundledMessages.get(Language.EN)).getStringList(key);
        if (raw.isEmpty()) raw = messages.get(Language.EN).getStringList(key);
        if (raw.isEmpty()) raw = bundledMessages.get(Language.EN).getStringList(key);
        return raw.stream()
                .map(line -> Colors.color(apply(language, line, Map.of())))
                .toList();
    }

    public void send(CommandSender sender, String key) {
        send(sender, key, Map.of());
    }

    public void send(CommandSender sender, String key, Map<String, String> placeholders) {
        String message = get(sender, key, placeholders);
        // A key whose resolved text is empty sends nothing.
        if (!message.isEmpty()) sender.sendMessage(message);
    }

    public void broadcast(String permission, String key, Map<String, String> placeholders) {
        // The console receives every broadcast; online players need the permission unless it is
        // null.
        send(Bukkit.getConsoleSender(), key, placeholders);
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (permission == null || player.hasPermission(permission)) send(player, key, placeholders);
        }
    }

    public String apply(Language language, String text, Map<String, String> placeholders) {
        String value = text;
        // {prefix} is filled from the prefix key only when the caller did not supply it, before
        // the caller's values are applied.
        if (!placeholders.containsKey("{prefix}") && value.contains("{prefix}")) {
            value = value.replace("{prefix}", raw(language, "prefix"));
        }
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            // Keys are replaced as literal text, so callers pass them with their delimiters, as
            // {prefix} is.
            value = value.replace(entry.getKey(), entry.getValue());
        }
        return value;
    }

    private FileConfiguration bundled(String fileName) {
        InputStream stream = plugin.getResource(fileName);
        // A file missing from the plugin jar gives an empty configuration, so lookups fall through
        // to the next source.
        if (stream == null) return new YamlConfiguration();
        return YamlConfiguration.loadConfiguration(new InputStreamReader(stream, StandardCharsets.UTF_8));
    }

}
