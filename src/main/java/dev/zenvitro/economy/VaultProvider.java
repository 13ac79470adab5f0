/*
 * Implements Vault's Economy interface on top of the plugin's ledger, so other plugins can read
 * and move money in the primary currency. The name and player overloads all feed private
 * UUID-based helpers, and the world variants ignore the world. Vault's doubles are converted to
 * minor units before they reach plugin.economy(), and results are converted back. Every bank
 * operation answers NOT_IMPLEMENTED, and getBanks is empty.
 */
package dev.zenvitro.economy;

import dev.zenvitro.ZenviTro;

import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/** Exposes the ZenviTro ledger's primary currency as a Vault economy. */
public final class VaultProvider implements Economy {
    /**
     * Every ledger entry made through Vault carries this note together with TransactionKind.VAULT.
     */
    private static final String NOTE = "vault";
    private final ZenviTro plugin;

    public VaultProvider(ZenviTro plugin) { this.plugin = plugin; }

    /**
     * Read on each call, so every method follows whichever currency is primary at that moment.
     */
    private Currency currency() { return plugin.currencies().primary(); }

    @Override public boolean isEnabled() { return plugin.isEnabled(); }
    @Override public String getName() { return "ZenviTro"; }
    @Override public boolean hasBankSupport() { return false; }
    @Override public int fractionalDigits() { return currency().decimals(); }

    @Override public String format(double amount) {
        Currency currency = currency();
        // If the amount cannot be converted to minor units, the plain text of the double is
        // returned instead of a formatted value.
        try { return CurrencyFormat.format(currency, currency.toMinor(amount)); }
        catch (ArithmeticException | NumberFormatException unrepresentable) { return String.valueOf(amount); }
    }

    @Override public String currencyNamePlural() { return currency().plural(); }
    @Override public String currencyNameSingular() { return currency().name(); }

