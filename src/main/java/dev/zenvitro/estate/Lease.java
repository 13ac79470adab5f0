/*
 * Holds one lease of a set of chunks in a world, from an owner to a tenant. Terms fixed at
 * creation are final. Payment date, autorenew, eviction, status and the owner and tenant
 * identities are volatile and change only through package-private setters. Each volatile write is
 * visible across threads on its own, but a change to several fields is not seen as one step.
 */
package dev.zenvitro.estate;

import java.util.List;
import java.util.UUID;

/**
 * A lease on chunks. The mutable parts are volatile so they can be read and written
 * from different threads.
 */
public final class Lease {

    private final String id;
    private final String listingId;
    /**
     * Owner and tenant, with their names, can be replaced later. A null name makes the accessors
     * fall back to a prefix of the UUID.
     */
    private volatile UUID owner;
    private volatile String ownerName;

    private volatile UUID tenant;
    private volatile String tenantName;

    private final String world;
    private final List<ChunkPos> chunks;

    private final long price;
    private final String currency;
    private final int days;
    private final long started;
    /** The tax rate in basis points. */
    private final int taxBasisPoints;

    private volatile long paidUntil;
    private volatile boolean autorenew;
    private volatile boolean evicted;
    private volatile Status status;

    public enum Status {
        ACTIVE, GRACE, ENDED;

        /**
         * An unknown or null name makes valueOf throw, and the lease becomes ENDED, so a bad
         * stored value loads as closed instead of failing.
         */
        public static Status parse(String value) {
            try {
                return valueOf(value);
            } catch (RuntimeException unknown) {
                return ENDED;
            }
        }
    }

    public Lease(String id, String listingId, UUID owner, String ownerName, UUID tenant, String tenantName,
                 String world, List<ChunkPos> chunks, long price, String currency, int days,
                 long started, long paidUntil, boolean autorenew, boolean evicted, int taxBasisPoints, Status status) {
        this.id = id;
        this.listingId = listingId;
        this.owner = owner;
        this.ownerName = ownerName;
        this.tenant = tenant;
        this.tenantName = tenantName;
        this.world = world;
        // Copies into an unmodifiable list, so later changes to the caller's list do not reach the
        // lease. A null list or null element throws.
        this.chunks = List.copyOf(chunks);
        this.price = price;
        this.currency = currency;
        this.days = days;
        this.started = started;
        this.paidUntil = paidUntil;
        this.autorenew = autorenew;
        this.evicted = evicted;
        this.taxBasisPoints = taxBasisPoints;
        this.status = status;
    }

    public String id() {
        return id;
    }

    public String listingId() {
        return listingId;
    }

    public UUID owner() {
        return owner;
    }

    public String ownerName() {
        // Without a stored name, this shows the first 8 characters of the UUID string, which is
        // its first hex group before the first dash.
        return ownerName == null ? owner.toString().substring(0, 8) : ownerName;
    }

    public UUID tenant() {
        return tenant;
    }

    public String tenantName() {
        // Uses the same fallback for the tenant.
        return tenantName == null ? tenant.toString().substring(0, 8) : tenantName;
    }

    public String world() {
        return world;
    }

    public List<ChunkPos> chunks() {
        return chunks;
    }

    public long price() {
        return price;
    }

    public String currency() {
        return currency;
    }

    public int days() {
        return days;
    }

    public long started() {
        return started;
    }

    public long paidUntil() {
        return paidUntil;
    }

    public boolean autorenew() {
        return autorenew;
    }

    public boolean evicted() {
        return evicted;
    }

    public int taxBasisPoints() {
        return taxBasisPoints;
    }

    public Status status() {
        return status;
    }

    public boolean open() {
        // GRACE still counts as open, and only ENDED closes the lease.
        return status != Status.ENDED;
    }

    public long periodMillis() {
        // The long constant makes the multiply run in long, so large day counts do not overflow
        // int; 30 days gives 2,592,000,000 ms.
        return days * EstateService.DAY;
    }

    /** The tax slice of one period's price. */
    public long tax() {
        // 10000 basis points make up the whole price, so a rate of 250 is 2.5%, and a price of
        // 1000 gives a slice of 25 before any rounding share applies.
        return EstateService.share(price, taxBasisPoints, 10000L);
    }

    /** True when the given chunk is one of these chunks. */
    public boolean contains(String world, int x, int z) {
        // The world name must match exactly, case included, before any chunk is compared. The
        // chunks are then scanned one by one.
        if (!this.world.equals(world)) {
            return false;
        }
        for (ChunkPos chunk : chunks) {
            if (chunk.x() == x && chunk.z() == z) {
                return true;
            }
        }
        return false;
    }

    /**
     * These setters are package-private, so only code in this package can change lease state after
     * construction.
     */
    void paidUntil(long value) {
        this.paidUntil = value;
    }

    void autorenew(boolean value) {
        this.autorenew = value;
    }

    void evicted(boolean value) {
        this.evicted = value;
    }

    void status(Status value) {
        this.status = value;
    }

    /**
     * A null name replaces only the UUID and keeps the previously stored name.
     */
    void owner(UUID uuid, String name) {
        this.owner = uuid;
        if (name != null) {
            this.ownerName = name;
        }
    }

    void tenant(UUID uuid, String name) {
        this.tenant = uuid;
        if (name != null) {
            this.tenantName = name;
        }
    }

    @Override
    public String toString() {
        return "Lease#" + id + "(" + status + ")";
    }
}
