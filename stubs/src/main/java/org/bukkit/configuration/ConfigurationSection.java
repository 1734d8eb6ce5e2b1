/*
 * Stores values in nested insertion-ordered maps reached by splitting paths at dots, creating
 * missing levels only when setting.
 */
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Stand-in for the Paper server's API: values by dotted path over nested maps. It has no
 * registered defaults, so a path is contained only when it is really set.
 */
public class ConfigurationSection {
    private final Map<String, Object> values;

    protected ConfigurationSection() {
        this(new LinkedHashMap<>());
    }

    private ConfigurationSection(Map<String, Object> values) {
        this.values = values;
    }

    protected Map<String, Object> values() {
        return values;
    }

    /** The keys directly below this section. */
    public Set<String> getKeys(boolean deep) {
        return new LinkedHashSet<>(values.keySet());
    }

    public Object get(String path) {
        return get(path, null);
    }

    public Object get(String path, Object def) {
        Map<String, Object> parent = parent(path, false);
        Object value = parent == null ? null : parent.get(leaf(path));
        return value == null ? def : value;
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    public boolean contains(String path, boolean ignoreDefault) {
        return contains(path);
    }

    public void set(String path, Object value) {
        Map<String, Object> parent = parent(path, true);
        if (value == null) {
            parent.remove(leaf(path));
        } else {
            parent.put(leaf(path), value);
        }
    }

    public String getString(String path) {
        return getString(path, null);
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value == null ? def : value.toString();
    }

    public int getInt(String path) {
        return getInt(path, 0);
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number number ? number.intValue() : def;
    }

    public long getLong(String path) {
        return getLong(path, 0L);
    }

    public long getLong(String path, long def) {
        return get(path) instanceof Number number ? number.longValue() : def;
    }

    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            list.stream().filter(Objects::nonNull).map(String::valueOf).forEach(result::add);
        }
        return result;
    }

    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object item : list) {
                if (item instanceof Map<?, ?> map) {
                    result.add(map);
                }
            }
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof Map<?, ?> map ? new ConfigurationSection((Map<String, Object>) map) : null;
    }

    private static String leaf(String path) {
        return path.substring(path.lastIndexOf('.') + 1);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> parent(String path, boolean create) {
        Map<String, Object> current = values;
        String[] parts = path.split("\\.");
        for (int index = 0; index < parts.length - 1; index++) {
            Object child = current.get(parts[index]);
            if (!(child instanceof Map)) {
                if (!create) {
                    return null;
                }
                child = new LinkedHashMap<String, Object>();
                current.put(parts[index], child);
            }
            current = (Map<String, Object>) child;
        }
        return current;
    }
}
