/*
 * Bridges to another Vault economy plugin. The provider is looked up again through Bukkit's
 * services manager on every call, and amounts are converted between the ledger's minor units and
 * Vault's doubles through the supplied currency. ZenviTro's own VaultProvider registration is
 * skipped, so calls never loop back into this ledger.
 */
package dev.zenvitro.economy;

import java.math.BigDecimal;
import java.util.UUID;
import java.util.function.Supplier;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.RegisteredServiceProvider;

/** Uses the first registered Vault economy that is not ZenviTro's own provider. */
public final class VaultConsumer implements ExternalEconomy {
    private final Supplier<Currency> currency;

    public VaultConsumer(Supplier<Currency> currency) { this.currency = currency; }

    public static Economy find() {
        // Without the Vault plugin loaded, the services lookup is skipped and null signals that no
        // provider is available.
        if (Bukkit.getPluginManager().getPlugin("Vault") == null) return null;
        Economy best = null;
        for (RegisteredServiceProvider<Economy> registration
                : Bukkit.getServicesManager().getRegistrations(Economy.class)) {
            if (registration.getProvider() instanceof VaultProvider) continue;
            // Only the first non-ZenviTro registration is kept; later ones are ignored.
            if (best == null) best = registration.getProvider();
        }
        return best;
    }

    @Override public boolean available() { return find() != null; }

    @SuppressWarnings("deprecation")
    private static OfflinePlayer player(UUID id) { return Bukkit.getOfflinePlayer(id); }

    // Provider errors report a zero balance.
    @Override public long balance(UUID id) {
        Economy economy = find();
        if (economy == null) return 0;
        // The currency is fetched when the call is made, so a change of currency applies from the
        // next call on.
        try { return currency.get().toMinor(BigDecimal.valueOf(economy.getBalance(player(id)))); }
        catch (RuntimeException providerFailure) { return 0; }
    }

    @Override public boolean withdraw(UUID id, long minor) {
        Economy economy = find();
        // Returns false when no provider is found. Exceptions from the provider's withdrawPlayer
        // or depositPlayer are not caught here, unlike in balance.
        return economy != null && economy.withdrawPlayer(player(id), currency.get().toDouble(minor)).transactionSuccess();
    }

    @Override public boolean deposit(UUID id, long minor) {
        Economy economy = find();
        return economy != null && economy.depositPlayer(player(id), currency.get().toDouble(minor)).transactionSuccess();
    }
}
