// Stand-in for the hotel emulator's API, written from what the VoteScript plug-in calls (see README.md).
package com.eu.habbo.core;

import java.util.Properties;

public class ConfigurationManager {
    private final Properties values;

    public ConfigurationManager(Properties values) {
        this.values = values;
    }

    /** Adds a default where no value is set. */
    public void register(String key, String value) {
        values.putIfAbsent(key, value);
    }

    public String getValue(String key, String fallback) {
        return values.getProperty(key, fallback);
    }
}
