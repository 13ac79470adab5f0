/*
 * Every balance change flows through this class: local moves run under per-account locks with
 * retry on eviction, external currencies are passed to a linked ExternalEconomy, and every change
 * is checked by the guard first. Applied changes become Transaction records that are put into
 * three shared maps and a queue, and the listener is called after the account locks are released.
 * Accounts are loaded on demand through the I/O thread and cached. flush() batch-writes dirty
 * account snapshots, queued transactions and reversal marks on that thread, and evictIdle() drops
 * clean accounts while holding the same lock that flush uses. Any operation that meets an evicted
 * account reloads it and tries again.
 */
package dev.zenvitro.economy;

import dev.zenvitro.storage.IoThread;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.logging.Logger;

/**
 * The engine of the economy module: every balance change — local or
 * external — goes through here, so the guard, the maximum-balance rules and
 * the transaction log apply to all of them.
 *
 * <p>Local balances live in memory (loaded on demand, batch-saved on the I/O
 * thread); external-managed currencies delegate to the linked plugin, which
 * owns the truth. A failed save leaves the in-memory changes queued for the
 * next flush.
 */
public class EconomyService {

    /** Can veto any balance change before it is applied. */
    public interface ChangeGuard {
        /**
         * Return false to veto. The delta is signed: move passes -amount for the paying side and
         * +amount for the receiving side, and set passes the new amount minus the balance it read.
         */
        boolean allow(UUID player, Currency currency, long delta, TransactionKind kind);
    }

    private final EconomyStore store;
    private final IoThread io;
    private final Logger logger;

    /**
     * Volatile so that a registry replaced through currencies(registry) is seen by other threads;
     * each method reads it again on each call.
     */
    private volatile CurrencyRegistry currencies;
    /**
     * The resident account cache. account() adds entries with putIfAbsent, and only evictIdle
     * removes them, so callers that reach the same id share one Account instance to lock on.
     */
    private final Map<UUID, Account> accounts = new ConcurrentHashMap<>();
    /**
     * Transactions waiting for the next flush, in the order record() added them; a failed flush
     * puts them back ahead of any newer ones.
     */
    private final ConcurrentLinkedQueue<Transaction> pending = new ConcurrentLinkedQueue<>();
    /**
     * Transaction id to record, kept until a flush has stored it, so rollback() and transaction()
     * can find records that are not in storage yet.
     */
    private final Map<String, Transaction> unsaved = new ConcurrentHashMap<>();
    /**
     * External id to transaction id for unsaved grants; give() checks this map as well as storage,
     * so an id is already known before its record is saved.
     */
    private final Map<String, String> unsavedExternal = new ConcurrentHashMap<>();
    /**
     * Original transaction id to reversal id, kept until a successful flush writes it as a mark;
     * rollback() and transaction() read it as well as the stored reversedBy.
     */
    private final Map<String, String> reversals = new ConcurrentHashMap<>();
    private final Map<String, ExternalEconomy> externals = new ConcurrentHashMap<>();
    /**
     * Makes give()'s check of the external id and its move one step, so two grants with the same
     * id cannot both pass the check.
     */
    private final Object externalLock = new Object();
    /**
     * Serializes rollbacks so the same transaction cannot pass the already-reversed check twice at
     * once.
     */
    private final Object rollbackLock = new Object();
    /**
     * Held by flush() and evictIdle(), so an account whose dirty flag a running flush has cleared
     * is not evicted before that save has succeeded or failed.
     */
    private final Object flushLock = new Object();

    /**
     * The default guard allows every change; the default listener below ignores every transaction.
     */
    private volatile ChangeGuard guard = (player, currency, delta, kind) -> true;
    private volatile Consumer<Transaction> listener = transaction -> { };

    public EconomyService(EconomyStore store, IoThread io, CurrencyRegistry currencies,
                          Logger logger) {
        this.store = store;
        this.io = io;
        this.currencies = currencies;
        this.logger = logger;
    }

    public CurrencyRegistry currencies() {
        return currencies;
    }

    /**
     * After a swap, currencies missing from the new registry are unknown to get(), so rollback()
     * of their transactions returns UNKNOWN_CURRENCY.
     */
    public void currencies(CurrencyRegistry registry) {
        this.currencies = registry;
    }

    public void guard(ChangeGuard guard) {
        // Null restores the allow-all guard, so the guard field never needs a null check.
        this.guard = guard == null ? (player, currency, delta, kind) -> true : guard;
    }

