// Stand-in host: the services manager (Vault's service registry is this one).
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;

/** Providers of services, highest priority first (earlier registration first among equals). */
final class Services implements ServicesManager {
    private final List<RegisteredServiceProvider<?>> registrations = new ArrayList<>();

    @Override
    public synchronized <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        // No ServiceRegisterEvent is fired, unlike Bukkit's services manager.
        registrations.add(new RegisteredServiceProvider<>(service, provider, priority, plugin));
        registrations.sort(Comparator.comparing((RegisteredServiceProvider<?> r) -> r.getPriority()).reversed());
    }

    @Override
    public synchronized void unregister(Class<?> service, Object provider) {
        // No ServiceUnregisterEvent is fired either.
        registrations.removeIf(r -> r.getService() == service && r.getProvider() == provider);
    }

    @Override
    public synchronized void unregisterAll(Plugin plugin) {
        registrations.removeIf(r -> r.getPlugin() == plugin);
    }

    @Override
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        Collection<RegisteredServiceProvider<T>> all = getRegistrations(service);
        return all.isEmpty() ? null : all.iterator().next();
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T> Collection<RegisteredServiceProvider<T>> getRegistrations(Class<T> service) {
        List<RegisteredServiceProvider<T>> out = new ArrayList<>();
        for (RegisteredServiceProvider<?> r : registrations) {
            if (r.getService() == service) out.add((RegisteredServiceProvider<T>) r);
        }
        // Bukkit returns an immutable list; this one is a mutable copy.
        return out;
    }
}
