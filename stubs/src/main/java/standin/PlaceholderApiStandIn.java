// Stand-in host: the built-in "PlaceholderAPI" plugin: expansions by identifier, and %identifier_params%
// replaced for the console's papi line.
package standin;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/** PlaceholderAPI: registered expansions, looked up by lower-case identifier. */
public final class PlaceholderApiStandIn extends JavaPlugin {
    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_]+)_([^%]*)%");
    private final Map<String, PlaceholderExpansion> expansions = new ConcurrentHashMap<>();

    /** The running stand-in, or null. */
    static PlaceholderApiStandIn current() {
        Plugin plugin = Bukkit.getServer() == null ? null : Bukkit.getPluginManager().getPlugin("PlaceholderAPI");
        return plugin instanceof PlaceholderApiStandIn papi && papi.isEnabled() ? papi : null;
    }

    /** False when PlaceholderAPI is not running or the identifier is taken. */
    public static boolean register(PlaceholderExpansion expansion) {
        PlaceholderApiStandIn papi = current();
        if (papi == null) return false;
        boolean added = papi.expansions.putIfAbsent(key(expansion), expansion) == null;
        if (added) papi.getLogger().info("Successfully registered expansion: " + expansion.getIdentifier());
        return added;
    }

    public static boolean unregister(PlaceholderExpansion expansion) {
        PlaceholderApiStandIn papi = current();
        return papi != null && papi.expansions.remove(key(expansion), expansion);
    }

    private static String key(PlaceholderExpansion expansion) {
        return expansion.getIdentifier().toLowerCase(Locale.ROOT);
    }

    /** Every %identifier_params% an expansion answers (non-null) is replaced; the rest stays. */
    String apply(OfflinePlayer player, String text) {
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            PlaceholderExpansion expansion = expansions.get(matcher.group(1).toLowerCase(Locale.ROOT));
            String value = null;
            try {
                if (expansion != null) value = expansion.onRequest(player, matcher.group(2));
            } catch (RuntimeException failure) {
                getLogger().log(Level.SEVERE, "Expansion " + matcher.group(1) + " failed on " + matcher.group(), failure);
            }
            matcher.appendReplacement(out, Matcher.quoteReplacement(value != null ? value : matcher.group()));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    @Override
    public void onDisable() {
        expansions.clear();
    }
}