    /** Called with every recorded transaction, on the calling thread. */
    public void listener(Consumer<Transaction> listener) {
        this.listener = listener == null ? transaction -> { } : listener;
    }

    /**
     * Null unlinks the currency: balance() then reports 0 for it and moves return UNAVAILABLE.
     */
    public void external(String currencyId, ExternalEconomy economy) {
        if (economy == null) {
            externals.remove(currencyId);
        } else {
            externals.put(currencyId, economy);
        }
    }

    /** The account, loading it from storage on a miss. */
    public Account account(UUID id) {
        // Cache hit: no storage access.
        Account account = accounts.get(id);
        if (account != null) {
            account.touch();
            return account;
        }
        EconomyStore.StoredAccount stored;
        try {
            // Cache miss: the load runs on the I/O thread, and the caller blocks until it returns
            // or throws.
            stored = io.call(() -> store.loadAccount(id));
        } catch (Exception failure) {
            // Any load failure becomes an unchecked exception; loadOrNull() turns it into null,
            // and callers map that to UNAVAILABLE or false.
            throw new IllegalStateException(
                "Could not load the account of " + id + ": " + failure.getMessage(), failure);
        }
        // A null stored record means the player has no saved data: the account starts with a null
        // name and null balances.
        Account created = new Account(id, stored == null ? null : stored.name(),
            stored == null ? null : stored.balances());
        // When two threads load the same id at once, the first instance put in wins and both
        // callers get it, so all locking happens on the cached object.
        Account existing = accounts.putIfAbsent(id, created);
        return existing != null ? existing : created;
    }

    /** The cached account, if resident — never touches storage. */
    public Account cached(UUID id) {
        return accounts.get(id);
    }

    public boolean loaded(UUID id) {
        return accounts.containsKey(id);
    }

    /**
     * Records the player's name and fills in missing starting balances of the
     * local currencies.
     */
    public void ensure(UUID id, String name) {
        Account account = account(id);
        synchronized (account) {
            // A changed name marks the account dirty so that the next flush saves it.
            if (name != null && !name.equals(account.name())) {
                account.name(name);
                account.dirty(true);
            }
            // Only local currencies the account lacks get their starting balance; existing
            // balances are left alone, and external currencies are skipped because their plugin
            // holds the balance.
            for (Currency currency : currencies.all()) {
                if (!currency.external() && !account.has(currency.id())) {
                    account.put(currency, currency.startingBalance());
                }
            }
        }
    }

    /** Current balance; external currencies are answered by their plugin. */
    public long balance(UUID id, Currency currency) {
        if (currency.external()) {
            ExternalEconomy external = externals.get(currency.id());
            // An unlinked or unavailable plugin reads as 0, not as an error.
            return external == null || !external.available() ? 0L : external.balance(id);
        }
        Account account = account(id);
        // Reads under the account monitor, the same one every writer holds.
        synchronized (account) {
            return account.get(currency);
        }
    }

    /**
     * The balance without loading from storage: -1 when the account is not
     * cached. External currencies are asked from their plugin.
     */
    public long cachedBalance(UUID id, Currency currency) {
        if (currency.external()) {
            // External balances do not depend on the cache, so this is the same query as
            // balance().
            return balance(id, currency);
        }
        Account account = accounts.get(id);
        if (account == null) {
            // -1 tells "not resident" apart from a real zero balance.
            return -1L;
        }
        synchronized (account) {
            return account.get(currency);
        }
    }

    // ---- Operations --------------------------------------------------------

    public TransactionResult deposit(UUID to, Currency currency, long amount,
                                     TransactionKind kind, String note) {
        // A null source means money enters the economy.
        return move(null, to, currency, amount, kind, note, null, false);
    }

    public TransactionResult withdraw(UUID from, Currency currency, long amount,
                                      TransactionKind kind, String note) {
        // A null target means money leaves the economy.
        return move(from, null, currency, amount, kind, note, null, false);
    }

    /** A player-to-player transfer (the {@code /pay} semantics). */
    public TransactionResult transfer(UUID from, UUID to, Currency currency, long amount,
                                      TransactionKind kind, String note) {
        if (currency == null) {
            return TransactionResult.of(TransactionResult.Status.UNKNOWN_CURRENCY);
        }
        // Only PAY checks the transferable flag; other kinds passed to transfer() skip it.
        if (kind == TransactionKind.PAY && !currency.transferable()) {
            return TransactionResult.of(TransactionResult.Status.NOT_TRANSFERABLE);
        }
        return move(from, to, currency, amount, kind, note, null, false);
    }

