/*
 * Saves text to a file on an executor, where each submit replaces any content not yet written. The
 * atomic flag lets only one drain be queued at a time, and drain writes snapshots until none are
 * left. Sequence numbers let write skip a snapshot older than the last one saved, which matters
 * when flush and a queued drain race.
 */
package dev.zenvitro.storage;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

/**
 * Writes a text file to disk on an executor without the caller waiting for the
 * result. Only the newest submitted content is written.
 */
public final class DeferredWriter {

    private record Snapshot(long sequence, String content) {}

    private final File file;
    private final Logger logger;
    private final Executor executor;
    private final AtomicReference<Snapshot> pending = new AtomicReference<>();
    private final AtomicBoolean scheduled = new AtomicBoolean();
    private final AtomicLong sequence = new AtomicLong();
    private long written;

    public DeferredWriter(File file, Logger logger, Executor executor) {
        this.file = file;
        this.logger = logger;
        // With no executor, drain runs inline on the submitting thread.
        this.executor = executor == null ? Runnable::run : executor;
    }

    public void submit(String content) {
        pending.set(new Snapshot(sequence.incrementAndGet(), content));
        schedule();
    }

    private void schedule() {
        // If a drain is already queued it will pick up this snapshot, so nothing more is queued.
        if (!scheduled.compareAndSet(false, true)) return;
        try {
            executor.execute(this::drain);
        } catch (RuntimeException rejected) {
            // If the executor refuses the task, the write happens on the caller's thread instead.
            drain();
        }
    }

    private void drain() {
        try {
            Snapshot snapshot;
            while ((snapshot = pending.getAndSet(null)) != null) write(snapshot);
        } finally {
            scheduled.set(false);
            // Catches a submit that arrived after the loop ended but saw the flag still set.
            if (pending.get() != null) schedule();
        }
    }

    public void flush() {
        Snapshot snapshot = pending.getAndSet(null);
        if (snapshot != null) write(snapshot);
    }

    private synchronized void write(Snapshot snapshot) {
        // Numbers never go back, so a snapshot numbered 4 arriving after 5 was saved is dropped.
        if (snapshot.sequence() <= written) return;
        try {
            YamlFiles.write(snapshot.content(), file);
            written = snapshot.sequence();
        } catch (IOException e) {
            logger.warning("Could not save " + file.getName() + ": " + e.getMessage());
        }
    }
}
