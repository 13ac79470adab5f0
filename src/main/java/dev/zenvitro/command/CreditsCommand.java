/*
 * Handles the credits command for players: with no argument it shows the credits balance, "send"
 * transfers credits to another player, and "exchange" converts credits into the primary currency.
 * The checks run in order: the credits currency must exist, the sender must be a player, and the
 * sender needs the base permission. Permissions, amount parsing, limits and the rate limit are
 * checked on the calling thread. Balance reads, target lookup and transactions run as io executor
 * tasks, and their replies go through Commands.reply. Tab completion offers only the subcommands
 * the sender is allowed to use, in the sender's language, plus online names for the send target.
 */
package dev.zenvitro.command;

import dev.zenvitro.ZenviTro;
import dev.zenvitro.economy.Currency;
import dev.zenvitro.economy.CurrencyFormat;
import dev.zenvitro.economy.TransactionResult;
import dev.zenvitro.util.CommandWords;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Credits command - a player shows, sends and exchanges credits.
 */
public final class CreditsCommand implements CommandExecutor, TabCompleter {

    private final ZenviTro plugin;

    public CreditsCommand(ZenviTro plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // A null credits currency means the feature is off; this is checked before the player
        // check, so the console also gets the disabled message.
        Currency credits = plugin.credits().credits();
        if (credits == null) {
            plugin.messages().send(sender, "credits.disabled");
            return true;
        }
        if (!(sender instanceof Player player)) {
            plugin.messages().send(sender, "general.player-only");
            return true;
        }
        if (!sender.hasPermission("zenvitro.credits")) {
            plugin.messages().send(sender, "general.no-permission");
            return true;
        }

        // The first argument is passed through CommandWords.canonical, and the switch matches the
        // English words it returns; any other word gets the usage message.
        String sub = args.length == 0 ? "" : CommandWords.canonical(args[0]);
        switch (sub) {
            case "" -> show(player, credits);
            case "send" -> send(player, credits, args);
            case "exchange" -> exchange(player, credits, args);
            // The help lines are sent straight away rather than through Commands.replyLines.
            case "help" -> plugin.messages().getList(sender, "help.credits").forEach(sender::sendMessage);
            default -> plugin.messages().send(sender, "credits.usage");
        }
        return true;
    }

    private void show(Player player, Currency credits) {
        // The balance read runs on the io executor, and the reply is handed back to the player's
        // scheduler.
        plugin.io().execute(() -> {
            long balance = plugin.economy().balance(player.getUniqueId(), credits);
            Commands.reply(plugin, player, "credits.balance", Commands.values(
                    "{balance}", CurrencyFormat.format(credits, balance)));
        });
    }

    private void send(Player player, Currency credits, String[] args) {
        if (!player.hasPermission("zenvitro.credits.send")) {
            plugin.messages().send(player, "general.no-permission");
            return;
        }
        // The expected form is send, then target, then amount, so args[1] is the target and
        // args[2] the amount; extra arguments are ignored.
        if (args.length < 3) {
            plugin.messages().send(player, "credits.send-usage");
            return;
        }
        // Transferability is checked before the amount is parsed, so a non-transferable currency
        // is reported even when the amount is invalid.
        if (!credits.transferable()) {
            plugin.messages().send(player, "economy.not-transferable", Map.of("{currency}", credits.plural()));
            return;
        }
        OptionalLong parsed = CurrencyFormat.parse(credits, args[2]);
        // The amount is parsed into minor units; unparseable input gives an empty result, and zero
        // or negative amounts are rejected too.
        if (parsed.isEmpty() || parsed.getAsLong() <= 0) {
            plugin.messages().send(player, "general.invalid-amount", Map.of("{amount}", args[2]));
            return;
        }
        // Sends share the "pay" rate-limit key at the configured per-minute count (10 by default).
        // The slot is taken before the target is looked up, so a send to an unknown player still
        // uses one.
        if (!player.hasPermission("zenvitro.bypass.ratelimit") && !plugin.rateLimiter().tryAcquire(
                player.getUniqueId(), "pay",
                plugin.getConfig().getInt("security.rate-limit.pay-per-minute", 10))) {
            plugin.messages().send(player, "general.rate-limited");
            return;
        }

        String targetArg = args[1];
        plugin.io().execute(() -> {
            // Resolution may query storage, which is why it runs inside the io task.
            Commands.Target target = Commands.resolve(plugin, targetArg);
            if (target == null) {
                Commands.reply(plugin, player, "general.player-not-found", Commands.values("{player}", targetArg));
                return;
            }
            // The self check compares UUIDs, so a differently cased name or the sender's own UUID
            // string is also refused.
            if (target.id().equals(player.getUniqueId())) {
                Commands.reply(plugin, player, "pay.self");
                return;
            }
            TransactionResult result = plugin.credits().send(player.getUniqueId(), target.id(), parsed.getAsLong());
            // money() returns a mutable map, which lets the target name be added as {player}.
            Map<String, String> values = Commands.money(credits, parsed.getAsLong());
            values.put("{player}", target.display());
            if (!result.success()) {
                Commands.failure(plugin, player, result, credits, values);
                return;
            }
            Commands.reply(plugin, player, "credits.sent", values);
            // Only an online receiver is told; offline targets still get the credits but no
            // message.
            Player receiver = Bukkit.getPlayer(target.id());
            if (receiver != null) {
                // The receiver gets a separate map because {player} must be the sender's name
                // there.
                Map<String, String> receivedValues = Commands.money(credits, parsed.getAsLong());
                receivedValues.put("{player}", player.getName());
                Commands.reply(plugin, receiver, "credits.received", receivedValues);
            }
        });
    }

