/*
 * Records one balance change together with both parties' balances after it, an optional external
 * id and the id of the transaction that reversed it.
 */
package dev.zenvitro.economy;

import java.util.UUID;

/** Immutable ledger entry with post-change balances. */
public record Transaction(String id, long timestamp, TransactionKind kind, String currency,
                          UUID from, UUID to, long amount, long fromAfter, long toAfter,
                          String note, String externalId, String reversedBy) {
    /**
     * Returns a copy with the reversal mark set; the original record is left as it was.
     */
    public Transaction withReversedBy(String reversal) {
        return new Transaction(id, timestamp, kind, currency, from, to, amount,
            fromAfter, toAfter, note, externalId, reversal);
    }

    /**
     * Ids are the first 12 hex digits of a random UUID, so collisions are unlikely but not
     * impossible.
     */
    public static String newId() {
        String compact = UUID.randomUUID().toString().replace("-", "");
        return compact.substring(0, 12);
    }
}
