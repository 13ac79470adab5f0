/*
 * Handles the balance command: after a permission check it turns up to two arguments into an
 * optional player name and an optional currency. The player lookup and the balance reads then run
 * on the plugin's IO executor. With one currency it replies with a single balance message;
 * otherwise it sends a header plus one line per configured currency together. Viewing another
 * player needs a separate permission, and a runtime failure during the reads becomes a
 * storage-error reply. Tab completion offers currency ids, plus online names for senders who may
 * view others.
 */
package dev.zenvitro.command;

import dev.zenvitro.ZenviTro;
import dev.zenvitro.economy.Currency;
import dev.zenvitro.economy.CurrencyFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * `/bal` — overview of all currencies for a player, or a single currency.
 */
public final class BalanceCommand implements CommandExecutor, TabCompleter {

    private final ZenviTro plugin;

    public BalanceCommand(ZenviTro plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("zenvitro.balance")) {
            plugin.messages().send(sender, "general.no-permission");
            return true;
        }

        // Forms: no args | currency | player | player currency
        String playerName = null;
        // Null here means every configured currency is shown.
        Currency currency = null;

        if (args.length >= 1) {
            Currency asCurrency = plugin.currencies().get(args[0]);

            // A lone argument that names a currency and no online player
            // selects that currency; anything else is taken as a player name.
            if (args.length == 1 && asCurrency != null && Commands.online(args[0]) == null) {
                currency = asCurrency;
            } else {
                playerName = args[0];
            }
        }

        if (args.length >= 2) {
            // The second argument must name a currency; an unknown id stops here and lists the
            // valid ids.
            currency = plugin.currencies().get(args[1]);

            if (currency == null) {
                plugin.messages().send(sender, "general.unknown-currency", Commands.values(
                        "{currency}", args[1],
                        "{currencies}", String.join(", ", plugin.currencies().ids())));
                return true;
            }
        }

        // Without a player name the target is the sender, which only works for a player, so the
        // console must name someone.
        if (playerName == null && !(sender instanceof Player)) {
            plugin.messages().send(sender, "balance.usage");
            return true;
        }

        // Naming yourself, compared case-insensitively, is allowed without the others permission.
        if (playerName != null && !sender.hasPermission("zenvitro.balance.others") && !(sender instanceof Player self
                && self.getName().equalsIgnoreCase(playerName))) {
            plugin.messages().send(sender, "general.no-permission");
            return true;
        }

        // Copied into final locals because the lambda cannot capture currency and playerName,
        // which are reassigned above.
        final Currency only = currency;
        final String name = playerName;

        plugin.io().execute(() -> {
            // The self target is built straight from the sender; a named player is resolved inside
            // the IO task, and null means not found.
            Commands.Target target = name == null
                    ? new Commands.Target(((Player) sender).getUniqueId(), sender.getName())
                    : Commands.resolve(plugin, name);

            if (target == null) {
                Commands.reply(plugin, sender, "general.player-not-found", Commands.values("{player}", name));
                return;
            }

            // Compared by UUID, so naming yourself also gets the self message.
            boolean isSelf = sender instanceof Player player && player.getUniqueId().equals(target.id());
            List<Currency> shown = only != null ? List.of(only) : plugin.currencies().all();

            try {
                // One currency results either from choosing it or from only one currency being
                // configured.
                if (shown.size() == 1) {
                    Currency c = shown.get(0);
                    long balance = plugin.economy().balance(target.id(), c);
                    Map<String, String> values = Commands.money(c, balance);
                    values.put("{balance}", CurrencyFormat.format(c, balance));
                    values.put("{currency}", c.plural());
                    values.put("{player}", target.display());

                    Commands.reply(plugin, sender, isSelf ? "balance.self" : "balance.other", values);
                    return;
                }

                // Overview over all currencies: one balance read per currency,
                // all on the IO executor.
                List<String> lines = new ArrayList<>();
                lines.add(plugin.messages().get(sender, isSelf ? "balance.header-self" : "balance.header-other",
                        Commands.values("{player}", target.display())));

                for (Currency c : shown) {
                    long balance = plugin.economy().balance(target.id(), c);
                    lines.add(plugin.messages().get(sender, "balance.line", Commands.values(
                            "{currency}", c.plural(),
                            "{balance}", CurrencyFormat.format(c, balance))));
                }

                Commands.replyLines(plugin, sender, lines);
            } catch (RuntimeException failure) {
                plugin.getLogger().warning("Balance lookup failed: " + failure.getMessage());
                Commands.reply(plugin, sender, "general.storage-error");
            }
        });

        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            // Copied so that the online names can be appended without touching the registry's
            // list.
            List<String> options = new ArrayList<>(plugin.currencies().ids());

            if (sender.hasPermission("zenvitro.balance.others")) {
                return Commands.complete(args[0], concat(options, Commands.onlineNames("")));
            }

            return Commands.complete(args[0], options);
        }

        // The second argument is only a currency when the first names a player, so this completion
        // is limited to senders who may view others.
        if (args.length == 2 && sender.hasPermission("zenvitro.balance.others")) {
            return Commands.complete(args[1], plugin.currencies().ids());
        }

        return List.of();
    }

    private static List<String> concat(List<String> a, List<String> b) {
        List<String> all = new ArrayList<>(a);
        all.addAll(b);
        return all;
    }

}
