/*
 * Compares a transaction against the alert threshold of its currency, and reports it if it reaches
 * that threshold. A qualifying transaction is reported to the console, to online players holding
 * the configured permission, and optionally to Discord. The threshold is configured in major units
 * and converted to minor units of the transaction's currency before comparing. In-game messages
 * are sent from a global scheduler task, with each player's message scheduled on that player.
 */
package dev.zenvitro.economy;

import dev.zenvitro.ZenviTro;
import dev.zenvitro.hook.DyDiscordHook;
import dev.zenvitro.lang.Language;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Pings staff when large balance movements happen. Alerting only reports;
 * it never blocks the movement itself.
 */
public final class AlertService {

    /** Transaction kinds that are checked against the alert threshold. */
    static final Set<TransactionKind> WATCHED = Set.of(
            TransactionKind.PAY, TransactionKind.VAULT,
            TransactionKind.AH_SALE, TransactionKind.ESTATE_SALE, TransactionKind.ESTATE_RENT);

    private final ZenviTro plugin;
    private final DyDiscordHook discord;

    public AlertService(ZenviTro plugin, DyDiscordHook discord) {
        this.plugin = plugin;
        this.discord = discord;
    }

    public void check(Transaction transaction) {
        // Kinds outside WATCHED, such as TOPUP or BONUS, never alert.
        if (!WATCHED.contains(transaction.kind()) || !plugin.getConfig().getBoolean("security.alert.enabled", true)) {
            return;
        }
        Currency currency = plugin.currencies().get(transaction.currency());
        if (currency == null) {
            return;
        }
        // The default 100000 major units is 10000000 minor units for a two-decimal currency.
        long threshold = currency.toMinor(plugin.getConfig().getDouble("security.alert.transfer-above", 100_000));
        // A threshold of zero or less disables alerts.
        if (threshold <= 0 || transaction.amount() < threshold) {
            return;
        }

        // name() never returns null, so the from and to values always fill the placeholder map.
        Map<String, String> values = Map.of(
                "{from}", name(transaction.from()),
                "{to}", name(transaction.to()),
                "{amount}", CurrencyFormat.format(currency, transaction.amount()),
                "{kind}", transaction.kind().name(),
                "{id}", transaction.id());
        String permission = plugin.getConfig().getString("security.alert.notify-permission", "zenvitro.admin.alerts");
        plugin.scheduler().runGlobal(() -> {
            plugin.messages().send(Bukkit.getConsoleSender(), "alerts.transfer", values);
            for (Player online : Bukkit.getOnlinePlayers()) {
                if (online.hasPermission(permission)) {
                    // Each player's send is scheduled on that player rather than run inside the
                    // global task.
                    plugin.scheduler().run(online, () -> plugin.messages().send(online, "alerts.transfer", values));
                }
            }
        });

        if (plugin.getConfig().getBoolean("security.alert.discord", true)) {
            // The Discord text is always rendered in English, whatever language staff use in game.
            discord.staffAlert(plugin.messages().plain(Language.EN, "alerts.transfer", values));
        }
    }

    /**
     * Tries the cached account name first, then Bukkit's offline name. As a last resort it uses
     * the first eight characters of the UUID.
     */
    private String name(UUID id) {
        if (id == null) {
            return "-";
        }
        Account cached = plugin.economy().cached(id);
        if (cached != null && cached.name() != null) {
            return cached.name();
        }
        String name = Bukkit.getOfflinePlayer(id).getName();
        return name == null ? id.toString().substring(0, 8) : name;
    }
}
