/*
 * Holds one player's balances in minor units for the economy package. Each put marks the account
 * dirty so package code can tell it needs writing. The evicted flag and last-access time are also
 * exposed to package code. The name and lastAccess fields are volatile, but the balance map is a
 * plain HashMap with no synchronization here.
 */
package dev.zenvitro.economy;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * One player's balances, keyed by currency id.
 */
public final class Account {

    private final UUID id;
    private volatile String name;
    /**
     * Keyed by currency id. A missing key means the currency has never been written for this
     * player.
     */
    private final Map<String, Long> balances = new HashMap<>();
    private boolean dirty;
    private boolean evicted;

    /** Wall-clock millis of the last access. */
    private volatile long lastAccess = System.currentTimeMillis();

    public Account(UUID id, String name, Map<String, Long> stored) {
        this.id = id;
        this.name = name;
        if (stored != null) {
            balances.putAll(stored);
        }
    }

    public UUID id() {
        return id;
    }

    public String name() {
        return name;
    }

    public void name(String name) {
        this.name = name;
    }

    long lastAccess() {
        return lastAccess;
    }

    void touch() {
        this.lastAccess = System.currentTimeMillis();
    }

    /**
     * Balance in a currency's minor units. A currency the account has never
     * held reads as its starting balance.
     */
    long get(Currency currency) {
        Long value = balances.get(currency.id());
        // A starting balance is only reported, not stored, so has() stays false until a put.
        return value == null ? currency.startingBalance() : value;
    }

    void put(Currency currency, long minor) {
        balances.put(currency.id(), minor);
        // Any write, even of an unchanged value, sets dirty.
        dirty = true;
    }

    boolean dirty() {
        return dirty;
    }

    void dirty(boolean dirty) {
        this.dirty = dirty;
    }

    boolean evicted() {
        return evicted;
    }

    void evict() {
        this.evicted = true;
    }

    Map<String, Long> snapshot() {
        // Returns an immutable copy, so later puts do not show through it.
        return Map.copyOf(balances);
    }

    boolean has(String currencyId) {
        return balances.containsKey(currencyId);
    }
}
