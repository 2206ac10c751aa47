// Stand-in for the Bukkit server API, written from what the VoteScript plug-in calls (see README.md).
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Values read from YAML; a path such as "a.b" walks nested sections. */
public class ConfigurationSection {
    /**
     * Reads typed values from a YAML map by walking dotted paths, and wraps an inner map in a new
     * section on each call.
     */
    private final Map<?, ?> values;

    public ConfigurationSection(Map<?, ?> values) {
        this.values = values == null ? Collections.emptyMap() : values;
    }

    private Object get(String path) {
        Object at = values;
        for (String part : path.split("\\.")) {
            if (!(at instanceof Map)) return null;
            at = ((Map<?, ?>) at).get(part);
        }
        return at;
    }

    /**
     * The deep argument is ignored, so only top-level keys come back, whereas Bukkit with deep
     * true also lists nested paths.
     */
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Object key : values.keySet()) keys.add(String.valueOf(key));
        return keys;
    }

    public String getString(String path) {
        return getString(path, null);
    }

    public String getString(String path, String fallback) {
        Object value = get(path);
        return value == null || value instanceof Map || value instanceof List ? fallback : String.valueOf(value);
    }

    public boolean getBoolean(String path) {
        return getBoolean(path, false);
    }

    public boolean getBoolean(String path, boolean fallback) {
        Object value = get(path);
        return value instanceof Boolean ? (Boolean) value : fallback;
    }

    public int getInt(String path, int fallback) {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).intValue() : fallback;
    }

    public double getDouble(String path) {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).doubleValue() : 0;
    }

    public boolean isList(String path) {
        return get(path) instanceof List;
    }

    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        // Every element becomes text here, while Bukkit keeps only strings and primitive wrappers.
        if (get(path) instanceof List) for (Object each : (List<?>) get(path)) out.add(String.valueOf(each));
        return out;
    }

    public boolean isConfigurationSection(String path) {
        return get(path) instanceof Map;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return isConfigurationSection(path) ? new ConfigurationSection((Map<?, ?>) get(path)) : null;
    }
}