    @SuppressWarnings("deprecation")
    private UUID resolve(String name) {
        if (name == null) return null;
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) return online.getUniqueId();
        UUID cached = plugin.economy().cachedByName(name);
        if (cached != null) return cached;
        OfflinePlayer offline = Bukkit.getOfflinePlayer(name);
        return offline.getUniqueId();
    }

    private UUID id(OfflinePlayer player) { return player == null ? null : player.getUniqueId(); }

    /**
     * True whenever resolve yields an id, whether or not the ledger holds an account for it yet.
     */
    @Override public boolean hasAccount(String name) { return resolve(name) != null; }
    /**
     * Any non-null player counts as having an account.
     */
    @Override public boolean hasAccount(OfflinePlayer player) { return player != null; }
    @Override public boolean hasAccount(String name, String world) { return hasAccount(name); }
    @Override public boolean hasAccount(OfflinePlayer player, String world) { return hasAccount(player); }

    @Override public double getBalance(String name) { return balance(resolve(name)); }
    @Override public double getBalance(OfflinePlayer player) { return balance(id(player)); }
    @Override public double getBalance(String name, String world) { return getBalance(name); }
    @Override public double getBalance(OfflinePlayer player, String world) { return getBalance(player); }

    private double balance(UUID id) {
        if (id == null) return 0;
        // Backend errors are logged and read as zero, so callers cannot tell a failure from an
        // empty account.
        try { return currency().toDouble(plugin.economy().balance(id, currency())); }
        catch (RuntimeException backendFailure) {
            plugin.getLogger().warning("Vault balance request failed: " + backendFailure.getMessage()); return 0;
        }
    }

    @Override public boolean has(String name, double amount) { return has(resolve(name), amount); }
    @Override public boolean has(OfflinePlayer player, double amount) { return has(id(player), amount); }
    @Override public boolean has(String name, String world, double amount) { return has(name, amount); }
    @Override public boolean has(OfflinePlayer player, String world, double amount) { return has(player, amount); }

    private boolean has(UUID id, double amount) {
        // Zero and negative amounts are always affordable, and an unknown player never is.
        if (id == null) return false; if (amount <= 0) return true;
        // Compares in minor units after converting the amount. Any runtime failure counts as not
        // affordable.
        try { return plugin.economy().balance(id, currency()) >= currency().toMinor(amount); }
        catch (RuntimeException backendFailure) { return false; }
    }

    @Override public EconomyResponse withdrawPlayer(String name, double amount) {
        return change(resolve(name), amount, false);
    }
    @Override public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        return change(id(player), amount, false);
    }
    @Override public EconomyResponse withdrawPlayer(String name, String world, double amount) {
        return withdrawPlayer(name, amount);
    }
    @Override public EconomyResponse withdrawPlayer(OfflinePlayer player, String world, double amount) {
        return withdrawPlayer(player, amount);
    }

    @Override public EconomyResponse depositPlayer(String name, double amount) {
        return change(resolve(name), amount, true);
    }
    @Override public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        return change(id(player), amount, true);
    }
    @Override public EconomyResponse depositPlayer(String name, String world, double amount) {
        return depositPlayer(name, amount);
    }
    @Override public EconomyResponse depositPlayer(OfflinePlayer player, String world, double amount) {
        return depositPlayer(player, amount);
    }

    private EconomyResponse change(UUID id, double amount, boolean deposit) {
        // With no id there is no account, so both amount fields are zero.
        if (id == null) return new EconomyResponse(0, 0, EconomyResponse.ResponseType.FAILURE, "Unknown player");
        // NaN, infinities and negative values are rejected before any conversion. The failure
        // reports the current balance.
        if (!Double.isFinite(amount) || amount < 0)
            return new EconomyResponse(0, balance(id), EconomyResponse.ResponseType.FAILURE,
                "Cannot " + (deposit ? "deposit" : "withdraw") + " negative funds");
        Currency currency = currency();
        long minor;
        // BigDecimal.valueOf uses the double's shortest decimal text, so 0.1 converts as 0.1
        // rather than as its longer binary expansion.
        try { minor = currency.toMinor(BigDecimal.valueOf(amount)); }
        catch (ArithmeticException tooLarge) {
            return new EconomyResponse(0, balance(id), EconomyResponse.ResponseType.FAILURE, "Amount too large");
        }
        // An amount that converts to zero minor units succeeds without writing a ledger entry and
        // reports the current balance.
        if (minor == 0) return new EconomyResponse(0, balance(id), EconomyResponse.ResponseType.SUCCESS, null);
        TransactionResult result = deposit
            ? plugin.economy().deposit(id, currency, minor, TransactionKind.VAULT, NOTE)
            : plugin.economy().withdraw(id, currency, minor, TransactionKind.VAULT, NOTE);
        // On success, the response echoes the requested double rather than the converted minor
        // amount, and reports the balance that the ledger operation returned.
        if (result.success()) {
            return new EconomyResponse(amount, currency.toDouble(result.balance()),
                EconomyResponse.ResponseType.SUCCESS, null);
        }
        // Only three statuses get their own message; every other status is named in a generic
        // failure.
        String error = switch (result.status()) {
            case INSUFFICIENT_FUNDS -> "Insufficient funds";
            case MAX_BALANCE -> "Balance limit reached";
            case CANCELLED -> "Cancelled by another plugin";
            default -> "Transaction failed (" + result.status() + ")";
        };
        // Failure responses re-read the balance, which is itself 0 if the backend fails.
        return new EconomyResponse(0, balance(id), EconomyResponse.ResponseType.FAILURE, error);
    }

    /**
     * A null name resolves to null, so the private helper returns false.
     */
    @Override public boolean createPlayerAccount(String name) { return createPlayerAccount(resolve(name), name); }
    @Override public boolean createPlayerAccount(OfflinePlayer player) {
        // The account is ensured under the player's UUID and name, and a null player fails.
        return player != null && createPlayerAccount(player.getUniqueId(), player.getName());
    }
    @Override public boolean createPlayerAccount(String name, String world) { return createPlayerAccount(name); }
    @Override public boolean createPlayerAccount(OfflinePlayer player, String world) {
        return createPlayerAccount(player);
    }

    private boolean createPlayerAccount(UUID id, String name) {
        if (id == null) return false;
        // Returns true once ensure completes and false if the backend throws a runtime exception.
        try { plugin.economy().ensure(id, name); return true; }
        catch (RuntimeException backendFailure) { return false; }
    }

    private static EconomyResponse noBanks() {
        return new EconomyResponse(0, 0, EconomyResponse.ResponseType.NOT_IMPLEMENTED,
            "ZenviTro does not support banks");
    }

    @Override public EconomyResponse createBank(String name, String player) { return noBanks(); }
    @Override public EconomyResponse createBank(String name, OfflinePlayer player) { return noBanks(); }
    @Override public EconomyResponse deleteBank(String name) { return noBanks(); }
    @Override public EconomyResponse bankBalance(String name) { return noBanks(); }
    @Override public EconomyResponse bankHas(String name, double amount) { return noBanks(); }
    @Override public EconomyResponse bankWithdraw(String name, double amount) { return noBanks(); }
    @Override public EconomyResponse bankDeposit(String name, double amount) { return noBanks(); }
    @Override public EconomyResponse isBankOwner(String name, String player) { return noBanks(); }
    @Override public EconomyResponse isBankOwner(String name, OfflinePlayer player) { return noBanks(); }
    @Override public EconomyResponse isBankMember(String name, String player) { return noBanks(); }
    @Override public EconomyResponse isBankMember(String name, OfflinePlayer player) { return noBanks(); }
    @Override public List<String> getBanks() { return List.of(); }
}
