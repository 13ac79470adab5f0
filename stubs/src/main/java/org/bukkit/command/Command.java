// Stand-in for the Bukkit API (org.bukkit.command.Command), written for the ZenviTro stand-in host.
package org.bukkit.command;

import java.util.List;

/** A named command with aliases. */
public abstract class Command {
    private final String name;
    private final List<String> aliases;

    protected Command(String name, List<String> aliases) {
        this.name = name;
        this.aliases = List.copyOf(aliases);
    }

    public String getName() { return name; }

    public List<String> getAliases() { return aliases; }
}
