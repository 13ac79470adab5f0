// Stand-in for the Bukkit API (org.bukkit.plugin.java.JavaPlugin), written for the ZenviTro stand-in host.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.Function;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/** Base class of a plugin's main class; the host builds it through {@link JavaPluginLoader}. */
public abstract class JavaPlugin implements Plugin {
    private final Server server;
    private final PluginDescriptionFile description;
    private final File dataFolder;
    private final Logger logger;
    private final Function<String, URL> resources;
    private final Function<String, PluginCommand> commands;
    private volatile boolean enabled;
    private FileConfiguration config;

    protected JavaPlugin() {
        JavaPluginLoader.Init init = JavaPluginLoader.PENDING.get();
        if (init == null) throw new IllegalStateException("JavaPlugin is only built by the server");
        this.server = init.server();
        this.description = init.description();
        this.dataFolder = init.dataFolder();
        this.logger = init.logger();
        this.resources = init.resources();
        this.commands = init.commands();
    }

    public void onLoad() {}

    public void onEnable() {}

    public void onDisable() {}

    @Override public final String getName() { return description.getName(); }
    @Override public final PluginDescriptionFile getDescription() { return description; }
    @Override public final File getDataFolder() { return dataFolder; }
    @Override public Logger getLogger() { return logger; }
    @Override public final Server getServer() { return server; }
    @Override public final boolean isEnabled() { return enabled; }

    /** A command this plugin's plugin.yml declares (by name or alias), or null. */
    public PluginCommand getCommand(String name) {
        // The name is looked up once, exactly as given; this differs from Bukkit, which lowercases
        // the name and, when that finds no command of this plugin, tries again with the plugin's
        // lowercased name and a colon in front.
        PluginCommand command = commands.apply(name);
        return command != null && command.getPlugin() == this ? command : null;
    }

    @Override
    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /** Reads config.yml from the data folder, with the jar's config.yml as defaults. */
    public void reloadConfig() {
        YamlConfiguration loaded = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        try (InputStream defaults = getResource("config.yml")) {
            if (defaults != null) {
                loaded.setDefaults(YamlConfiguration.loadConfiguration(
                        new InputStreamReader(defaults, StandardCharsets.UTF_8)));
            }
        } catch (IOException e) {
            logger.warning("Could not read the default config.yml: " + e);
        }
        config = loaded;
    }

    public void saveDefaultConfig() {
        if (!new File(dataFolder, "config.yml").exists()) saveResource("config.yml", false);
    }

    /** Copies a file out of the jar into the data folder. */
    public void saveResource(String path, boolean replace) {
        String name = path.replace('\\', '/');
        File out = new File(dataFolder, name);
        try (InputStream in = getResource(name)) {
            if (in == null) throw new IllegalArgumentException("The embedded resource '" + name + "' cannot be found");
            if (out.exists() && !replace) {
                logger.warning("Could not save " + out.getName() + " to " + out + " because " + out.getName()
                        + " already exists.");
                return;
            }
            out.getParentFile().mkdirs();
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.severe("Could not save " + out.getName() + " to " + out + ": " + e);
        }
    }

    /** A file inside the plugin's jar, or null. */
    @Override
    public InputStream getResource(String name) {
        URL url = resources.apply(name);
        if (url == null) return null;
        try {
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    final void setEnabled(boolean enable) {
        if (enabled == enable) return;
        enabled = enable;
        if (enable) onEnable(); else onDisable();
    }
}
