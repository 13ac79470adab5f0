package dev.zenvitro.estate;

import java.util.List;
import java.util.UUID;

/**
 * A sale or rental of ground: a list of {@link ChunkPos chunks} in one world.
 */
public final class EstateListing {

    /**
     * The type and whether any days apply.
     */
    public enum Type {
        /** The ground changes hands. */
        SALE,
        /** The tenant pays for days; the owner keeps the ground. */
        RENT;

        /**
         * Anything but "RENT", in any case, including null, reads as SALE.
         */
        public static Type parse(String value) {
            return "RENT".equalsIgnoreCase(value) ? RENT : SALE;
        }
    }

    public enum Status {
        /** On offer and unleased. */
        ACTIVE,
        /** Let out to a tenant. */
        LEASED,
        /** Bought. */
        SOLD,
        /** Taken off the market. */
        CANCELLED,
        /** The offer ran out. */
        EXPIRED,
        /** Removed from the market. */
        REMOVED,
        /**
         * Not open; open() treats it like every status but ACTIVE and LEASED.
         */
        ENDED;

        /** Unknown values are treated as REMOVED. */
        public static Status parse(String value) {
            // valueOf fails on null as well as on an unknown name; both give REMOVED.
            try {
                return valueOf(value);
            } catch (RuntimeException unknown) {
                return REMOVED;
            }
        }

        /** On offer or in a lease. */
        public boolean open() {
            return this == ACTIVE || this == LEASED;
        }
    }

    private final String id;

    /** The owner; changes only through {@link #owner(UUID, String)}. */
    private volatile UUID owner;

    /** The owner's name, kept for display; may be null. */
    private volatile String ownerName;

    private final String world;
    private final List<ChunkPos> chunks;

    private final Type type;
    private final long price;
    private final String currency;
    /** Rental length in days. Zero for a sale. */
    private final int days;

    private final long created;
    /** When the offer runs out; zero for never. */
    private final long expires;

    /** The tax on {@link #price}, in basis points, fixed when it was listed. */
    private final int taxBasisPoints;

    private volatile Status status;

    public EstateListing(String id, UUID owner, String ownerName, String world, List<ChunkPos> chunks,
                         Type type, long price, String currency, int days, long created, long expires,
                         int taxBasisPoints, Status status) {
        this.id = id;
        this.owner = owner;
        this.ownerName = ownerName;
        this.world = world;
        // Kept as an unmodifiable copy, so changes to the list passed in do not reach it.
        this.chunks = List.copyOf(chunks);
        this.type = type;
        this.price = price;
        this.currency = currency;
        this.days = days;
        this.created = created;
        this.expires = expires;
        this.taxBasisPoints = taxBasisPoints;
        this.status = status;
    }

    public String id() {
        return id;
    }

    public UUID owner() {
        return owner;
    }

    /**
     * The owner's name, never null. Without a stored name the first eight
     * characters of the owner id are shown.
     */
    public String ownerName() {
        // Without a stored name the owner must be set, or this fails.
        return ownerName == null ? owner.toString().substring(0, 8) : ownerName;
    }

    public String world() {
        return world;
    }

    public List<ChunkPos> chunks() {
        return chunks;
    }

    public Type type() {
        return type;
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

    public long created() {
        return created;
    }

    public long expires() {
        return expires;
    }

    public int taxBasisPoints() {
        return taxBasisPoints;
    }

    public Status status() {
        return status;
    }

    /** True when this listing holds the given chunk. */
    public boolean contains(String world, int chunkX, int chunkZ) {
        // Chunks are compared only within this listing's world.
        if (!this.world.equals(world)) {
            return false;
        }
        for (ChunkPos held : chunks) {
            if (held.x() == chunkX && held.z() == chunkZ) {
                return true;
            }
        }
        return false;
    }

    /** A zero expiry never expires. */
    public boolean expired(long now) {
        // The listing is expired from the moment now reaches the expiry.
        return expires > 0 && now >= expires;
    }

    /** The tax on the price at this listing's rate. */
    public long tax() {
        // 10000 basis points make the whole: a price of 1000 at 250 gives a tax of 25, rounded as
        // share() rounds.
        return EstateService.share(price, taxBasisPoints, 10000L);
    }

    void status(Status status) {
        this.status = status;
    }

    /**
     * A null name keeps the old one, so a change of owner may leave the last owner's name in
     * place.
     */
    void owner(UUID owner, String ownerName) {
        this.owner = owner;
        if (ownerName != null) this.ownerName = ownerName;
    }

    @Override
    public String toString() {
        return "EstateListing#" + id + "(" + type + ", " + status + ")";
    }
}
