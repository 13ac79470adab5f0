/*
 * Limits how often each player may perform a named action, using one token bucket per
 * player-and-action pair. Each bucket refills continuously at perMinute tokens per minute and is
 * capped at perMinute. The clock can be injected, and forget drops a player's buckets so that they
 * start full again.
 */
package dev.zenvitro.economy;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;

/** Thread-safe token buckets keyed by player and action. */
public final class RateLimiter {
    private record Key(UUID player, String action) { }
    private static final class Bucket { double tokens; long updated; }

    private final Map<Key, Bucket> buckets = new ConcurrentHashMap<>();
    private final LongSupplier clock;

    public RateLimiter() { this(System::currentTimeMillis); }

    public RateLimiter(LongSupplier clock) { this.clock = clock; }

    /** Attempts to consume one token; non-positive capacity disables the guard. */
    public boolean tryAcquire(UUID player, String action, int perMinute) {
        if (perMinute <= 0) return true;
        long now = clock.getAsLong();
        // New buckets start full, so up to perMinute calls in a burst pass at once.
        Bucket bucket = buckets.computeIfAbsent(new Key(player, action), ignored -> {
            Bucket created = new Bucket();
            created.tokens = perMinute;
            created.updated = now;
            return created;
        });
        // Locking the bucket makes refill and spend one step, so two threads cannot both take the
        // last token.
        synchronized (bucket) {
            // Example: with perMinute 30, 4,000 ms since the last call earns 4000*30/60000 = 2
            // tokens. The cap uses this call's perMinute, so idle time never banks more than one
            // minute's worth.
            double earned = (now - bucket.updated) * perMinute / 60_000.0;
            bucket.tokens = Math.min(perMinute, bucket.tokens + earned);
            bucket.updated = now;
            if (bucket.tokens < 1.0) return false;
            bucket.tokens -= 1.0;
            return true;
        }
    }

    /** Removes all buckets belonging to the player. */
    public void forget(UUID player) { buckets.keySet().removeIf(key -> key.player().equals(player)); }
}