    /**
     * An external grant, idempotent by transaction id: an id that was already
     * applied is refused (ALREADY_APPLIED) without moving anything.
     */
    public TransactionResult give(UUID to, Currency currency, long amount,
                                  TransactionKind kind, String note, String externalId) {
        // Without an external id there is no idempotency check; this is a plain deposit.
        if (externalId == null || externalId.isBlank()) {
            return move(null, to, currency, amount, kind, note, null, false);
        }
        synchronized (externalLock) {
            try {
                // The unsaved map covers grants not yet flushed, and the store covers saved ones.
                // The storage query runs on the I/O thread while externalLock is held.
                if (unsavedExternal.containsKey(externalId)
                    || io.call(() -> store.externalIdExists(externalId))) {
                    return TransactionResult.of(TransactionResult.Status.ALREADY_APPLIED);
                }
            } catch (Exception failure) {
                logger.warning("Could not check transaction id " + externalId + ": "
                    + failure.getMessage());
                // If the check cannot be completed, the grant is refused rather than risk applying
                // it twice.
                return TransactionResult.of(TransactionResult.Status.UNAVAILABLE);
            }
            // The move runs inside externalLock and record() adds the id to unsavedExternal, so a
            // concurrent give with the same id sees it after this returns.
            return move(null, to, currency, amount, kind, note, externalId, false);
        }
    }

    /** Sets a balance (checked against the guard; the max balance cap applies). */
    public TransactionResult set(UUID id, Currency currency, long amount, String note) {
        if (currency == null) {
            return TransactionResult.of(TransactionResult.Status.UNKNOWN_CURRENCY);
        }
        // Example: with maxBalance 1000, an amount of 1200 gives MAX_BALANCE and -5 gives
        // INVALID_AMOUNT; 0 and 1000 are accepted.
        if (amount < 0 || amount > currency.maxBalance()) {
            return TransactionResult.of(amount < 0 ? TransactionResult.Status.INVALID_AMOUNT
                : TransactionResult.Status.MAX_BALANCE);
        }
        if (currency.external()) {
            // External currencies become a delta move. Example: balance 300, target 100 gives
            // delta -200, which is a withdrawal of 200. On success the reported balance is
            // replaced by the requested amount.
            long delta = amount - balance(id, currency);
            if (delta == 0) {
                return TransactionResult.success(amount, List.of());
            }
            TransactionResult result = delta > 0
                ? move(null, id, currency, delta, TransactionKind.SET, note, null, false)
                : move(id, null, currency, -delta, TransactionKind.SET, note, null, false);
            return result.success() ? TransactionResult.success(amount, result.transactions())
                : result;
        }
        // Local path: the current balance is read once to ask the guard.
        Account current = loadOrNull(id);
        if (current == null) {
            return TransactionResult.of(TransactionResult.Status.UNAVAILABLE);
        }
        long before;
        synchronized (current) {
            before = current.get(currency);
        }
        // The guard is asked outside the account lock with the delta from this read, and is
        // skipped when the balance already equals the amount.
        if (before != amount
            && !guard.allow(id, currency, amount - before, TransactionKind.SET)) {
            return TransactionResult.of(TransactionResult.Status.CANCELLED);
        }
        // Retry loop: an account evicted between loading and locking is a stale instance, so
        // continue fetches a fresh one.
        while (true) {
            Account account = loadOrNull(id);
            if (account == null) {
                return TransactionResult.of(TransactionResult.Status.UNAVAILABLE);
            }
            Transaction logged;
            synchronized (account) {
                if (account.evicted()) {
                    continue;
                }
                long old = account.get(currency);
                if (old == amount) {
                    return TransactionResult.success(amount, List.of());
                }
                account.put(currency, amount);
                boolean up = amount > old;
                // SET is logged as a movement. Example: old 500, new 200 gives from=id, amount
                // 300, fromAfter 200. Raising 200 to 500 gives to=id and toAfter 500.
                logged = new Transaction(Transaction.newId(), System.currentTimeMillis(),
                    TransactionKind.SET, currency.id(), up ? null : id, up ? id : null,
                    Math.abs(amount - old), up ? 0 : amount, up ? amount : 0, note, null, null);
                // Recorded while the lock is held, so the queue order matches the order in which
                // this account's changes were applied.
                record(logged);
            }
            // The listener runs after the monitor is released, so it can call back into the
            // service without holding the account lock.
            listener.accept(logged);
            return TransactionResult.success(amount, List.of(logged));
        }
    }

