// Stand-in for the Bukkit API: org.bukkit.configuration.ConfigurationSection, written from the plugin's calls.
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

/** A node of a configuration tree, addressed by dotted paths such as {@code a.b.c}. */
public interface ConfigurationSection {

    /** Child keys in file order; with {@code deep}, every nested path as well, sections included. */
    Set<String> getKeys(boolean deep);

    /** Full path of this section from the root: "" for the root itself. */
    String getCurrentPath();

    /** Whether the path holds a value here or in the defaults. */
    boolean contains(String path);

    /** Whether the path holds a value of its own (defaults count only when they are copied). */
    boolean isSet(String path);

    Object get(String path);

    Object get(String path, Object def);

    /** Sets a value; null removes the path and a Map becomes a section. */
    void set(String path, Object value);

    ConfigurationSection createSection(String path);

    String getString(String path);

    String getString(String path, String def);

    int getInt(String path);

    int getInt(String path, int def);

    long getLong(String path);

    long getLong(String path, long def);

    double getDouble(String path);

    double getDouble(String path, double def);

    boolean getBoolean(String path);

    boolean getBoolean(String path, boolean def);

    List<?> getList(String path);

    List<?> getList(String path, List<?> def);

    /** The list's strings, numbers and booleans as text; empty when the path holds no list. */
    List<String> getStringList(String path);

    boolean isConfigurationSection(String path);

    ConfigurationSection getConfigurationSection(String path);
}
