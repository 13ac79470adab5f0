// Stand-in for the Bukkit API: org.bukkit.configuration.Configuration, written from the plugin's calls.
package org.bukkit.configuration;

/** A root section that can fall back to a set of defaults. */
public interface Configuration extends ConfigurationSection {

    void addDefault(String path, Object value);

    void setDefaults(Configuration defaults);
}