    /**
     * Imports a balance only while it is still {@code 0} or the starting
     * balance; anything else is left alone. The amount is capped at the max
     * balance. Returns false when the import was refused.
     */
    public boolean importBalance(UUID id, String name, Currency currency, long amount) {
        // Imports apply only to local currencies and non-negative amounts.
        if (currency == null || currency.external() || amount < 0) {
            return false;
        }
        while (true) {
            Account account = loadOrNull(id);
            if (account == null) {
                return false;
            }
            Transaction logged;
            synchronized (account) {
                if (account.evicted()) {
                    continue;
                }
                long old = account.get(currency);
                // Example: with startingBalance 100, a balance of 0 or 100 can be replaced, but
                // 150 is left alone and false is returned.
                if (old != 0 && old != currency.startingBalance()) {
                    return false;
                }
                // Capped rather than refused: importing 5000 with maxBalance 1000 stores 1000.
                long value = Math.min(amount, currency.maxBalance());
                if (name != null && account.name() == null) {
                    account.name(name);
                }
                account.put(currency, value);
                // When the value already matches, the name may still have been filled in, but no
                // transaction is logged and true is returned.
                if (old == value) {
                    return true;
                }
                boolean up = value > old;
                logged = new Transaction(Transaction.newId(), System.currentTimeMillis(),
                    TransactionKind.IMPORT, currency.id(), up ? null : id, up ? id : null,
                    Math.abs(value - old), up ? 0 : value, up ? value : 0, "import", null, null);
                record(logged);
            }
            listener.accept(logged);
            return true;
        }
    }

    /**
     * Converts between two currencies: one debit, one credit. For local
     * currencies both are checked (funds and max balance) before anything is
     * recorded, as two EXCHANGE transactions.
     */
    public TransactionResult convert(UUID id, Currency from, long fromAmount, Currency to,
                                     long toAmount, String note) {
        if (from == null || to == null) {
            return TransactionResult.of(TransactionResult.Status.UNKNOWN_CURRENCY);
        }
        // Converting a currency into itself counts as an invalid amount.
        if (fromAmount <= 0 || toAmount <= 0 || from.id().equals(to.id())) {
            return TransactionResult.of(TransactionResult.Status.INVALID_AMOUNT);
        }
        // Both sides are guarded before anything moves; on the external path, move() asks the
        // guard again for each side.
        if (!guard.allow(id, from, -fromAmount, TransactionKind.EXCHANGE)
            || !guard.allow(id, to, toAmount, TransactionKind.EXCHANGE)) {
            return TransactionResult.of(TransactionResult.Status.CANCELLED);
        }
        if (from.external() || to.external()) {
            // External currencies can't be moved atomically: debit, and refund
            // when the credit side fails.
            TransactionResult taken = move(id, null, from, fromAmount, TransactionKind.EXCHANGE,
                note, null, false);
            if (!taken.success()) {
                return taken;
            }
            TransactionResult added = move(null, id, to, toAmount, TransactionKind.EXCHANGE,
                note, null, false);
            if (added.success()) {
                return TransactionResult.success(added.balance(),
                    concat(taken.transactions(), added.transactions()));
            }
            // The refund puts fromAmount back as a REFUND transaction; the caller still receives
            // the failed credit's status.
            move(null, id, from, fromAmount, TransactionKind.REFUND, "exchange failed",
                null, false);
            return added;
        }
        while (true) {
            Account account = loadOrNull(id);
            if (account == null) {
                return TransactionResult.of(TransactionResult.Status.UNAVAILABLE);
            }
            List<Transaction> logged = new ArrayList<>();
            long result;
            synchronized (account) {
                if (account.evicted()) {
                    continue;
                }
                long fromBalance = account.get(from);
                long toBalance = account.get(to);
                if (fromBalance < fromAmount) {
                    return TransactionResult.of(TransactionResult.Status.INSUFFICIENT_FUNDS,
                        fromBalance);
                }
                // Written as a subtraction so the sum cannot overflow. Example: max 1000, balance
                // 950, adding 100 gives 950 > 900, so MAX_BALANCE.
                if (toBalance > to.maxBalance() - toAmount) {
                    return TransactionResult.of(TransactionResult.Status.MAX_BALANCE, toBalance);
                }
                // Both balances change under one lock, after both checks, so either both sides
                // apply or neither does.
                account.put(from, fromBalance - fromAmount);
                account.put(to, toBalance + toAmount);
                long now = System.currentTimeMillis();
                // A debit and a credit record with the same timestamp; each fills only its own
                // side's after-balance.
                logged.add(new Transaction(Transaction.newId(), now, TransactionKind.EXCHANGE,
                    from.id(), id, null, fromAmount, fromBalance - fromAmount, 0, note, null, null));
                logged.add(new Transaction(Transaction.newId(), now, TransactionKind.EXCHANGE,
                    to.id(), null, id, toAmount, 0, toBalance + toAmount, note, null, null));
                logged.forEach(this::record);
                // The result reports the credited currency's new balance.
                result = toBalance + toAmount;
            }
            logged.forEach(listener);
            return TransactionResult.success(result, logged);
        }
    }

