/*
 * Runs plugin tasks through Folia's region, entity, global and async schedulers when Folia is
 * present, and through the Bukkit scheduler otherwise. Each public method checks FOLIA and either
 * hands the work to the nested FoliaBridge or calls Bukkit directly. It wraps the resulting handle
 * in a Task whose cancel stops it. Delays are given in ticks: Folia paths raise them to at least
 * one tick, most Bukkit paths only to zero, and the async timer turns ticks into milliseconds.
 */
package dev.zenvitro.scheduler;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.concurrent.TimeUnit;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

public class Scheduler {

    /** Whether we run on Folia, decided once. */
    public static final boolean FOLIA = present("io.papermc.paper.threadedregions.RegionizedServer");

    private final Plugin plugin;

    public Scheduler(Plugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Run later on the thread that owns this entity. On Folia nothing runs if the
     * entity has already left by then.
     */
    public Task runLater(Entity entity, Runnable task, long delayTicks) {
        // A delay of 0 becomes 1 tick on Folia but stays 0 on Bukkit, so both paths accept any
        // delay the caller passes, including negative ones.
        if (FOLIA) return FoliaBridge.entity(plugin, entity, task, Math.max(1, delayTicks));
        BukkitTask handle = plugin.getServer().getScheduler().runTaskLater(plugin, task, Math.max(0, delayTicks));
        // The method reference adapts BukkitTask's cancel to the Task interface without an extra
        // class.
        return handle::cancel;
    }

    /** Run on the thread that owns this entity, next tick. */
    public Task run(Entity entity, Runnable task) {
        // A fixed 1-tick delay, so the task never runs inside the caller's own call.
        return runLater(entity, task, 1L);
    }

    /**
     * Run on the thread that owns this entity, or run {@code retired} if the
     * entity has gone first.
     */
    public Task run(Entity entity, Runnable task, Runnable retired) {
        if (FOLIA) return FoliaBridge.entity(plugin, entity, task, retired);
        BukkitTask handle = plugin.getServer().getScheduler().runTask(plugin, () -> {
            // The liveness check runs when the task fires, not when it is queued. Players count as
            // gone once offline; other entities count as gone once invalid.
            boolean alive = entity instanceof Player p ? p.isOnline() : entity.isValid();
            if (alive) task.run(); else retired.run();
        });
        return handle::cancel;
    }

    /** Run on the thread that owns this location. */
    public void run(Location location, Runnable task) {
        if (FOLIA) FoliaBridge.region(plugin, location, task);
        else plugin.getServer().getScheduler().runTask(plugin, task);
    }

    /**
     * The Bukkit path passes delay and period through unchanged, while the Folia path clamps both
     * to at least 1.
     */
    public Task runGlobalTimer(Runnable task, long delayTicks, long periodTicks) {
        if (FOLIA) return FoliaBridge.globalTimer(plugin, task, Math.max(1, delayTicks), Math.max(1, periodTicks));
        BukkitTask handle = plugin.getServer().getScheduler().runTaskTimer(plugin, task, delayTicks, periodTicks);
        return handle::cancel;
    }

    public Task runGlobal(Runnable task) {
        // A period of -1 makes globalTimer take its one-shot runDelayed branch with a 1-tick
        // delay.
        if (FOLIA) return FoliaBridge.globalTimer(plugin, task, 1L, -1L);
        BukkitTask handle = plugin.getServer().getScheduler().runTask(plugin, task);
        return handle::cancel;
    }

    /** Run later on the global schedule. */
    public Task runGlobalLater(Runnable task, long delayTicks) {
        if (FOLIA) return FoliaBridge.globalTimer(plugin, task, Math.max(1, delayTicks), -1L);
        BukkitTask handle = plugin.getServer().getScheduler().runTaskLater(plugin, task, Math.max(0, delayTicks));
        return handle::cancel;
    }

    public void cancelAll() {
        if (FOLIA) FoliaBridge.cancelAll(plugin);
        else plugin.getServer().getScheduler().cancelTasks(plugin);
    }

    public void runAsync(Runnable task) {
        if (FOLIA) FoliaBridge.async(plugin, task);
        else plugin.getServer().getScheduler().runTaskAsynchronously(plugin, task);
    }

    public Task runAsyncTimer(Runnable task, long delayTicks, long periodTicks) {
        if (FOLIA) {
            // Ticks become milliseconds at 50 ms per tick; delay 0 and period 20 give 50 ms and
            // 1000 ms.
            return FoliaBridge.asyncTimer(plugin, task, Math.max(1, delayTicks) * 50L, Math.max(1, periodTicks) * 50L);
        }
        BukkitTask handle = plugin.getServer().getScheduler().runTaskTimerAsynchronously(plugin, task, delayTicks, periodTicks);
        return handle::cancel;
    }

    private static boolean present(String cls) {
        // Passing false for initialize only checks that the class exists and does not run its
        // static initializer.
        try { Class.forName(cls, false, Scheduler.class.getClassLoader()); return true; }
        catch (ClassNotFoundException | LinkageError e) { return false; }
    }

    public interface Task { void cancel(); }

    private static final class FoliaBridge {

        static Task entity(Plugin plugin, Entity entity, Runnable task, long delay) {
            ScheduledTask handle = entity.getScheduler()
                    .runDelayed(plugin, t -> task.run(), null, delay);
            // The null check keeps cancel from failing when the entity scheduler handed back no
            // handle.
            return () -> { if (handle != null) handle.cancel(); };
        }

        /** {@code retired} runs instead of the task when the entity has already left. */
        static Task entity(Plugin plugin, Entity entity, Runnable task, Runnable retired) {
            ScheduledTask handle = entity.getScheduler().run(plugin, t -> task.run(), retired);
            // A null handle is taken to mean the entity has already left, so retired runs here on
            // the calling thread and the returned Task does nothing.
            if (handle == null) retired.run();
            return handle == null ? () -> {} : handle::cancel;
        }

        static void region(Plugin plugin, Location location, Runnable task) {
            plugin.getServer().getRegionScheduler().execute(plugin, location, task);
        }

        static Task globalTimer(Plugin plugin, Runnable task, long delay, long period) {
            GlobalRegionScheduler s = plugin.getServer().getGlobalRegionScheduler();
            // A negative period selects a single delayed run; any other period repeats at a fixed
            // rate.
            ScheduledTask handle = period < 0
                    ? s.runDelayed(plugin, t -> task.run(), delay)
                    : s.runAtFixedRate(plugin, t -> task.run(), delay, period);
            return handle::cancel;
        }

        static void async(Plugin plugin, Runnable task) {
            plugin.getServer().getAsyncScheduler().runNow(plugin, t -> task.run());
        }

        static Task asyncTimer(Plugin plugin, Runnable task, long delayMs, long periodMs) {
            ScheduledTask handle = plugin.getServer().getAsyncScheduler()
                    .runAtFixedRate(plugin, t -> task.run(), delayMs, periodMs, TimeUnit.MILLISECONDS);
            return handle::cancel;
        }

        static void cancelAll(Plugin plugin) {
            // Cancels only the plugin's global-region and async tasks.
            plugin.getServer().getGlobalRegionScheduler().cancelTasks(plugin);
            plugin.getServer().getAsyncScheduler().cancelTasks(plugin);
        }
    }
}
