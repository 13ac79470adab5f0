// Stand-in for the Bukkit API (org.bukkit.command.ConsoleCommandSender), written for the ZenviTro stand-in host.
package org.bukkit.command;

/** The server console, which holds every permission. */
public interface ConsoleCommandSender extends CommandSender {
}
