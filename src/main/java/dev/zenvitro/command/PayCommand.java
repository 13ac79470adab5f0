/*
 * Handles a player paying another player. Cheap checks run first on the calling thread: feature
 * flag, player-only sender, permission, argument count, currency, amount, transferability, minimum
 * amount, the large-payment confirmation and the rate limit. Only then do target lookup and the
 * transfer run as a task on plugin.io(), with replies sent through Commands.reply. Tab completion
 * offers online names for the first argument and transferable currency ids for the third.
 */
package dev.zenvitro.command;

import dev.zenvitro.ZenviTro;
import dev.zenvitro.economy.Currency;
import dev.zenvitro.economy.CurrencyFormat;
import dev.zenvitro.economy.TransactionKind;
import dev.zenvitro.economy.TransactionResult;
import dev.zenvitro.util.CommandWords;

import java.util.List;
import java.util.Map;
import java.util.OptionalLong;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/** Player-to-player transfer. */
public final class PayCommand implements CommandExecutor, TabCompleter {

    private final ZenviTro plugin;

    public PayCommand(ZenviTro plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!plugin.getConfig().getBoolean("pay.enabled", true)) {
            plugin.messages().send(sender, "general.feature-disabled");
            return true;
        }
        if (!(sender instanceof Player player)) {
            plugin.messages().send(sender, "general.player-only");
            return true;
        }
        if (!sender.hasPermission("zenvitro.pay")) {
            plugin.messages().send(sender, "general.no-permission");
            return true;
        }
        if (args.length < 2) {
            plugin.messages().send(sender, "pay.usage");
            return true;
        }

        // The confirm word is read from the last argument, so it may follow either the amount or
        // the currency id.
        boolean confirmed = CommandWords.is(args[args.length - 1], "confirm");
        // Number of arguments without the confirm word. For example, [Name, 10, coins, confirm]
        // gives core 3, so the currency is read from args[2]. [Name, 10, confirm] gives core 2, so
        // the primary currency is used.
        int core = args.length - (confirmed ? 1 : 0);
        Currency currency = core >= 3 ? plugin.currencies().get(args[2]) : plugin.currencies().primary();
        if (currency == null) {
            plugin.messages().send(sender, "general.unknown-currency",
                    Commands.values("{currency}", args[2], "{currencies}",
                            String.join(", ", plugin.currencies().ids())));
            return true;
        }
        // Parsing depends on the currency's locale and decimals, so the currency has to be
        // resolved before this line.
        OptionalLong parsed = CurrencyFormat.parse(currency, args[1]);
        // CurrencyFormat.parse already rejects negative input but lets zero through, so the
        // positive check is done here.
        if (parsed.isEmpty() || parsed.getAsLong() <= 0) {
            plugin.messages().send(sender, "general.invalid-amount", Map.of("{amount}", args[1]));
            return true;
        }
        long amount = parsed.getAsLong();

        if (!currency.transferable()) {
            plugin.messages().send(sender, "economy.not-transferable", Map.of("{currency}", currency.plural()));
            return true;
        }
        // The configured minimum is a major amount. The default 0.01 becomes 1 minor unit for a
        // two-decimal currency.
        long min = currency.toMinor(plugin.getConfig().getDouble("pay.min-amount", 0.01));
        if (amount < min) {
            plugin.messages().send(sender, "pay.below-min", Map.of("{min}", CurrencyFormat.format(currency, min)));
            return true;
        }

        // Large payments need an explicit second invocation. The command to
        // repeat is built with the confirm word in the sender's language.
        double confirmAt = plugin.getConfig().getDouble("pay.confirm-above", 0D);
        // A threshold of zero or less turns confirmation off. For example, confirm-above 1000 on a
        // two-decimal currency is 100000 minor units, so paying 1500 without the confirm word only
        // sends the prompt.
        if (confirmAt > 0 && !confirmed && amount >= currency.toMinor(confirmAt)) {
            boolean turkish = Commands.turkish(plugin, sender);
            // The rebuilt command always spells out the currency id, so the repeated command has
            // the currency at args[2] and the confirm word last.
            String again = "/" + label + " " + args[0] + " " + args[1] + " "
                    + currency.id() + " " + CommandWords.display("confirm", turkish);
            Map<String, String> values = Commands.money(currency, amount);
            values.put("{player}", args[0]);
            values.put("{command}", again);
            plugin.messages().send(sender, "pay.confirm", values);
            return true;
        }

        // The limiter is reached only after all validation and the confirmation prompt, so
        // rejected attempts and prompts never reach it.
        if (!sender.hasPermission("zenvitro.bypass.ratelimit")
                && !plugin.rateLimiter().tryAcquire(player.getUniqueId(), "pay",
                    plugin.getConfig().getInt("security.rate-limit.pay-per-minute", 10))) {
            plugin.messages().send(sender, "general.rate-limited");
            return true;
        }

        String targetName = args[0];
        // Resolving the target and moving money run on plugin.io(). The method itself returns
        // before the outcome is known.
        plugin.io().execute(() -> {
            var target = Commands.resolve(plugin, targetName);
            if (target == null) {
                Commands.reply(plugin, sender, "general.player-not-found", Commands.values("{player}", targetName));
                return;
            }
            // Self-payment can only be detected after the name has been resolved to an id.
            if (target.id().equals(player.getUniqueId())) {
                Commands.reply(plugin, sender, "pay.self");
                return;
            }
            TransactionResult result = plugin.economy().transfer(player.getUniqueId(), target.id(),
                    currency, amount, TransactionKind.PAY, null);
            Map<String, String> values = Commands.money(currency, amount);
            values.put("{player}", target.display());
            if (!result.success()) {
                Commands.failure(plugin, sender, result, currency, values);
                return;
            }
            // The reported balance is taken from the transfer result, not read again.
            values.put("{balance}", CurrencyFormat.format(currency, result.balance()));
            Commands.reply(plugin, sender, "pay.sent", values);
            // The receiver is told only when Bukkit finds them online.
            Player receiver = Bukkit.getPlayer(target.id());
            if (receiver != null) {
                Map<String, String> received = Commands.money(currency, amount);
                received.put("{player}", player.getName());
                Commands.reply(plugin, receiver, "pay.received", received);
            }
        });
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            return Commands.onlineNames(args[0]);
        }
        // Only transferable currencies are offered, because the command rejects the others.
        if (args.length == 3) {
            return Commands.complete(args[2], plugin.currencies().all().stream()
                    .filter(Currency::transferable).map(Currency::id).toList());
        }
        return List.of();
    }
}
