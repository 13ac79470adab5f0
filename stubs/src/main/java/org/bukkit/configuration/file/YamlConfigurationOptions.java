// Stand-in for the Bukkit API: org.bukkit.configuration.file.YamlConfigurationOptions, written from the calls of the plugin and bStats.
package org.bukkit.configuration.file;

/** How a YamlConfiguration is saved. */
public class YamlConfigurationOptions {

    private boolean copyDefaults;
    private String header;

    YamlConfigurationOptions() {}

    /** When true, defaults missing from the configuration count as set and are saved with it. */
    public YamlConfigurationOptions copyDefaults(boolean value) {
        copyDefaults = value;
        return this;
    }

    public boolean copyDefaults() {
        return copyDefaults;
    }

    /** Text written as comment lines at the top of the saved file; null for none. */
    public YamlConfigurationOptions header(String value) {
        header = value;
        return this;
    }

    public String header() {
        return header;
    }
}
