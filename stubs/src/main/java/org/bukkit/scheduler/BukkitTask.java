// Stand-in for the Bukkit API (org.bukkit.scheduler.BukkitTask), written for the ZenviTro stand-in host.
package org.bukkit.scheduler;

/** A scheduled task. */
public interface BukkitTask {
    void cancel();
}
