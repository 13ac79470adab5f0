/*
 * Declares how the ledger is loaded and saved: one account by id, a duplicate check on external
 * ids, one transaction by id, and a bulk save. Every operation may throw.
 */
package dev.zenvitro.economy;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Persistence boundary for the ledger. */
public interface EconomyStore {
    /**
     * StoredAccount has no id because loadAccount's caller already holds it. AccountSnapshot
     * carries the id so that save can handle many accounts at once.
     */
    record StoredAccount(String name, Map<String, Long> balances) { }

    record AccountSnapshot(UUID id, String name, Map<String, Long> balances) { }

    StoredAccount loadAccount(UUID id) throws Exception;

    boolean externalIdExists(String externalId) throws Exception;

    Transaction transaction(String id) throws Exception;

    /** Persists account balances, transactions and reversal marks. */
    void save(List<AccountSnapshot> accounts, List<Transaction> transactions,
              Map<String, String> reversals) throws Exception;
}
