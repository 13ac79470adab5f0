// Stand-in for the Bukkit API (org.bukkit.plugin.java.JavaPluginLoader): how the stand-in host builds,
// enables and disables a JavaPlugin.
package org.bukkit.plugin.java;

import java.io.File;
import java.net.URL;
import java.util.function.Function;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.PluginDescriptionFile;

/** Builds plugins and switches them on and off. */
public final class JavaPluginLoader {
    record Init(Server server, PluginDescriptionFile description, File dataFolder, Logger logger,
                Function<String, URL> resources, Function<String, PluginCommand> commands) {}

    /** Read by the JavaPlugin constructor, so the plugin is complete before its own fields are set. */
    static final ThreadLocal<Init> PENDING = new ThreadLocal<>();

    private JavaPluginLoader() {}

    /**
     * Builds the plugin's main class with its no-argument constructor.
     *
     * @param resources finds a file of the plugin's jar
     * @param commands finds a command by name or alias
     */
    public static JavaPlugin create(Class<? extends JavaPlugin> main, Server server, PluginDescriptionFile description,
                                    File dataFolder, Logger logger, Function<String, URL> resources,
                                    Function<String, PluginCommand> commands) throws ReflectiveOperationException {
        PENDING.set(new Init(server, description, dataFolder, logger, resources, commands));
        try {
            var constructor = main.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } finally {
            PENDING.remove();
        }
    }

    /** Calls onEnable or onDisable when the state changes. */
    public static void setEnabled(JavaPlugin plugin, boolean enable) {
        // No enable or disable event fires and onEnable's exceptions propagate; Bukkit fires the
        // events and logs such exceptions.
        plugin.setEnabled(enable);
    }
}
