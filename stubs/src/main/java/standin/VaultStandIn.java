// Stand-in host: the built-in "Vault" plugin. Vault's service registry is simply the server's ServicesManager;
// this plugin only has to be there, and it holds the console's vault and othereco lines.
package standin;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/** Vault: present and enabled. */
public final class VaultStandIn extends JavaPlugin {
    private OtherEconomy other;

    /** {@code vault <player> balance|deposit <a>|withdraw <a>}: a shop using the highest-priority Economy. */
    String vault(OfflinePlayer player, String action, double amount) {
        RegisteredServiceProvider<Economy> registration = getServer().getServicesManager().getRegistration(Economy.class);
        if (registration == null) return "no Vault economy is registered";
        Economy economy = registration.getProvider();
        String who = "vault (" + economy.getName() + ") ";
        return switch (action) {
            case "balance" -> who + player.getName() + " balance: " + economy.getBalance(player);
            case "deposit" -> who + "deposit " + amount + " to " + player.getName() + ": "
                    + answer(economy.depositPlayer(player, amount));
            case "withdraw" -> who + "withdraw " + amount + " from " + player.getName() + ": "
                    + answer(economy.withdrawPlayer(player, amount));
            default -> "error: vault <player> balance|deposit <amount>|withdraw <amount>";
        };
    }

    private static String answer(EconomyResponse response) {
        return response.type + " amount " + response.amount + " balance " + response.balance
                + (response.errorMessage == null ? "" : " (" + response.errorMessage + ")");
    }

    /** {@code othereco <player> <amount>}: another plugin's economy, registered at Normal on first use. */
    String otherEconomy(OfflinePlayer player, double amount) {
        if (other == null) {
            other = new OtherEconomy();
            getServer().getServicesManager().register(Economy.class, other, this, ServicePriority.Normal);
        }
        other.set(player.getUniqueId(), amount);
        return "othereco: " + player.getName() + " has " + amount;
    }

    @Override
    public void onDisable() {
        other = null;
    }
}
