/*
 * Gives other plugins static access to this plugin's currencies, auction and estate listings,
 * leases, balances and money operations. Each entry point first calls plugin(), which yields null
 * unless the plugin instance exists, is enabled and has an economy service. When it is null, reads
 * return empty lists or zero and money operations return UNAVAILABLE. Each synchronous money call
 * passes through run, which resolves the currency, validates the amount and converts it to minor
 * units before invoking its Operation lambda. Each async variant hands the matching synchronous
 * call to the plugin's io executor.
 */
package dev.zenvitro.api;

import dev.zenvitro.ZenviTro;
import dev.zenvitro.auction.AuctionModule;
import dev.zenvitro.auction.Listing;
import dev.zenvitro.economy.Currency;
import dev.zenvitro.economy.TransactionKind;
import dev.zenvitro.economy.TransactionResult;
import dev.zenvitro.estate.EstateListing;
import dev.zenvitro.estate.EstateModule;
import dev.zenvitro.estate.Lease;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

/**
 * Static integration surface for other plugins.
 */
public final class ZenviTroAPI {

    private ZenviTroAPI() {}

    /**
     * Evaluated afresh on every call, so callers see UNAVAILABLE or empty results as soon as the
     * plugin is disabled or its economy service is absent.
     */
    private static ZenviTro plugin() {
        ZenviTro plugin = ZenviTro.getInstance();
        return plugin == null || !plugin.isEnabled() || plugin.economy() == null ? null : plugin;
    }

    /**
     * True while ZenviTro is enabled and its economy service is present.
     */
    public static boolean isAvailable() {
        return plugin() != null;
    }

    /** Configured currencies (empty until enabled). */
    public static List<Currency> getCurrencies() {
        ZenviTro plugin = plugin();
        // When the plugin is unavailable, callers get an immutable empty list.
        return plugin == null ? List.of() : plugin.currencies().all();
    }

    /** Active auction listings, newest first. */
    public static List<Listing> getAuctionListings() {
        ZenviTro plugin = plugin();
        AuctionModule auction = plugin == null ? null : plugin.auction();
        if (auction == null) {
            return List.of();
        }
        List<Listing> active = auction.service().active();
        // Sorts the list returned by active() in place, so that list must be mutable. The reversed
        // comparator puts the largest created value first; listings created at 100 and 200 come
        // back as 200, then 100. The caller receives an unmodifiable view.
        active.sort(Comparator.comparingLong(Listing::created).reversed());
        return Collections.unmodifiableList(active);
    }

    /** Active estate listings, newest first. */
    public static List<EstateListing> getEstateListings() {
        ZenviTro plugin = plugin();
        EstateModule estate = plugin == null ? null : plugin.estate();
        if (estate == null) {
            return List.of();
        }
        List<EstateListing> active = estate.service().active();
        // Same in-place newest-first ordering as the auction listings, keyed on created.
        active.sort(Comparator.comparingLong(EstateListing::created).reversed());
        return Collections.unmodifiableList(active);
    }

    /** A player's leases, oldest first. */
    public static List<Lease> getLeases(UUID player) {
        ZenviTro plugin = plugin();
        EstateModule estate = plugin == null ? null : plugin.estate();
        // A null player yields an empty list instead of a lookup.
        if (estate == null || player == null) {
            return List.of();
        }
        List<Lease> leases = estate.service().leasesOf(player);
        // Ascending on started, so the earliest lease comes first.
        leases.sort(Comparator.comparingLong(Lease::started));
        return Collections.unmodifiableList(leases);
    }

    /** Balance in whole currency units; zero for an unknown currency. */
    public static BigDecimal getBalance(UUID player, String currencyId) {
        ZenviTro plugin = plugin();
        // A null plugin leaves currency null, so this one check returns zero both for an
        // unavailable plugin and for an unknown currency id. That is also why plugin is non-null
        // on the return line.
        Currency currency = plugin == null ? null : plugin.currencies().get(currencyId);
        if (currency == null) {
            return BigDecimal.ZERO;
        }
        // The economy reports balances in minor units; toMajor turns them back into whole currency
        // units.
        return currency.toMajor(plugin.economy().balance(player, currency));
    }

    /**
     * Deposit whole-unit {@code amount} on the calling thread.
     * Use the async variants to avoid blocking the caller.
     */
    public static TransactionResult depositSync(UUID player, String currencyId, BigDecimal amount, String reason) {
        // The lambda supplies only the economy call and its transaction kind; every availability
        // and amount check happens in run.
        return run((plugin, currency, minor) -> plugin.economy()
                .deposit(player, currency, minor, TransactionKind.GIVE, reason), currencyId, amount);
    }

