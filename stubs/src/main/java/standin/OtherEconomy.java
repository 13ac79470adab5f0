// Stand-in host: another plugin's Vault Economy (net.milkbowl.vault.economy.Economy), plain and in memory,
// for the console's othereco line. No banks; the world variants act as the plain ones.
package standin;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

/** Balances by player id, two decimals. */
final class OtherEconomy implements Economy {
    private final Map<UUID, Double> balances = new ConcurrentHashMap<>();

    void set(UUID id, double amount) {
        balances.put(id, amount);
    }

    @SuppressWarnings("deprecation")
    private static UUID id(String name) { return Bukkit.getOfflinePlayer(name).getUniqueId(); }

    private double balance(UUID id) { return balances.getOrDefault(id, 0.0); }

    private synchronized EconomyResponse change(UUID id, double delta) {
        double now = balance(id);
        if (now + delta < 0) return new EconomyResponse(0, now, ResponseType.FAILURE, "Insufficient funds");
        balances.put(id, now + delta);
        return new EconomyResponse(Math.abs(delta), now + delta, ResponseType.SUCCESS, null);
    }

    private static EconomyResponse noBank() {
        return new EconomyResponse(0, 0, ResponseType.NOT_IMPLEMENTED, "No banks");
    }

    @Override public boolean isEnabled() { return true; }
    @Override public String getName() { return "OtherEconomy"; }
    @Override public boolean hasBankSupport() { return false; }
    @Override public int fractionalDigits() { return 2; }
    @Override public String format(double amount) { return String.format(Locale.ROOT, "%.2f", amount); }
    @Override public String currencyNamePlural() { return "dollars"; }
    @Override public String currencyNameSingular() { return "dollar"; }

    @Override public boolean hasAccount(String name) { return balances.containsKey(id(name)); }
    @Override public boolean hasAccount(OfflinePlayer p) { return balances.containsKey(p.getUniqueId()); }
    @Override public boolean hasAccount(String name, String world) { return hasAccount(name); }
    @Override public boolean hasAccount(OfflinePlayer p, String world) { return hasAccount(p); }

    @Override public double getBalance(String name) { return balance(id(name)); }
    @Override public double getBalance(OfflinePlayer p) { return balance(p.getUniqueId()); }
    @Override public double getBalance(String name, String world) { return getBalance(name); }
    @Override public double getBalance(OfflinePlayer p, String world) { return getBalance(p); }

    @Override public boolean has(String name, double a) { return balance(id(name)) >= a; }
    @Override public boolean has(OfflinePlayer p, double a) { return balance(p.getUniqueId()) >= a; }
    @Override public boolean has(String name, String world, double a) { return has(name, a); }
    @Override public boolean has(OfflinePlayer p, String world, double a) { return has(p, a); }

    @Override public EconomyResponse withdrawPlayer(String name, double a) { return withdraw(id(name), a); }
    @Override public EconomyResponse withdrawPlayer(OfflinePlayer p, double a) { return withdraw(p.getUniqueId(), a); }
    @Override public EconomyResponse withdrawPlayer(String name, String world, double a) { return withdrawPlayer(name, a); }
    @Override public EconomyResponse withdrawPlayer(OfflinePlayer p, String world, double a) { return withdrawPlayer(p, a); }

    @Override public EconomyResponse depositPlayer(String name, double a) { return deposit(id(name), a); }
    @Override public EconomyResponse depositPlayer(OfflinePlayer p, double a) { return deposit(p.getUniqueId(), a); }
    @Override public EconomyResponse depositPlayer(String name, String world, double a) { return depositPlayer(name, a); }
    @Override public EconomyResponse depositPlayer(OfflinePlayer p, String world, double a) { return depositPlayer(p, a); }

    private EconomyResponse withdraw(UUID id, double a) {
        if (a < 0) return new EconomyResponse(0, balance(id), ResponseType.FAILURE, "Cannot withdraw negative funds");
        return change(id, -a);
    }

    private EconomyResponse deposit(UUID id, double a) {
        if (a < 0) return new EconomyResponse(0, balance(id), ResponseType.FAILURE, "Cannot deposit negative funds");
        return change(id, a);
    }

    @Override public EconomyResponse createBank(String name, String player) { return noBank(); }
    @Override public EconomyResponse createBank(String name, OfflinePlayer player) { return noBank(); }
    @Override public EconomyResponse deleteBank(String name) { return noBank(); }
    @Override public EconomyResponse bankBalance(String name) { return noBank(); }
    @Override public EconomyResponse bankHas(String name, double a) { return noBank(); }
    @Override public EconomyResponse bankWithdraw(String name, double a) { return noBank(); }
    @Override public EconomyResponse bankDeposit(String name, double a) { return noBank(); }
    @Override public EconomyResponse isBankOwner(String name, String player) { return noBank(); }
    @Override public EconomyResponse isBankOwner(String name, OfflinePlayer player) { return noBank(); }
    @Override public EconomyResponse isBankMember(String name, String player) { return noBank(); }
    @Override public EconomyResponse isBankMember(String name, OfflinePlayer player) { return noBank(); }
    @Override public List<String> getBanks() { return List.of(); }

    @Override public boolean createPlayerAccount(String name) { return createPlayerAccount(Bukkit.getOfflinePlayer(name)); }
    @Override public boolean createPlayerAccount(OfflinePlayer p) { return balances.putIfAbsent(p.getUniqueId(), 0.0) == null; }
    @Override public boolean createPlayerAccount(String name, String world) { return createPlayerAccount(name); }
    @Override public boolean createPlayerAccount(OfflinePlayer p, String world) { return createPlayerAccount(p); }
}
