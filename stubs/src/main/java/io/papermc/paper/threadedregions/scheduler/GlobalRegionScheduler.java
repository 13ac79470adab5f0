// Stand-in for Paper's Folia scheduler API (GlobalRegionScheduler), only compiled against: the stand-in host is not Folia.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

/** Folia's scheduler for work that belongs to no region. */
public interface GlobalRegionScheduler {
    ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks);
    ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks, long periodTicks);
    void cancelTasks(Plugin plugin);
}
