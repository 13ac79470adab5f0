package dev.zenvitro.auction;

/**
 * Lifecycle state of an {@link Listing}.
 */
public enum ListingStatus {
    ACTIVE,
    SOLD,
    CANCELLED,
    EXPIRED,
    REMOVED;

    /** Reads a persisted status, treating any unknown value as removed. */
    public static ListingStatus parse(String value) {
        try {
            // valueOf throws NullPointerException for null and IllegalArgumentException for other
            // unknown names; catching RuntimeException sends both to REMOVED.
            return valueOf(value);
        } catch (RuntimeException unknown) {
            return REMOVED;
        }
    }
}
