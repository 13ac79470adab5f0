// Stand-in host: the main thread (20 ticks a second) and the async pool behind the Bukkit scheduler.
package standin;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/** Runs sync tasks at their tick on the main thread, async ones on a pool, and console lines in between. */
final class Tasks implements BukkitScheduler {
    private static final long TICK_NANOS = 50_000_000L;

    private final StandInServer server;
    private final List<Task> pending = new CopyOnWriteArrayList<>();
    private final BlockingQueue<Runnable> now = new LinkedBlockingQueue<>();
    private final AtomicInteger ids = new AtomicInteger();
    private final AtomicInteger asyncThreads = new AtomicInteger();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "Scheduler Async Thread - " + asyncThreads.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    });
    private volatile Thread main;
    private volatile boolean running;
    private volatile long tick;

    Tasks(StandInServer server) {
        this.server = server;
    }

    void start() {
        running = true;
        main = new Thread(this::loop, "Server thread");
        main.start();
    }

    boolean isMainThread() {
        return Thread.currentThread() == main;
    }

    private void loop() {
        long next = System.nanoTime() + TICK_NANOS;
        while (running) {
            long wait = next - System.nanoTime();
            if (wait <= 0) {
                tick++;
                runDue();
                next += TICK_NANOS;
                // A long stall is not made up with a burst of ticks.
                if (next < System.nanoTime() - 20 * TICK_NANOS) next = System.nanoTime() + TICK_NANOS;
                continue;
            }
            try {
                Runnable job = now.poll(wait, TimeUnit.NANOSECONDS);
                if (job != null) job.run();
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void runDue() {
        for (Task task : pending) {
            if (task.cancelled) {
                pending.remove(task);
                continue;
            }
            if (task.next > tick) continue;
            if (task.period > 0) task.next = tick + task.period; else pending.remove(task);
            if (task.async) pool.execute(task); else task.run();
        }
    }

    /** Runs the job on the main thread (at once if already there) and waits for it, up to a minute. */
    <T> T callSync(Callable<T> job) {
        if (isMainThread()) {
            try {
                return job.call();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        FutureTask<T> future = new FutureTask<>(job);
        now.add(future);
        try {
            return future.get(60, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            throw new IllegalStateException("the main thread is still busy after 60 seconds");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        } catch (ExecutionException e) {
            throw e.getCause() instanceof RuntimeException r ? r : new IllegalStateException(e.getCause());
        }
    }

    void callSync(Runnable job) {
        callSync(() -> {
            job.run();
            return null;
        });
    }

    /** Lets the main thread run that many ticks. */
    void waitTicks(long ticks) {
        long target = tick + ticks;
        while (running && tick < target) {
            try {
                Thread.sleep(5L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Stops the main thread and lets async tasks end (up to 5 seconds). */
    void shutdown() {
        running = false;
        Thread thread = main;
        if (thread != null) {
            thread.interrupt();
            try {
                thread.join(5000L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        pool.shutdown();
        try {
            pool.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /* ---------------------------------------------------- BukkitScheduler */

    @Override public BukkitTask runTask(Plugin plugin, Runnable task) { return add(plugin, task, 0, -1, false); }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return add(plugin, task, delay, -1, false);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // Any period below 1 becomes 1 here, so a negative period repeats every tick. Bukkit turns
        // a period of 0 into 1, but a negative period there means the task runs only once.
        return add(plugin, task, delay, Math.max(1, period), false);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return add(plugin, task, 0, -1, true);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return add(plugin, task, delay, Math.max(1, period), true);
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        for (Task task : pending) if (task.plugin == plugin) task.cancel();
    }

    /** As Bukkit: a disabled plugin may not schedule; a delay of 0 means the next tick. */
    private Task add(Plugin plugin, Runnable runnable, long delay, long period, boolean async) {
        if (plugin == null || runnable == null) throw new IllegalArgumentException("plugin and task are required");
        // Bukkit throws IllegalPluginAccessException with this message. This stub throws
        // IllegalStateException, so a test that catches the Bukkit type will not see it here.
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register task while disabled: " + plugin.getName());
        }
        Task task = new Task(ids.incrementAndGet(), plugin, runnable, async, period);
        // An async task with no delay and no period starts on the pool at once. Bukkit's scheduler
        // starts it only at the next tick.
        if (async && delay <= 0 && period < 0) {
            pool.execute(task);
            return task;
        }
        task.next = tick + Math.max(1, delay);
        pending.add(task);
        return task;
    }

    /** One scheduled task; its failures are logged by its plugin. */
    private static final class Task implements BukkitTask, Runnable {
        final int id;
        final Plugin plugin;
        final Runnable runnable;
        final boolean async;
        final long period;
        volatile long next;
        volatile boolean cancelled;

        Task(int id, Plugin plugin, Runnable runnable, boolean async, long period) {
            this.id = id;
            this.plugin = plugin;
            this.runnable = runnable;
            this.async = async;
            this.period = period;
        }

        @Override
        public void run() {
            if (cancelled) return;
            try {
                runnable.run();
            } catch (Throwable failure) {
                plugin.getLogger().log(Level.WARNING, "Plugin " + plugin.getName() + " generated an exception while"
                        + " executing task " + id, failure);
            }
        }

        @Override public void cancel() { cancelled = true; }
    }
}
