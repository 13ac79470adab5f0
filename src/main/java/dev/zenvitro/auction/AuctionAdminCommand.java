/*
 * Handles the admin auction subcommand: "remove <id>" deletes one listing through the auction
 * service, and "purge <player>" resolves a player and purges all of their listings. Both report
 * results through callbacks that turn service outcomes into messages. Tab completion offers the
 * two localized words, then online names for purge or up to 30 matching active listing ids for
 * remove.
 */
package dev.zenvitro.auction;

import dev.zenvitro.ZenviTro;
import dev.zenvitro.command.AdminSubcommand;
import dev.zenvitro.command.Commands;
import dev.zenvitro.util.CommandWords;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.CommandSender;

/** Yönetici alt komutu: {@code <remove|purge>}. */
final class AuctionAdminCommand implements AdminSubcommand {

    private final ZenviTro plugin;
    private final AuctionModule module;

    AuctionAdminCommand(final ZenviTro plugin, final AuctionModule module) {
        this.plugin = plugin;
        this.module = module;
    }

    @Override
    public void execute(final CommandSender sender, final String[] args) {
        // With no arguments sub becomes an empty string, which matches neither word, so the usage
        // message is sent instead of indexing args[0].
        String sub = args.length == 0 ? "" : CommandWords.canonical(args[0]);
        // Both subcommands need a second argument, so a bare "remove" or "purge" also gets the
        // usage message.
        if (args.length < 2 || (!sub.equals("remove") && !sub.equals("purge"))) {
            plugin.messages().send(sender, "auction.admin-usage");
            return;
        }
        if (sub.equals("remove")) {
            String id = args[1];
            // The reply is built inside the callback, using the removed listing's id, label and
            // seller name from the outcome rather than the raw typed id.
            module.service().remove(id, outcome -> {
                if (outcome.ok()) {
                    Commands.reply(plugin, sender, "auction.removed", Commands.values(
                            "{id}", outcome.listing().id(),
                            "{item}", AuctionService.label(outcome.listing()),
                            "{player}", outcome.listing().sellerName()));
                } else {
                    // On failure only the typed id is supplied, because the outcome may carry no
                    // listing.
                    module.failure(sender, outcome, Commands.values("{id}", id));
                }
            });
        } else {
            // Player lookup runs as a task on plugin.io(), so this branch returns before the
            // reply; a null target ends the task after the not-found message.
            plugin.io().execute(() -> {
                Commands.Target target = Commands.resolve(plugin, args[1]);
                if (target == null) {
                    Commands.reply(plugin, sender, "general.player-not-found", Commands.values("{player}", args[1]));
                    return;
                }
                // The purge reply key depends on outcome.ok(), and the count is always included,
                // so a purge that removed nothing uses "auction.purge-none".
                module.service().purge(target.id(), outcome -> Commands.reply(plugin, sender,
                        outcome.ok() ? "auction.purged" : "auction.purge-none",
                        Commands.values("{count}", String.valueOf(outcome.count()), "{player}", target.display())));
            });
        }
    }

    @Override
    public List<String> complete(final CommandSender sender, final String[] args) {
        // The language choice is made once, so the suggested words match the sender's language.
        boolean turkish = Commands.turkish(plugin, sender);
        if (args.length == 1) {
            return Commands.complete(args[0], CommandWords.choices(turkish, "remove", "purge"));
        }
        if (args.length == 2) {
            String sub = CommandWords.canonical(args[0]);
            if (sub.equals("purge")) {
                return Commands.onlineNames(args[1]);
            }
            // Ids come from every active listing and are filtered by the typed prefix; more than
            // 30 matches are cut to the first 30 to keep the list short.
            if (sub.equals("remove")) {
                List<String> ids = new ArrayList<>();
                for (Listing listing : module.service().active()) {
                    ids.add(listing.id());
                }
                List<String> matches = Commands.complete(args[1], ids);
                return matches.size() > 30 ? matches.subList(0, 30) : matches;
            }
        }
        return List.of();
    }
}
