package dev.zenvitro.storage;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A single background thread for storage work.
 */
public final class IoThread implements Executor {

    private final ExecutorService executor;
    private final Logger logger;
    private volatile Thread thread;

    public IoThread(Logger logger) {
        this.logger = logger;
        this.executor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "ZenviTro-IO");
            // As a daemon thread, it does not keep the JVM alive on its own.
            t.setDaemon(true);
            // Records the single worker thread so that isIoThread can recognise it.
            thread = t;
            return t;
        });
    }

    /** True while running on ZenviTro-IO. */
    public boolean isIoThread() {
        return Thread.currentThread() == thread;
    }

    /** True once shutdown has begun; work then runs on the caller's thread. */
    public boolean isShutdown() {
        return executor.isShutdown();
    }

    @Override
    public void execute(Runnable task) {
        // After shutdown, tasks run on the caller's thread instead of being rejected.
        if (executor.isShutdown()) { task.run(); return; }
        executor.execute(() -> {
            // Any Throwable is logged here, so one failing task does not stop the thread from
            // running later tasks.
            try { task.run(); }
            catch (Throwable t) { logger.log(Level.WARNING, "ZenviTro-IO task failed", t); }
        });
    }

    public <T> CompletableFuture<T> submit(Callable<T> task) {
        CompletableFuture<T> future = new CompletableFuture<>();
        Runnable body = () -> {
            try { future.complete(task.call()); }
            catch (Throwable t) { future.completeExceptionally(t); }
        };
        // On ZenviTro-IO itself, the body runs inline instead of queueing behind the task that is
        // currently running.
        if (isIoThread() || executor.isShutdown()) body.run(); else executor.execute(body);
        return future;
    }

    /**
     * Run on ZenviTro-IO and wait for the answer. Called from ZenviTro-IO itself,
     * it runs the task right here, waiting on itself would deadlock.
     */
    public <T> T call(Callable<T> task) throws Exception {
        if (isIoThread() || executor.isShutdown()) return task.call();
        try {
            // The wait is capped at 10 seconds. After a timeout, the task can still run later on
            // ZenviTro-IO.
            return submit(task).get(10, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            // Checked exceptions are rethrown unchanged. Errors and other throwables are wrapped
            // in an IllegalStateException.
            if (cause instanceof Exception ex) throw ex;
            throw new IllegalStateException(cause);
        } catch (TimeoutException e) {
            throw new IllegalStateException("ZenviTro-IO did not answer in time");
        }
    }

    public void shutdown() {
        executor.shutdown();
        try {
            // Tasks still running after 30 seconds are left behind. Only a warning is logged.
            if (!executor.awaitTermination(30, TimeUnit.SECONDS)) {
                logger.warning("ZenviTro-IO did not finish within 30 seconds.");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
