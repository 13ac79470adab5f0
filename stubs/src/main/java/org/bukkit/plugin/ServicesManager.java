// Stand-in for the Bukkit API (org.bukkit.plugin.ServicesManager), written for the ZenviTro stand-in host.
package org.bukkit.plugin;

import java.util.Collection;

/** Services that plugins offer each other, such as Vault's Economy. */
public interface ServicesManager {
    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);
    void unregister(Class<?> service, Object provider);
    void unregisterAll(Plugin plugin);
    /** The provider with the highest priority, or null. */
    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);
    /** Highest priority first. */
    <T> Collection<RegisteredServiceProvider<T>> getRegistrations(Class<T> service);
}