    /**
     * Reverses a transaction with the exact reverse movement; refused when it
     * is already reversed, unknown, or would violate funds/balance rules
     * (unless {@code partial}, which moves whatever fits).
     */
    public TransactionResult rollback(String id, boolean partial) {
        synchronized (rollbackLock) {
            // Unflushed transactions are looked up first, so they can be rolled back before they
            // reach storage.
            Transaction original = unsaved.get(id);
            if (original == null) {
                try {
                    original = io.call(() -> store.transaction(id));
                } catch (Exception failure) {
                    logger.warning("Could not read transaction " + id + ": " + failure.getMessage());
                    return TransactionResult.of(TransactionResult.Status.UNAVAILABLE);
                }
            }
            if (original == null) {
                return TransactionResult.of(TransactionResult.Status.NOT_FOUND);
            }
            // A stored reversedBy covers saved reversals, and the reversals map covers those not
            // yet flushed.
            if (original.reversedBy() != null || reversals.containsKey(id)) {
                return TransactionResult.of(TransactionResult.Status.ALREADY_REVERSED);
            }
            Currency currency = currencies.get(original.currency());
            if (currency == null) {
                return TransactionResult.of(TransactionResult.Status.UNKNOWN_CURRENCY);
            }
            // Source and target are swapped. Example: a transfer A to B of 50 becomes a ROLLBACK
            // from B to A of 50; with partial and B holding 30, 30 moves back. A deposit reverses
            // as a withdrawal.
            TransactionResult result = move(original.to(), original.from(), currency,
                original.amount(), TransactionKind.ROLLBACK, "rollback " + id, null, partial);
            if (result.success()) {
                String reversal = result.transaction().id();
                // The mark goes into reversals for the next flush, and the unsaved copy is updated
                // so later lookups see it as reversed.
                reversals.put(id, reversal);
                unsaved.computeIfPresent(id, (key, value) -> value.withReversedBy(reversal));
            }
            return result;
        }
    }

    /** Merges all local balances of {@code from} into {@code to}, logged. */
    public TransactionResult merge(UUID from, UUID to) {
        if (from.equals(to)) {
            return TransactionResult.of(TransactionResult.Status.SAME_ACCOUNT);
        }
        while (true) {
            // Both accounts are loaded outside any lock; withLocks then takes them in UUID order.
            Account source = loadOrNull(from);
            Account target = loadOrNull(to);
            if (source == null || target == null) {
                return TransactionResult.of(TransactionResult.Status.UNAVAILABLE);
            }
            List<Transaction> logged = new ArrayList<>();
            TransactionResult result = withLocks(source, target, () -> {
                if (source.evicted() || target.evicted()) {
                    return null; // stale locks: reload and retry
                }
                // Every local currency is checked first, so a cap hit in any currency refuses the
                // whole merge before anything changes.
                for (Currency currency : currencies.all()) {
                    if (currency.external()) {
                        continue;
                    }
                    // Overflow-safe cap check. Example: max 1000, target 700, source 400 gives 700
                    // > 600, so MAX_BALANCE.
                    if (target.get(currency) > currency.maxBalance() - source.get(currency)) {
                        return TransactionResult.of(TransactionResult.Status.MAX_BALANCE);
                    }
                }
                long now = System.currentTimeMillis();
                for (Currency currency : currencies.all()) {
                    if (currency.external()) {
                        continue;
                    }
                    // The source is zeroed for every local currency; a zero or negative source
                    // balance is set to 0 without a transaction.
                    long amount = source.get(currency);
                    source.put(currency, 0);
                    if (amount <= 0) {
                        continue;
                    }
                    long after = target.get(currency) + amount;
                    target.put(currency, after);
                    // Each MERGE record has fromAfter 0 and the target's new balance as toAfter.
                    Transaction transaction = new Transaction(Transaction.newId(), now,
                        TransactionKind.MERGE, currency.id(), from, to, amount, 0, after,
                        "merge", null, null);
                    record(transaction);
                    logged.add(transaction);
                }
                // The balance in the result is 0 because the merge spans several currencies.
                return TransactionResult.success(0, logged);
            });
            if (result == null) {
                continue; // a lock went stale
            }
            logged.forEach(listener);
            return result;
        }
    }

