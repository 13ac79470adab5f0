// Stand-in for Paper's Folia scheduler API (EntityScheduler), only compiled against: the stand-in host is not Folia.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

/** Folia's scheduler that follows one entity; retired runs when the entity is gone. */
public interface EntityScheduler {
    ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired);
    ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delayTicks);
}
