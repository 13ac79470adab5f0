/*
 * One admin subcommand: runs with a sender and arguments, and offers tab completions.
 */
package dev.zenvitro.command;

import java.util.List;

import org.bukkit.command.CommandSender;

/**
 * A dymarketadmin subcommand.
 */
public interface AdminSubcommand {

    void execute(CommandSender sender, String[] args);

    List<String> complete(CommandSender sender, String[] args);

}