    /**
     * Shared path for every single-leg and two-leg movement: validates input, asks the guard for
     * each side with a signed delta, then sends external currencies to moveExternal or runs the
     * locked local update.
     */
    private TransactionResult move(UUID from, UUID to, Currency currency, long amount,
                                   TransactionKind kind, String note, String externalId,
                                   boolean partial) {
        if (currency == null) {
            return TransactionResult.of(TransactionResult.Status.UNKNOWN_CURRENCY);
        }
        if (amount <= 0) {
            return TransactionResult.of(TransactionResult.Status.INVALID_AMOUNT);
        }
        // At least one side must be set; a movement with neither side is refused as invalid.
        if (from == null && to == null) {
            return TransactionResult.of(TransactionResult.Status.INVALID_AMOUNT);
        }
        if (from != null && from.equals(to)) {
            return TransactionResult.of(TransactionResult.Status.SAME_ACCOUNT);
        }
        if (from != null && !guard.allow(from, currency, -amount, kind)) {
            return TransactionResult.of(TransactionResult.Status.CANCELLED);
        }
        if (to != null && !guard.allow(to, currency, amount, kind)) {
            return TransactionResult.of(TransactionResult.Status.CANCELLED);
        }
        if (currency.external()) {
            return moveExternal(from, to, currency, amount, kind, note, externalId);
        }
        while (true) {
            // A null side stays null, and withLocks then locks only the other account.
            Account source = from == null ? null : loadOrNull(from);
            Account target = to == null ? null : loadOrNull(to);
            if ((from != null && source == null) || (to != null && target == null)) {
                return TransactionResult.of(TransactionResult.Status.UNAVAILABLE);
            }
            // A one-element array so the lambda can return the transaction; it stays null when the
            // body refuses or finds a stale lock.
            Transaction[] logged = new Transaction[1];
            TransactionResult result = withLocks(source, target, () -> {
                if ((source != null && source.evicted()) || (target != null && target.evicted())) {
                    return null; // stale locks: reload and retry
                }
                long fromBalance = source == null ? 0 : source.get(currency);
                long toBalance = target == null ? 0 : target.get(currency);
                long moved = amount;
                // Partial takes what the source holds. Example: balance 30, amount 50 moves 30; a
                // balance of 0 or below leaves nothing to take, so it is refused.
                if (source != null && fromBalance < moved) {
                    if (!partial || fromBalance <= 0) {
                        return TransactionResult.of(TransactionResult.Status.INSUFFICIENT_FUNDS,
                            fromBalance);
                    }
                    moved = fromBalance;
                }
                // Partial fills up to the cap. Example: max 1000, target 980, moved 50 moves 20; a
                // target already at the cap is refused.
                if (target != null && toBalance > currency.maxBalance() - moved) {
                    if (!partial || toBalance >= currency.maxBalance()) {
                        return TransactionResult.of(TransactionResult.Status.MAX_BALANCE,
                            toBalance);
                    }
                    moved = currency.maxBalance() - toBalance;
                }
                if (source != null) {
                    source.put(currency, fromBalance - moved);
                }
                if (target != null) {
                    target.put(currency, toBalance + moved);
                }
                // The after-balances use the moved amount, which partial may have reduced; a
                // missing side is logged as 0.
                logged[0] = new Transaction(Transaction.newId(), System.currentTimeMillis(),
                    kind, currency.id(), from, to, moved,
                    source == null ? 0 : fromBalance - moved,
                    target == null ? 0 : toBalance + moved, note, externalId, null);
                record(logged[0]);
                // The reported balance is the source's remainder when there is a source, otherwise
                // the target's new balance.
                return TransactionResult.success(source != null ? fromBalance - moved
                    : toBalance + moved, List.of(logged[0]));
            });
            if (result == null) {
                continue; // a lock went stale
            }
            // The listener is called only when a transaction was recorded, and after the locks are
            // released.
            if (logged[0] != null) {
                listener.accept(logged[0]);
            }
            return result;
        }
    }

