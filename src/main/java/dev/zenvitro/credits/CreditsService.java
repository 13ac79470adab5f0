/*
 * Runs credit operations through EconomyService: exchanging credits into the primary currency,
 * gifting credits, and top-ups with a percentage bonus. Settings are fetched from the supplier on
 * every call, so changed values apply without rebuilding the service. When no credits currency is
 * configured, each operation returns an UNKNOWN_CURRENCY result or a zero value instead of
 * touching balances.
 */
package dev.zenvitro.credits;

import dev.zenvitro.economy.Currency;
import dev.zenvitro.economy.EconomyService;
import dev.zenvitro.economy.TransactionKind;
import dev.zenvitro.economy.TransactionResult;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.UUID;
import java.util.function.Supplier;

/**
 * Premium credits: buying them, converting them into the server currency,
 * and gifting them to another player.
 */
public final class CreditsService {

    /** Live view of the {@code credits} settings block. */
    public record Settings(boolean exchangeEnabled, double rate, double min, double bonusPercent) {
    }

    private final EconomyService economy;
    /**
     * This is read through get() at each use, never stored.
     */
    private final Supplier<Settings> settings;

    public CreditsService(EconomyService economy, Supplier<Settings> settings) {
        this.economy = economy;
        this.settings = settings;
    }

    public Currency credits() {
        return economy.currencies().credits();
    }

    public boolean enabled() {
        return credits() != null;
    }

    /** Smallest block that may be exchanged, in credit minor units. */
    public long minimumExchange() {
        Currency credits = credits();
        // The minimum is floored at one minor unit. For example, min 0.004 with two decimals
        // rounds half-up to 0, and max raises it to 1.
        return credits == null ? 0 : Math.max(1, credits.toMinor(settings.get().min()));
    }

    /** Worth of {@code creditsMinor} in the primary currency, in its minor units. */
    public long exchangeValue(long creditsMinor) {
        Currency credits = credits();
        Currency primary = economy.currencies().primary();
        if (credits == null || primary == null) {
            return 0;
        }
        // Credits in major units times the rate, truncated toward zero at the primary currency's
        // decimals. For example, 150 minor credits (1.50) at rate 3.333 gives 4.9995, which
        // becomes 4.99, or 499 minor units.
        BigDecimal value = credits.toMajor(creditsMinor).multiply(BigDecimal.valueOf(settings.get().rate()));
        return primary.toMinor(value.setScale(primary.decimals(), RoundingMode.DOWN));
    }

    public TransactionResult exchange(UUID player, long creditsMinor) {
        Currency credits = credits();
        Currency primary = economy.currencies().primary();
        // Exchanging a currency into itself is reported as an unknown currency.
        if (credits == null || primary == null || credits.id().equals(primary.id())) {
            return TransactionResult.of(TransactionResult.Status.UNKNOWN_CURRENCY);
        }
        if (!settings.get().exchangeEnabled()) {
            return TransactionResult.of(TransactionResult.Status.FAILED);
        }
        if (creditsMinor < minimumExchange()) {
            return TransactionResult.of(TransactionResult.Status.INVALID_AMOUNT);
        }
        long output = exchangeValue(creditsMinor);
        // A small block at a low rate can truncate to zero, so it is refused rather than converted
        // for nothing.
        if (output <= 0) {
            return TransactionResult.of(TransactionResult.Status.INVALID_AMOUNT);
        }
        return economy.convert(player, credits, creditsMinor, primary, output, "credits exchange");
    }

    public TransactionResult send(UUID from, UUID to, long creditsMinor) {
        Currency credits = credits();
        if (credits == null) {
            return TransactionResult.of(TransactionResult.Status.UNKNOWN_CURRENCY);
        }
        // The gift is recorded as PAY, which is one of the kinds in AlertService.WATCHED.
        return economy.transfer(from, to, credits, creditsMinor, TransactionKind.PAY, "credits");
    }

    /**
     * Completes a purchase: grants {@code creditsMinor} credits under
     * {@code transactionId}, then deposits the configured bonus percentage
     * as a separate transaction.
     */
    public TopUp topUp(UUID player, long creditsMinor, String transactionId) {
        Currency credits = credits();
        if (credits == null) {
            return new TopUp(TransactionResult.of(TransactionResult.Status.UNKNOWN_CURRENCY), null, 0);
        }
        // The bonus is only considered after this grant succeeds. A failed grant is returned with
        // no bonus attempt.
        TransactionResult grant = economy.give(player, credits, creditsMinor, TransactionKind.TOPUP,
                "topup " + transactionId, transactionId);
        if (!grant.success()) {
            return new TopUp(grant, null, 0);
        }
        // Bonus equals creditsMinor × percent / 100, rounded down. For example, 1000 minor at 5
        // gives 50. 10 minor at 5 gives 0.5, which rounds to 0, so no bonus deposit is made.
        long bonus = BigDecimal.valueOf(creditsMinor).multiply(BigDecimal.valueOf(settings.get().bonusPercent()))
                .divide(BigDecimal.valueOf(100), 0, RoundingMode.DOWN).longValue();
        if (bonus <= 0) {
            return new TopUp(grant, null, 0);
        }
        TransactionResult extra = economy.deposit(player, credits, bonus, TransactionKind.BONUS, "bonus " + transactionId);
        // If the bonus deposit fails, bonusAmount is 0 while the top-up still counts as delivered.
        return new TopUp(grant, extra, extra.success() ? bonus : 0);
    }

    /** Result of {@link #topUp}. */
    public record TopUp(TransactionResult delivery, TransactionResult bonus, long bonusAmount) {

        /**
         * Success reflects only the main grant, not the bonus.
         */
        public boolean success() {
            return delivery.success();
        }
    }
}
