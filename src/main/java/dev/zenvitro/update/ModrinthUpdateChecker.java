package dev.zenvitro.update;

import dev.zenvitro.ZenviTro;
import dev.zenvitro.lang.MessageService;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Asks Modrinth, off the main thread, for the newest version of ZenviTro and tells the log and
 * online admins when it is newer than the running one. A failed check is only logged at fine
 * level: a server without internet must not be warned on every start.
 */
public final class ModrinthUpdateChecker {

    private static final String PROJECT = "zenvitro";
    // Modrinth lists versions newest first, so the first version_number is the newest.
    private static final Pattern VERSION = Pattern.compile("\"version_number\"\\s*:\\s*\"([^\"]+)\"");

    private final ZenviTro plugin;
    private final MessageService messages;
    /** Raised by each start and cancel, so an answer to an older check is dropped. */
    private volatile int generation;

    public ModrinthUpdateChecker(ZenviTro plugin, MessageService messages) {
        this.plugin = plugin;
        this.messages = messages;
    }

    public void start() {
        // Raised before the setting is read, so turning the check off also drops an answer that is
        // still on its way.
        int current = ++generation;
        if (!plugin.getConfig().getBoolean("update.check", true)) return;
        String api = plugin.getConfig().getString("update.api-url", "https://api.modrinth.com/v2");
        // current travels with the task, so check can see whether a later start or cancel came in
        // meanwhile.
        plugin.scheduler().runAsync(() -> check(current, api));
    }

    public void cancel() {
        generation++;
    }

    /** Re-reads the setting and checks again when it is on. */
    public void reload() {
        start();
    }

    private void check(int current, String api) {
        String running = plugin.getDescription().getVersion();
        String latest;
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(api + "/project/" + PROJECT + "/version"))
                    .timeout(Duration.ofSeconds(10))
                    .header("User-Agent", "ZenviTro/" + running)
                    .build();
            // A fresh client for each check. Both the connect and the request time out after 10 s,
            // so an unreachable host cannot hold the async thread for long.
            HttpResponse<String> response = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()
                    .send(request, HttpResponse.BodyHandlers.ofString());
            Matcher matcher = VERSION.matcher(response.body());
            // A non-200 answer or a body without version_number ends the check silently, without
            // even the fine log.
            if (response.statusCode() != 200 || !matcher.find()) return;
            latest = matcher.group(1);
        } catch (Exception failure) {
            plugin.getLogger().fine("Update check failed: " + failure);
            return;
        }
        // Checked only after the request returns, because a start or cancel may have happened
        // while it ran.
        if (current != generation || !newer(latest, running)) return;
        plugin.getLogger().info("A newer version of ZenviTro is available: " + latest + " (running " + running + ").");
        Map<String, String> values = Map.of("{current}", running, "{latest}", latest);
        // Online players are read on the global scheduler. Each message then goes through the
        // scheduler for that player.
        plugin.scheduler().runGlobal(() -> {
            for (Player online : Bukkit.getOnlinePlayers()) {
                if (online.hasPermission("zenvitro.admin"))
                    plugin.scheduler().run(online, () -> messages.send(online, "update.available", values));
            }
        });
    }

    /** Compares dotted versions number by number; a part that is not a number counts as 0. */
    static boolean newer(String candidate, String running) {
        // A leading v or V is dropped, and parts are split on dots and hyphens: "v1.2.0-beta"
        // gives 1, 2, 0, and beta, which counts as 0.
        String[] a = candidate.replaceFirst("^[vV]", "").split("[.-]");
        String[] b = running.replaceFirst("^[vV]", "").split("[.-]");
        // Missing parts count as 0, so 1.2 and 1.2.0 are equal. Parts compare as numbers: 1.10.0
        // is newer than 1.9.5 because 10 > 9.
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? number(a[i]) : 0;
            int y = i < b.length ? number(b[i]) : 0;
            if (x != y) return x > y;
        }
        // Equal versions are not newer.
        return false;
    }

    private static int number(String part) {
        // Empty parts and numbers above Integer.MAX_VALUE also fail to parse, so they count as 0.
        try { return Integer.parseInt(part); }
        catch (NumberFormatException notNumber) { return 0; }
    }
}