    /**
     * No account locks here: the plugin's withdraw and deposit run one after the other, and the
     * after-balances are read back from the plugin for the log.
     */
    private TransactionResult moveExternal(UUID from, UUID to, Currency currency, long amount,
                                           TransactionKind kind, String note, String externalId) {
        ExternalEconomy external = externals.get(currency.id());
        if (external == null || !external.available()) {
            return TransactionResult.of(TransactionResult.Status.UNAVAILABLE);
        }
        if (from != null && !external.withdraw(from, amount)) {
            // A refused withdrawal reports the payer's current plugin balance.
            return TransactionResult.of(TransactionResult.Status.INSUFFICIENT_FUNDS,
                external.balance(from));
        }
        if (to != null && !external.deposit(to, amount)) {
            if (from != null) {
                // When the deposit fails after a withdrawal, the payer is credited again and
                // FAILED is returned; that credit's return value is not examined.
                external.deposit(from, amount); // give the funds back
            }
            return TransactionResult.of(TransactionResult.Status.FAILED);
        }
        long fromAfter = from == null ? 0 : external.balance(from);
        long toAfter = to == null ? 0 : external.balance(to);
        Transaction transaction = new Transaction(Transaction.newId(), System.currentTimeMillis(),
            kind, currency.id(), from, to, amount, fromAfter, toAfter, note, externalId, null);
        record(transaction);
        listener.accept(transaction);
        return TransactionResult.success(from != null ? fromAfter : toAfter, List.of(transaction));
    }

    /**
     * Puts a transaction into the unsaved map, the external-id map when it has an id, and the
     * pending queue; local moves call this while holding their account locks.
     */
    private void record(Transaction transaction) {
        unsaved.put(transaction.id(), transaction);
        if (transaction.externalId() != null) {
            unsavedExternal.put(transaction.externalId(), transaction.id());
        }
        pending.add(transaction);
    }

    /**
     * Load failures are logged and turned into null; callers report UNAVAILABLE or false.
     */
    private Account loadOrNull(UUID id) {
        try {
            return account(id);
        } catch (RuntimeException failure) {
            logger.warning(failure.getMessage());
            return null;
        }
    }

    /** Locks both accounts in a fixed order (no deadlocks) around the action. */
    private static <R> R withLocks(Account x, Account y, Supplier<R> body) {
        // With one side null, only the other account is locked. With two, they are ordered by
        // UUID, so transfers A to B and B to A take the monitors in the same order.
        Account first = x == null ? y : x;
        Account second = x == null ? null : y;
        if (second != null && first.id().compareTo(second.id()) > 0) {
            Account swap = first;
            first = second;
            second = swap;
        }
        synchronized (first) {
            if (second == null) {
                return body.get();
            }
            synchronized (second) {
                return body.get();
            }
        }
    }

    /**
     * Copies into a new ArrayList because results hold List.of lists, which cannot be added to.
     */
    private static List<Transaction> concat(List<Transaction> a, List<Transaction> b) {
        List<Transaction> all = new ArrayList<>(a);
        all.addAll(b);
        return all;
    }

    // ---- History, persistence ----------------------------------------------

    public Transaction transaction(String id) throws Exception {
        // Unsaved records take priority over storage; the storage read runs on the I/O thread and
        // may throw.
        Transaction transaction = unsaved.get(id);
        if (transaction == null) {
            transaction = io.call(() -> store.transaction(id));
        }
        // Applies an unflushed reversal mark to a record that does not carry one yet.
        if (transaction != null && transaction.reversedBy() == null && reversals.containsKey(id)) {
            transaction = transaction.withReversedBy(reversals.get(id));
        }
        return transaction;
    }

    /**
     * The number of recorded transactions not yet handed to a flush.
     */
    public int pendingCount() {
        return pending.size();
    }

