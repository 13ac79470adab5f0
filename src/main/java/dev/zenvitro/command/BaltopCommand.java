/*
 * Handles baltop: it parses an optional currency and page, defaulting to the primary currency and
 * page 1. On the IO executor it reads the baltop module's current list for that currency and
 * replies with one page of ranked lines, using a configured page size floored at 1. Players also
 * see their own balance when the economy has it cached, and a next-page hint follows when more
 * pages exist. Tab completion offers currency ids for the first argument.
 */
package dev.zenvitro.command;

import dev.zenvitro.ZenviTro;
import dev.zenvitro.economy.Currency;
import dev.zenvitro.economy.CurrencyFormat;
import dev.zenvitro.storage.SqliteStore;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * `/baltop` — the richest players of a currency, served from the baltop
 * module's current top list.
 */
public final class BaltopCommand implements CommandExecutor, TabCompleter {

    private final ZenviTro plugin;

    public BaltopCommand(ZenviTro plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("zenvitro.baltop")) {
            plugin.messages().send(sender, "general.no-permission");
            return true;
        }

        // Forms: no args | page | currency | currency page
        Currency currency = plugin.currencies().primary();
        int index = 0;

        // A known currency id takes the first argument and shifts the page to the second;
        // otherwise the first argument must pass Commands.page, and a negative result with the -1
        // fallback is reported as an unknown currency.
        if (args.length > 0 && plugin.currencies().get(args[0]) != null) {
            currency = plugin.currencies().get(args[0]);
            index = 1;
        } else if (args.length > 0 && Commands.page(args[0], -1) < 0) {
            plugin.messages().send(sender, "general.unknown-currency", Commands.values(
                    "{currency}", args[0],
                    "{currencies}", String.join(", ", plugin.currencies().ids())));
            return true;
        }

        // The page comes from the argument after the currency, or defaults to 1 when absent.
        int page = args.length > index ? Commands.page(args[index], 1) : 1;
        final int size = Math.max(1, plugin.getConfig().getInt("baltop.page-size", 10));
        final Currency shown = currency;

        plugin.io().execute(() -> {
            List<SqliteStore.TopEntry> entries = plugin.baltop().current(shown.id());
            // Ceiling division: 25 entries with page size 10 give (25+9)/10 = 3 pages.
            int pages = Math.max(1, (entries.size() + size - 1) / size);

            if (entries.isEmpty()) {
                Commands.reply(plugin, sender, "baltop.empty", Commands.values("{currency}", shown.plural()));
                return;
            }

            if (page > pages) {
                Commands.reply(plugin, sender, "general.invalid-page", Commands.values("{pages}", String.valueOf(pages)));
                return;
            }

            List<String> lines = new ArrayList<>();
            lines.add(plugin.messages().get(sender, "baltop.header", Commands.values(
                    "{currency}", shown.plural(),
                    "{page}", String.valueOf(page),
                    "{pages}", String.valueOf(pages))));

            // Example: page 2 with size 10 and 25 entries covers indexes 10 to 19, ranks 11 to 20;
            // page 3 covers 20 to 24.
            for (int i = (page - 1) * size; i < Math.min(entries.size(), page * size); i++) {
                SqliteStore.TopEntry entry = entries.get(i);
                // An entry without a stored name shows the first 8 characters of its UUID.
                String name = entry.name() == null ? entry.id().toString().substring(0, 8) : entry.name();

                lines.add(plugin.messages().get(sender, "baltop.line", Commands.values(
                        "{rank}", String.valueOf(i + 1),
                        "{player}", name,
                        "{balance}", CurrencyFormat.format(shown, entry.balance()))));
            }

            // Own balance, shown only when it is cached.
            if (sender instanceof Player player) {
                // A negative value is taken as no cached balance and leaves the line out.
                long own = plugin.economy().cachedBalance(player.getUniqueId(), shown);

                if (own >= 0) {
                    lines.add(plugin.messages().get(sender, "baltop.own",
                            Commands.values("{balance}", CurrencyFormat.format(shown, own))));
                }
            }

            if (page < pages) {
                // The hint always uses the currency-and-page form, so it works even when the user
                // gave only a page.
                lines.add(plugin.messages().get(sender, "baltop.next",
                        Commands.values("{command}", "/" + label + " " + shown.id() + " " + (page + 1))));
            }

            Commands.replyLines(plugin, sender, lines);
        });

        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only the first argument is completed, and only with currency ids.
        return args.length == 1 ? Commands.complete(args[0], plugin.currencies().ids()) : List.of();
    }

}
