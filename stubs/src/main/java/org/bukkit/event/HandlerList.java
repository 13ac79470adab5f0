// Stand-in for the Bukkit API (org.bukkit.event.HandlerList), written for the ZenviTro stand-in host.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

/** The listeners of one event class, kept in priority order. */
public class HandlerList {
    /** Every list, so a plugin's or listener's registrations can be dropped everywhere. */
    private static final Map<HandlerList, Boolean> ALL = new WeakHashMap<>();

    private final List<RegisteredListener> listeners = new ArrayList<>();
    private volatile RegisteredListener[] baked = new RegisteredListener[0];

    public HandlerList() {
        synchronized (ALL) { ALL.put(this, Boolean.TRUE); }
    }

    public synchronized void register(RegisteredListener listener) {
        // The same listener may be added twice; Bukkit throws IllegalStateException then.
        listeners.add(listener);
        bake();
    }

    public synchronized void unregister(Plugin plugin) {
        if (listeners.removeIf(l -> l.getPlugin() == plugin)) bake();
    }

    public synchronized void unregister(Listener listener) {
        if (listeners.removeIf(l -> l.getListener() == listener)) bake();
    }

    /** In the order they run: by priority, then by registration. */
    public RegisteredListener[] getRegisteredListeners() { return baked; }

    public static void unregisterAll(Plugin plugin) {
        for (HandlerList list : lists()) list.unregister(plugin);
    }

    public static void unregisterAll(Listener listener) {
        for (HandlerList list : lists()) list.unregister(listener);
    }

    private static List<HandlerList> lists() {
        synchronized (ALL) { return new ArrayList<>(ALL.keySet()); }
    }

    private void bake() {
        List<RegisteredListener> sorted = new ArrayList<>(listeners);
        sorted.sort(Comparator.comparing(RegisteredListener::getPriority));
        baked = sorted.toArray(new RegisteredListener[0]);
    }
}