    private void exchange(Player player, Currency credits, String[] args) {
        if (!player.hasPermission("zenvitro.credits.exchange")) {
            plugin.messages().send(player, "general.no-permission");
            return;
        }
        Currency money = plugin.currencies().primary();
        // Exchange is refused when the config flag is false (it defaults to true), when there is
        // no primary currency, or when the primary currency is the credits currency itself.
        if (!plugin.getConfig().getBoolean("credits.exchange.enabled", true) || money == null
                || money.id().equals(credits.id())) {
            plugin.messages().send(player, "credits.exchange-disabled");
            return;
        }

        // The rate shown in the usage message is one whole credit in minor units and the money
        // that exchangeValue gives for it.
        String creditOne = CurrencyFormat.format(credits, credits.toMinor(BigDecimal.ONE));
        String moneyOne = CurrencyFormat.format(money, plugin.credits().exchangeValue(credits.toMinor(BigDecimal.ONE)));
        if (args.length < 2) {
            plugin.messages().send(player, "credits.exchange-usage", Commands.values(
                    "{credit}", creditOne, "{money}", moneyOne));
            return;
        }
        OptionalLong parsed = CurrencyFormat.parse(credits, args[1]);
        if (parsed.isEmpty() || parsed.getAsLong() <= 0) {
            plugin.messages().send(player, "general.invalid-amount", Map.of("{amount}", args[1]));
            return;
        }
        // The minimum is in minor units, the same unit as the parsed amount.
        if (parsed.getAsLong() < plugin.credits().minimumExchange()) {
            plugin.messages().send(player, "credits.exchange-min",
                    Map.of("{min}", CurrencyFormat.format(credits, plugin.credits().minimumExchange())));
            return;
        }
        plugin.io().execute(() -> {
            TransactionResult result = plugin.credits().exchange(player.getUniqueId(), parsed.getAsLong());
            if (!result.success()) {
                // A MAX_BALANCE failure is reported against the money currency, with the converted
                // money value as the amount; every other failure uses the credits currency and the
                // credit amount.
                Currency failed = result.status() == TransactionResult.Status.MAX_BALANCE ? money : credits;
                Commands.failure(plugin, player, result, failed, Commands.money(failed,
                        failed == money ? plugin.credits().exchangeValue(parsed.getAsLong()) : parsed.getAsLong()));
                return;
            }
            // On success the result's balance is formatted as money, so it is the player's balance
            // in the primary currency.
            Commands.reply(plugin, player, "credits.exchanged", Commands.values(
                    "{credits}", CurrencyFormat.format(credits, parsed.getAsLong()),
                    "{money}", CurrencyFormat.format(money, plugin.credits().exchangeValue(parsed.getAsLong())),
                    "{balance}", CurrencyFormat.format(money, result.balance())));
        });
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // The sender's language decides whether suggested subcommand words appear in Turkish or
        // English.
        boolean turkish = Commands.turkish(plugin, sender);
        if (args.length == 1) {
            List<String> subs = new ArrayList<>();
            if (sender.hasPermission("zenvitro.credits.send")) subs.add(CommandWords.display("send", turkish));
            if (sender.hasPermission("zenvitro.credits.exchange")) {
                subs.add(CommandWords.display("exchange", turkish));
            }
            return Commands.complete(args[0], subs);
        }
        // CommandWords.is lets a localized "send" also trigger name completion; every other
        // argument position gets no suggestions.
        if (args.length == 2 && CommandWords.is(args[0], "send")) return Commands.onlineNames(args[1]);
        return List.of();
    }
}
