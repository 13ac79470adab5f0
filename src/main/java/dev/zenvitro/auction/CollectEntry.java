package dev.zenvitro.auction;

import java.util.UUID;

/**
 * One collect box row: a serialized item stack kept for its owner, with the reason it was stored.
 * {@link #reason()} is one of the constants below.
 */
public record CollectEntry(long id, UUID owner, byte[] item, String reason, long timestamp) {

    /**
     * These strings are written as-is into collect_box.reason, so renaming one leaves older rows
     * with the old text.
     */
    public static final String EXPIRED = "EXPIRED";
    public static final String CANCELLED = "CANCELLED";
    public static final String REMOVED = "REMOVED";
    public static final String FULL_INVENTORY = "FULL_INVENTORY";
    public static final String PURCHASE = "PURCHASE";
}
