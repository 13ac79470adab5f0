// Stand-in for the Bukkit API: org.bukkit.configuration.MemorySection, written from the plugin's calls.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A section held in memory; the root of a tree also keeps its defaults. */
public class MemorySection implements ConfigurationSection {

    /** Children in insertion (file) order; nested sections are MemorySections. */
    private final Map<String, Object> map = new LinkedHashMap<>();
    private final MemorySection root;
    private final String path;
    /** Used on the root only: the values to fall back on. */
    protected ConfigurationSection defaults;

    /** A new root section. */
    public MemorySection() {
        // Any MemorySection can be a root in this stub, and addDefault relies on that for its
        // defaults. Bukkit's no-argument constructor is protected and throws unless the object is
        // also a Configuration.
        this.root = this;
        this.path = "";
    }

    private MemorySection(MemorySection parent, String key) {
        this.root = parent.root;
        this.path = parent.path.isEmpty() ? key : parent.path + "." + key;
    }

    /** Whether missing defaults count as set; a root with options overrides this. */
    protected boolean copyDefaults() {
        return false;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        // Defaults never add keys in this stub, even when the root copies defaults, unlike Bukkit,
        // whose getKeys also lists the default section's keys when copyDefaults is on.
        Set<String> keys = new LinkedHashSet<>();
        map.forEach((key, value) -> {
            keys.add(key);
            if (deep && value instanceof MemorySection section) {
                section.getKeys(true).forEach(child -> keys.add(key + "." + child));
            }
        });
        return keys;
    }

    @Override
    public String getCurrentPath() {
        return path;
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    @Override
    public boolean isSet(String path) {
        return root.copyDefaults() ? contains(path) : get(path, null) != null;
    }

    @Override
    public Object get(String path) {
        Object value = get(path, null);
        if (value != null || root.defaults == null || path.isEmpty()) return value;
        return root.defaults.get(this.path.isEmpty() ? path : this.path + "." + path);
    }

    @Override
    public Object get(String path, Object def) {
        if (path.isEmpty()) return this;
        MemorySection section = this;
        String[] parts = path.split("\\.", -1);
        for (int i = 0; i < parts.length - 1; i++) {
            if (!(section.map.get(parts[i]) instanceof MemorySection child)) return def;
            section = child;
        }
        Object value = section.map.get(parts[parts.length - 1]);
        return value == null ? def : value;
    }

    @Override
    public void set(String path, Object value) {
        if (value instanceof ConfigurationSection other) value = toMap(other);
        int dot = path.lastIndexOf('.');
        MemorySection section = this;
        if (dot >= 0) {
            // Nothing to remove under a parent that does not exist.
            if (value == null && !(get(path.substring(0, dot), null) instanceof MemorySection)) return;
            section = (MemorySection) child(path.substring(0, dot));
        }
        String key = path.substring(dot + 1);
        if (value == null) {
            section.map.remove(key);
        } else if (value instanceof Map<?, ?> values) {
            MemorySection created = new MemorySection(section, key);
            section.map.put(key, created);
            values.forEach((k, v) -> created.set(String.valueOf(k), v));
        } else {
            section.map.put(key, value);
        }
    }

    @Override
    public ConfigurationSection createSection(String path) {
        set(path, Map.of());
        return (ConfigurationSection) get(path, null);
    }

    /** The section at this path, created (replacing any plain value on the way) when missing. */
    private ConfigurationSection child(String path) {
        return get(path, null) instanceof MemorySection section ? section : createSection(path);
    }

    @Override
    public String getString(String path) {
        return getString(path, null, get(path));
    }

    @Override
    public String getString(String path, String def) {
        return getString(path, def, get(path, null));
    }

    private static String getString(String path, String def, Object value) {
        return value == null || value instanceof ConfigurationSection ? def : value.toString();
    }

    @Override
    public int getInt(String path) {
        return get(path) instanceof Number number ? number.intValue() : 0;
    }

    @Override
    public int getInt(String path, int def) {
        return get(path, null) instanceof Number number ? number.intValue() : def;
    }

    @Override
    public long getLong(String path) {
        return get(path) instanceof Number number ? number.longValue() : 0L;
    }

    @Override
    public long getLong(String path, long def) {
        return get(path, null) instanceof Number number ? number.longValue() : def;
    }

    @Override
    public double getDouble(String path) {
        return get(path) instanceof Number number ? number.doubleValue() : 0D;
    }

    @Override
    public double getDouble(String path, double def) {
        return get(path, null) instanceof Number number ? number.doubleValue() : def;
    }

    @Override
    public boolean getBoolean(String path) {
        return get(path) instanceof Boolean value && value;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path, null) instanceof Boolean value ? value : def;
    }

    @Override
    public List<?> getList(String path) {
        return get(path) instanceof List<?> list ? list : null;
    }

    @Override
    public List<?> getList(String path, List<?> def) {
        return get(path, null) instanceof List<?> list ? list : def;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        List<?> list = getList(path);
        if (list == null) return out;
        for (Object item : list) {
            if (item instanceof String || item instanceof Number || item instanceof Boolean || item instanceof Character) {
                out.add(String.valueOf(item));
            }
        }
        return out;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path, null);
        if (value != null) return value instanceof ConfigurationSection section ? section : null;
        // A section found only in the defaults is created here, so writes to it have a home.
        return get(path) instanceof ConfigurationSection ? createSection(path) : null;
    }

    /** The section as plain nested maps, in key order: what YAML writes. */
    protected static Map<String, Object> toMap(ConfigurationSection section) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String key : section.getKeys(false)) {
            Object value = section.get(key, null);
            out.put(key, value instanceof ConfigurationSection child ? toMap(child) : value);
        }
        return out;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[path='" + path + "']";
    }
}
