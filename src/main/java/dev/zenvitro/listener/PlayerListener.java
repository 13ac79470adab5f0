package dev.zenvitro.listener;

import dev.zenvitro.ZenviTro;
import dev.zenvitro.storage.SqliteStore;

import java.util.List;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Loads the account while the login is still a background step, and keeps the
 * player's stored data up to date on join and quit.
 */
public final class PlayerListener implements Listener {

    private final ZenviTro plugin;

    public PlayerListener(ZenviTro plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPreLogin(AsyncPlayerPreLoginEvent e) {
        // Logins already refused by another listener are skipped, so no account is created for a
        // player who never joins.
        if (e.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) return;
        preload(e.getUniqueId(), e.getName());
    }

    /**
     * Creates the account and caches the saved language. The database read runs on
     * the IO thread; failures are logged, not thrown.
     */
    public void preload(UUID id, String name) {
        try {
            plugin.economy().ensure(id, name);
            // preload runs on the pre-login thread or on ZenviTro-IO. call() runs the read inline
            // when already on ZenviTro-IO, so the join path does not wait on itself.
            SqliteStore.PlayerRow row = plugin.io().call(() -> plugin.store().player(id));
            plugin.messages().cachePlayerLanguage(id, row == null ? null : row.language());
        } catch (Exception e) {
            plugin.getLogger().warning("Could not preload the account of " + name + ": " + e.getMessage());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent e) {
        Player player = e.getPlayer();
        UUID id = player.getUniqueId();
        String name = player.getName();

        String perm = plugin.getConfig().getString("baltop.exclude-permission", "zenvitro.baltop.hidden");
        // A missing or empty permission setting hides nobody from baltop.
        plugin.baltop().hidden(id, perm != null && !perm.isEmpty() && player.hasPermission(perm));

        plugin.io().execute(() -> {
            try {
                // If the pre-login step did not load the account, it is loaded here, still off the
                // main thread.
                if (!plugin.economy().loaded(id)) {
                    preload(id, name);
                } else {
                    plugin.economy().ensure(id, name);
                }
                plugin.store().upsertPlayer(id, name, System.currentTimeMillis());
                List<SqliteStore.Notice> notices = plugin.store().takeNotices(id);
                if (notices.isEmpty()) return;
                // The 40 tick delay is two seconds at 20 ticks per second. A player who has left by
                // then gets the notices stored again for the next join.
                plugin.scheduler().runGlobalLater(() -> plugin.scheduler().run(player, () -> {
                    for (SqliteStore.Notice notice : notices) {
                        plugin.messages().send(player, notice.key(), notice.values());
                    }
                }, () -> plugin.io().execute(() -> {
                    try {
                        for (SqliteStore.Notice notice : notices) {
                            plugin.store().addNotice(id, notice.key(), notice.values());
                        }
                    } catch (Exception ex) {
                        plugin.getLogger().warning("Could not keep the notices of " + name + ": " + ex.getMessage());
                    }
                })), 40L);
            } catch (Exception ex) {
                plugin.getLogger().warning("Could not update player data for " + name + ": " + ex.getMessage());
            }
        });
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent e) {
        UUID id = e.getPlayer().getUniqueId();
        String name = e.getPlayer().getName();
        // Per-player caches are dropped at once, while the last-seen write goes to ZenviTro-IO.
        plugin.rateLimiter().forget(id);
        plugin.messages().forget(id);
        plugin.io().execute(() -> {
            try {
                plugin.store().upsertPlayer(id, name, System.currentTimeMillis());
            } catch (Exception ex) {
                plugin.getLogger().warning("Could not save last-seen time for " + name + ": " + ex.getMessage());
            }
        });
    }
}