    /** Snapshots every dirty account and batch-saves transactions and marks. */
    public void flush() {
        // Off ZenviTro-IO the flush is handed to it, so no thread holds the lock while it waits
        // for ZenviTro-IO, whose own queued flush may be waiting for that lock.
        if (!io.isIoThread() && !io.isShutdown()) {
            try {
                // io.call blocks until the nested flush has run on the I/O thread; that flush
                // handles its own save failures, so only a failed hand-off reaches this catch.
                io.call(() -> {
                    flush();
                    return null;
                });
            } catch (Exception failure) {
                logger.warning("Could not save balances (will retry): " + failure.getMessage());
            }
            return;
        }
        // One flush at a time; evictIdle waits here too.
        synchronized (flushLock) {
            List<EconomyStore.AccountSnapshot> snapshots = new ArrayList<>();
            List<Account> taken = new ArrayList<>();
            for (Account account : accounts.values()) {
                // Each snapshot is taken under the account's lock and its dirty flag cleared right
                // away; taken remembers these accounts so a failed save can mark them dirty again.
                synchronized (account) {
                    if (!account.dirty()) {
                        continue;
                    }
                    snapshots.add(new EconomyStore.AccountSnapshot(account.id(), account.name(),
                        account.snapshot()));
                    account.dirty(false);
                    taken.add(account);
                }
            }
            List<Transaction> transactions = new ArrayList<>();
            Transaction next;
            // Drains the queue; transactions recorded after this stay queued for the next flush.
            while ((next = pending.poll()) != null) {
                transactions.add(next);
            }
            // A copy of the marks: reversals added during the save are not removed afterwards.
            Map<String, String> marks = new HashMap<>(reversals);
            if (snapshots.isEmpty() && transactions.isEmpty() && marks.isEmpty()) {
                return;
            }
            try {
                io.call(() -> {
                    // Snapshots, transactions and marks are written in a single store.save call on
                    // the I/O thread.
                    store.save(snapshots, transactions, marks);
                    return null;
                });
                // Only the saved transactions leave the unsaved maps; give() and rollback() then
                // find them in storage.
                for (Transaction transaction : transactions) {
                    unsaved.remove(transaction.id());
                    if (transaction.externalId() != null) {
                        unsavedExternal.remove(transaction.externalId());
                    }
                }
                // The two-argument remove runs for each mark, so an entry is removed only if it
                // still maps to the saved reversal id.
                marks.forEach(reversals::remove);
            } catch (Exception failure) {
                logger.warning("Could not save balances (will retry): " + failure.getMessage());
                // On failure the snapshotted accounts are marked dirty again, and the unsaved maps
                // keep their entries.
                for (Account account : taken) {
                    synchronized (account) {
                        account.dirty(true); // saved again on the next flush
                    }
                }
                // Newer transactions are drained and added after the failed batch, so the queue
                // keeps the order: the failed batch, then later ones.
                List<Transaction> later = new ArrayList<>();
                Transaction newer;
                while ((newer = pending.poll()) != null) {
                    later.add(newer);
                }
                pending.addAll(transactions);
                pending.addAll(later);
            }
        }
    }

    // ---- Cache eviction --------------------------------------------------

    /**
     * Evicts least recently used accounts until the cache holds {@code max},
     * skipping those {@code keep} accepts. Dirty accounts wait for the flush,
     * so an eviction never requires synchronous storage access. It waits for a running flush,
     * whose accounts read as clean until their save has succeeded or failed.
     */
    public void evictIdle(Predicate<UUID> keep, int max) {
        // Nothing to do while the cache is within the limit.
        if (accounts.size() <= max) {
            return;
        }
        List<Account> candidates = new ArrayList<>(accounts.values());
        // The access times are read once, so accounts touched during the sort keep their keys.
        Map<Account, Long> access = new HashMap<>();
        candidates.forEach(account -> access.put(account, account.lastAccess()));
        // Sorted from the oldest access time, so the least recently used accounts are tried first.
        candidates.sort(Comparator.comparingLong(access::get));
        // Holding flushLock means no flush is between clearing a dirty flag and learning the
        // save's outcome.
        synchronized (flushLock) {
            for (Account account : candidates) {
                // Stops as soon as the cache is down to max; kept and dirty accounts do not count
                // toward reaching it.
                if (accounts.size() <= max) {
                    return;
                }
                if (keep.test(account.id())) {
                    continue;
                }
                synchronized (account) {
                    if (account.dirty()) {
                        continue;
                    }
                    // evict() marks the instance stale so threads that loaded it earlier see
                    // evicted() under the lock and reload; the two-argument remove deletes the
                    // entry only if it still maps to this instance.
                    account.evict();
                    accounts.remove(account.id(), account);
                }
            }
        }
    }

    public int cachedCount() {
        return accounts.size();
    }

    /** A cached account owner's UUID by (case-insensitive) name, or null. */
    public UUID cachedByName(String name) {
        // A linear scan of resident accounts only; the first account whose name matches is
        // returned.
        for (Account account : accounts.values()) {
            if (account.name() != null && account.name().equalsIgnoreCase(name)) {
                return account.id();
            }
        }
        return null;
    }
}