    /** Withdraw whole-unit {@code amount}; runs like {@link #depositSync}. */
    public static TransactionResult withdrawSync(UUID player, String currencyId, BigDecimal amount, String reason) {
        return run((plugin, currency, minor) -> plugin.economy()
                .withdraw(player, currency, minor, TransactionKind.TAKE, reason), currencyId, amount);
    }

    /** Transfer of whole-unit {@code amount}; runs like {@link #depositSync}. */
    public static TransactionResult transferSync(UUID from, UUID to, String currencyId,
                                                 BigDecimal amount, String reason) {
        return run((plugin, currency, minor) -> plugin.economy()
                .transfer(from, to, currency, minor, TransactionKind.PAY, reason), currencyId, amount);
    }

    /** Async deposit on ZenviTro's IO executor. */
    public static CompletableFuture<TransactionResult> deposit(UUID player, String currencyId,
                                                               BigDecimal amount, String reason) {
        return async(() -> depositSync(player, currencyId, amount, reason));
    }

    /** Async withdraw on ZenviTro's IO executor. */
    public static CompletableFuture<TransactionResult> withdraw(UUID player, String currencyId,
                                                                BigDecimal amount, String reason) {
        return async(() -> withdrawSync(player, currencyId, amount, reason));
    }

    /** Async transfer on ZenviTro's IO executor. */
    public static CompletableFuture<TransactionResult> transfer(UUID from, UUID to, String currencyId,
                                                                BigDecimal amount, String reason) {
        return async(() -> transferSync(from, to, currencyId, amount, reason));
    }

    /** Alias of {@link #depositSync}. */
    public static TransactionResult trySyncDeposit(UUID player, String currencyId, BigDecimal amount, String reason) {
        return depositSync(player, currencyId, amount, reason);
    }

    /** Alias of {@link #withdrawSync}. */
    public static TransactionResult trySyncWithdraw(UUID player, String currencyId, BigDecimal amount, String reason) {
        return withdrawSync(player, currencyId, amount, reason);
    }

    /** Alias of {@link #transferSync}. */
    public static TransactionResult trySyncTransfer(UUID from, UUID to, String currencyId,
                                                    BigDecimal amount, String reason) {
        return transferSync(from, to, currencyId, amount, reason);
    }

    /**
     * Checks run in order: availability, currency, then amount. A null, zero or negative amount
     * such as 0 or -5 returns INVALID_AMOUNT before any conversion is attempted.
     */
    private static TransactionResult run(Operation operation, String currencyId, BigDecimal amount) {
        ZenviTro plugin = plugin();
        if (plugin == null) {
            return TransactionResult.of(TransactionResult.Status.UNAVAILABLE);
        }
        Currency currency = plugin.currencies().get(currencyId);
        if (currency == null) {
            return TransactionResult.of(TransactionResult.Status.UNKNOWN_CURRENCY);
        }
        if (amount == null || amount.signum() <= 0) {
            return TransactionResult.of(TransactionResult.Status.INVALID_AMOUNT);
        }
        long minor;
        try {
            // Any ArithmeticException from converting whole units to a long minor amount is
            // reported as INVALID_AMOUNT rather than thrown to the caller.
            minor = currency.toMinor(amount);
        } catch (ArithmeticException tooLarge) {
            return TransactionResult.of(TransactionResult.Status.INVALID_AMOUNT);
        }
        return operation.apply(plugin, currency, minor);
    }

    /**
     * Availability is checked on the calling thread before submitting. The submitted task calls
     * the synchronous method, which checks again on the executor thread, so a disable in between
     * still yields UNAVAILABLE.
     */
    private static CompletableFuture<TransactionResult> async(Supplier<TransactionResult> task) {
        ZenviTro plugin = plugin();
        if (plugin == null) {
            return CompletableFuture.completedFuture(TransactionResult.of(TransactionResult.Status.UNAVAILABLE));
        }
        // task::get adapts the Supplier to the executor's submit method.
        return plugin.io().submit(task::get);
    }

    /**
     * Receives a plugin already checked as available, a resolved currency and a positive amount in
     * minor units.
     */
    private interface Operation {
        TransactionResult apply(ZenviTro plugin, Currency currency, long minor);
    }
}
