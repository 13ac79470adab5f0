// Stand-in for the Bukkit API (org.bukkit.plugin.PluginDescriptionFile), written for the ZenviTro stand-in host.
package org.bukkit.plugin;

/** What a plugin.yml says about its plugin (the host keeps commands and permissions itself). */
public final class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final String main;

    public PluginDescriptionFile(String name, String version, String main) {
        this.name = name;
        this.version = version;
        this.main = main;
    }

    public String getName() { return name; }
    public String getVersion() { return version; }
    public String getMain() { return main; }
}
