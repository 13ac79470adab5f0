/*
 * Implements the admin "unlist" subcommand. It resolves a listing id, asks the estate service to
 * unlist it, and replies from the callback's outcome. When a lease was ended it names the tenant
 * and the refund; otherwise it confirms the removal. Tab completion offers the subcommand word and
 * then listing ids taken from active listings and leases.
 */
package dev.zenvitro.estate;

import dev.zenvitro.ZenviTro;
import dev.zenvitro.command.AdminSubcommand;
import dev.zenvitro.command.Commands;
import dev.zenvitro.economy.Currency;
import dev.zenvitro.economy.CurrencyFormat;
import dev.zenvitro.util.CommandWords;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

final class EstateAdminCommand implements AdminSubcommand {

    private final ZenviTro plugin;
    private final EstateModule module;

    EstateAdminCommand(ZenviTro plugin, EstateModule module) {
        this.plugin = plugin;
        this.module = module;
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        // Anything other than "unlist" followed by an id, including a bare "unlist", shows the
        // usage message.
        if (args.length < 2 || !CommandWords.is(args[0], "unlist")) {
            plugin.messages().send(sender, "estate.admin-usage");
            return;
        }

        String id = args[1];
        EstateListing listing = module.service().get(id);
        // The id is checked here so an unknown id gets a not-found reply before the service is
        // asked to unlist anything.
        if (listing == null) {
            plugin.messages().send(sender, "estate.not-found", Commands.values("{id}", id));
            return;
        }

        // A console or other non-player sender has no UUID, so the actor passed to the service is
        // null.
        UUID actor = sender instanceof Player player ? player.getUniqueId() : null;
        module.service().unlist(listing.id(), actor, true, outcome -> {
            // Failures are reported through the module with the typed id available as the {id}
            // placeholder.
            if (!outcome.ok()) {
                module.failure(sender, outcome, Commands.values("{id}", id));
                return;
            }
            // The currency may not be registered; the refund is then shown as the raw number, so
            // an amount of 250 prints "250" unformatted.
            Currency currency = plugin.currencies().get(listing.currency());
            Map<String, String> values = module.service().values(listing, currency);

            if (outcome.lease() != null) {
                // Name the tenant whose lease was ended and the amount refunded.
                values.put("{tenant}", outcome.lease().tenantName());
                values.put("{refund}", currency == null
                        ? String.valueOf(outcome.amount()) : CurrencyFormat.format(currency, outcome.amount()));
                Commands.reply(plugin, sender, "estate.unlisted-refund", values);
            } else {
                Commands.reply(plugin, sender, "estate.removed", values);
            }
        });
    }

    @Override
    public List<String> complete(CommandSender sender, String[] args) {
        // The turkish flag decides which spelling of the subcommand word is offered.
        boolean turkish = Commands.turkish(plugin, sender);
        if (args.length == 1) {
            return Commands.complete(args[0], CommandWords.choices(turkish, "unlist"));
        }
        if (args.length == 2 && CommandWords.is(args[0], "unlist")) {
            List<String> ids = new ArrayList<>();
            for (EstateListing listing : module.service().active()) {
                ids.add(listing.id());
            }
            // Lease listing ids are added after active listing ids without removing duplicates, so
            // one id can be suggested twice.
            for (Lease lease : module.service().allLeases()) {
                ids.add(lease.listingId());
            }
            List<String> matches = Commands.complete(args[1], ids);
            // At most 30 suggestions are returned; with 45 matches only the first 30 are kept.
            return matches.size() > 30 ? matches.subList(0, 30) : matches;
        }
        return List.of();
    }
}
