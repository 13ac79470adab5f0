// Stand-in for the Bukkit API (org.bukkit.plugin.PluginManager), written for the ZenviTro stand-in host.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

/** Finds plugins and delivers events. */
public interface PluginManager {
    Plugin getPlugin(String name);
    void registerEvents(Listener listener, Plugin plugin);
    /** Synchronous events only on the main thread, asynchronous ones only off it. */
    void callEvent(Event event);
    void disablePlugin(Plugin plugin);
}
