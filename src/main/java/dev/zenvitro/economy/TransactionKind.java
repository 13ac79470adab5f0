/*
 * Names why a ledger entry was made. parse turns unknown or null names into VAULT instead of
 * throwing.
 */
package dev.zenvitro.economy;

public enum TransactionKind { PAY, GIVE, TAKE, SET, EXCHANGE, AH_SALE, AH_TAX, ESTATE_SALE,
    ESTATE_RENT, REFUND, ROLLBACK, MERGE, IMPORT, TOPUP, BONUS, VAULT;

    public static TransactionKind parse(String value) {
        try { return TransactionKind.valueOf(value); } catch (RuntimeException ignored) { return VAULT; }
    }
}
