// Stand-in for the Bukkit API (org.bukkit.Server), written for the ZenviTro stand-in host.
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

/** The server the plugins run in. */
public interface Server {
    String getName();
    String getVersion();
    boolean getOnlineMode();
    Collection<? extends Player> getOnlinePlayers();
    Player getPlayer(UUID id);
    Player getPlayerExact(String name);
    OfflinePlayer getOfflinePlayer(UUID id);
    OfflinePlayer getOfflinePlayer(String name);
    OfflinePlayer[] getOfflinePlayers();
    World getWorld(String name);
    ConsoleCommandSender getConsoleSender();
    PluginManager getPluginManager();
    ServicesManager getServicesManager();
    BukkitScheduler getScheduler();
    boolean isPrimaryThread();
    boolean isOwnedByCurrentRegion(World world, int chunkX, int chunkZ);
    Inventory createInventory(InventoryHolder holder, int size, String title);
    /** Folia only; this host is not Folia. */
    GlobalRegionScheduler getGlobalRegionScheduler();
    /** Folia only; this host is not Folia. */
    AsyncScheduler getAsyncScheduler();
    /** Folia only; this host is not Folia. */
    RegionScheduler getRegionScheduler();
}
