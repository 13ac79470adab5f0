// Stand-in for the Bukkit API (org.bukkit.plugin.Plugin), written for the ZenviTro stand-in host.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;

/** A loaded plugin. */
public interface Plugin {
    String getName();
    PluginDescriptionFile getDescription();
    File getDataFolder();
    Logger getLogger();
    Server getServer();
    boolean isEnabled();
    FileConfiguration getConfig();
    /** A file inside the plugin's jar, or null. */
    InputStream getResource(String name);
}
