// Stand-in for the Bukkit API (org.bukkit.command.CommandSender), written for the ZenviTro stand-in host.
package org.bukkit.command;

/** Whoever types a command: a player or the console. */
public interface CommandSender {
    void sendMessage(String message);
    String getName();
    boolean hasPermission(String node);
    boolean isOp();
}
