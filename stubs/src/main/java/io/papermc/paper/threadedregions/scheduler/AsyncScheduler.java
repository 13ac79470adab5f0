// Stand-in for Paper's Folia scheduler API (AsyncScheduler), only compiled against: the stand-in host is not Folia.
package io.papermc.paper.threadedregions.scheduler;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

/** Folia's scheduler for work off every region thread. */
public interface AsyncScheduler {
    ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task);
    ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long delay, long period, TimeUnit unit);
    void cancelTasks(Plugin plugin);
}
