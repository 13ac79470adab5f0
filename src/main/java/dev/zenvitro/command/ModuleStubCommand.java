package dev.zenvitro.command;

import dev.zenvitro.ZenviTro;

import java.util.List;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

/**
 * Stand-in for a module that is not loaded. Keeps the command name answering
 * with a message naming the module, in the sender's own language.
 */
public final class ModuleStubCommand implements CommandExecutor, TabCompleter {

    private final ZenviTro plugin;
    private final String module;

    public ModuleStubCommand(ZenviTro plugin, String module) {
        this.plugin = plugin;
        this.module = module;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The module's display name is looked up per sender too, so both the message and the name
        // it contains come out in the sender's language.
        plugin.messages().send(sender, "general.module-not-loaded",
                Map.of("{module}", plugin.messages().get(sender, "value.module-" + module)));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Offers no suggestions, so tab completion reveals nothing of the absent module's
        // arguments.
        return List.of();
    }
}
