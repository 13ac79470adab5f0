package dev.zenvitro.importer;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.OfflinePlayer;

/**
 * Reads balances from a source economy through the Vault API. Accounts with a
 * negative or non-finite balance are skipped.
 */
public final class VaultImporter {

    private final Economy source;
    private final Logger logger;

    public VaultImporter(Economy source, Logger logger) {
        this.source = source;
        this.logger = logger;
    }

    /** Skips players without an account. */
    public List<ImportEntry> read(OfflinePlayer[] players) {
        List<ImportEntry> entries = new ArrayList<>();
        int read = 0;
        // Results keep the order of the given array.
        for (OfflinePlayer player : players) {
            // One faulting player must not abort the whole import.
            try {
                if (source.hasAccount(player)) {
                    double balance = source.getBalance(player);
                    // NaN, infinities and negative balances are dropped silently, unlike
                    // exceptions, which are logged.
                    if (Double.isFinite(balance) && balance >= 0) {
                        // BigDecimal.valueOf uses the double's shortest decimal text, so 12.5
                        // becomes 12.5 rather than its full binary expansion.
                        entries.add(new ImportEntry(player.getUniqueId(), player.getName(), BigDecimal.valueOf(balance)));
                    }
                }
            } catch (RuntimeException e) {
                logger.warning("Vault import: could not read " + player.getUniqueId() + ": " + e.getMessage());
            }
            // Counts every player, including skipped and failing ones, so progress matches the
            // array length.
            if (++read % 1000 == 0) {
                logger.info("Vault import: read " + read + " of " + players.length + " players.");
            }
        }
        return entries;
    }
}
