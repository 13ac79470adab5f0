// Stand-in for the Bukkit API (org.bukkit.command.PluginCommand), written for the ZenviTro stand-in host.
package org.bukkit.command;

import org.bukkit.plugin.Plugin;

/** A command declared in a plugin.yml (the host keeps its aliases); the plugin sets who runs it. */
public class PluginCommand extends Command {
    private final Plugin owner;
    private final String usage;
    /**
     * Starts null; Bukkit starts it as the owning plugin.
     */
    private volatile CommandExecutor executor;
    /** Kept only: the stand-in offers no tab completion. */
    private volatile TabCompleter completer;

    public PluginCommand(String name, String usage, Plugin owner) {
        super(name);
        this.usage = usage;
        this.owner = owner;
    }

    public Plugin getPlugin() { return owner; }

    public String getUsage() { return usage; }

    public CommandExecutor getExecutor() { return executor; }

    public void setExecutor(CommandExecutor executor) { this.executor = executor; }

    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }
}
