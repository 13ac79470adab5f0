/*
 * Serves per-currency leaderboards of up to SIZE entries read from SqliteStore, and caches each
 * board for the configured interval. cached() never waits: it returns the current board, or an
 * empty list, and queues a refresh on the I/O thread. current() refreshes in the caller before
 * returning. Every refresh first flushes the economy, then queries with a copy of the hidden set.
 * On failure the earlier snapshot is kept.
 */
package dev.zenvitro.economy;

import dev.zenvitro.storage.IoThread;
import dev.zenvitro.storage.SqliteStore;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntSupplier;
import java.util.logging.Logger;

/**
 * The leaderboard, read from disk. Snapshots per currency are cached for the
 * configured refresh interval.
 */
public final class BaltopService {

    /** Number of entries read per board. */
    public static final int SIZE = 500;

    private final EconomyService economy;
    private final SqliteStore store;
    private final IoThread io;
    private final Logger logger;
    private final IntSupplier refreshSeconds;

    private record Snapshot(List<SqliteStore.TopEntry> entries, long taken) {
    }

    private final Map<String, Snapshot> snapshots = new ConcurrentHashMap<>();
    /**
     * Currencies with a background refresh queued or running. This keeps at most one queued per
     * currency.
     */
    private final Set<String> refreshing = ConcurrentHashMap.newKeySet();
    /**
     * Players hidden here are left out from the next refresh. Boards already cached keep them
     * until they go stale.
     */
    private final Set<UUID> hidden = ConcurrentHashMap.newKeySet();

    public BaltopService(EconomyService economy, SqliteStore store, IoThread io, Logger logger,
            IntSupplier refreshSeconds) {
        this.economy = economy;
        this.store = store;
        this.io = io;
        this.logger = logger;
        this.refreshSeconds = refreshSeconds;
    }

    public void hidden(UUID player, boolean hidden) {
        if (hidden) {
            this.hidden.add(player);
        } else {
            this.hidden.remove(player);
        }
    }

    /**
     * The cached board; a missing or stale board is refreshed on the I/O
     * thread while the current one is returned.
     */
    public List<SqliteStore.TopEntry> cached(String currency) {
        Snapshot snapshot = snapshots.get(currency);
        if (snapshot == null || stale(snapshot)) {
            refreshLater(currency);
        }
        // The very first call for a currency returns an empty list while its board loads.
        return snapshot == null ? List.of() : snapshot.entries();
    }

    /** Blocking read; a missing or stale board is refreshed before returning. */
    public List<SqliteStore.TopEntry> current(String currency) {
        Snapshot snapshot = snapshots.get(currency);
        if (snapshot == null || stale(snapshot)) {
            snapshot = refresh(currency);
        }
        return snapshot == null ? List.of() : snapshot.entries();
    }

    private boolean stale(Snapshot snapshot) {
        // For example, with a 60-second interval, a board older than 60000 ms is stale.
        return System.currentTimeMillis() - snapshot.taken() > refreshSeconds.getAsInt() * 1000L;
    }

    private void refreshLater(String currency) {
        // add returns false when a refresh is already queued, so repeated reads do not pile up
        // tasks.
        if (!refreshing.add(currency)) {
            return;
        }
        io.execute(() -> {
            try {
                refresh(currency);
            } finally {
                // Cleared in finally so the currency can be queued again even if the refresh
                // throws.
                refreshing.remove(currency);
            }
        });
    }

    private Snapshot refresh(String currency) {
        try {
            // Write cached balances out so the query sees them.
            economy.flush();
            Snapshot snapshot = new Snapshot(
                    io.call(() -> store.top(currency, SIZE, Set.copyOf(hidden))),
                    System.currentTimeMillis());
            snapshots.put(currency, snapshot);
            return snapshot;
        } catch (Exception failure) {
            logger.warning("Could not read the top balances: " + failure.getMessage());
            // Returns the previous snapshot, or null if none exists. Both callers turn null into
            // an empty list.
            return snapshots.get(currency);
        }
    }

    public void clear() {
        // Drops every board, so the next read of each currency triggers a fresh query.
        snapshots.clear();
    }
}
