// Stand-in for the Bukkit API (org.bukkit.command.Command), written for the ZenviTro stand-in host.
package org.bukkit.command;

/** A named command. */
public abstract class Command {
    private final String name;

    protected Command(String name) {
        this.name = name;
    }

    public String getName() { return name; }
}
