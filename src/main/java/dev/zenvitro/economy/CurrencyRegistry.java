package dev.zenvitro.economy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;

/**
 * The configured currencies, keyed by id, with one of them designated as the
 * primary (the first vault currency, else the first one).
 */
public final class CurrencyRegistry {

    public static final String CREDITS = "credits";

    /**
     * Keys are the ids exactly as the entries report them; get() lower-cases its argument, so an
     * id with upper-case letters is never found by get().
     */
    private final Map<String, Currency> currencies;
    private final Currency vault;
    private final List<Currency> order;

    public CurrencyRegistry(Collection<Currency> enabled) {
        Map<String, Currency> map = new LinkedHashMap<>();
        Currency vaultCurrency = null;
        for (Currency currency : enabled) {
            // A duplicate id replaces the earlier value but keeps its first position in the order.
            map.put(currency.id(), currency);
            if (currency.vault() && vaultCurrency == null) {
                vaultCurrency = currency;
            }
        }
        // Without a vault currency the first enabled one in config order becomes primary; with
        // none enabled primary stays null.
        if (vaultCurrency == null && !map.isEmpty()) {
            vaultCurrency = map.values().iterator().next();
        }
        // Immutable copies, so callers of all() and ids() cannot change the registry.
        this.currencies = Map.copyOf(map);
        this.vault = vaultCurrency;
        this.order = List.copyOf(map.values());
    }

    /** Builds the registry from a config section, skipping disabled entries. */
    public static CurrencyRegistry fromConfig(ConfigurationSection section) {
        List<Currency> list = new ArrayList<>();
        if (section != null) {
            for (String id : section.getKeys(false)) {
                ConfigurationSection currency = section.getConfigurationSection(id);
                // A missing "enabled" key counts as enabled; keys that are not sections are
                // skipped.
                if (currency != null && currency.getBoolean("enabled", true)) {
                    list.add(Currency.fromConfig(id, currency));
                }
            }
        }
        return new CurrencyRegistry(list);
    }

    /** The currency with this id (case-insensitive), or null. */
    public Currency get(String id) {
        return id == null ? null : currencies.get(id.toLowerCase(Locale.ROOT));
    }

    /** The primary currency, or null when none is enabled. */
    public Currency primary() {
        return vault;
    }

    public Currency credits() {
        // Null when no currency with the id "credits" is enabled.
        return currencies.get(CREDITS);
    }

    public List<Currency> all() {
        return order;
    }

    public List<String> ids() {
        return order.stream().map(Currency::id).toList();
    }
}
