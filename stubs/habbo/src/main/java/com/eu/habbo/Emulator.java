// Stand-in for the hotel emulator's API, written from what the VoteScript plug-in calls (see README.md).
package com.eu.habbo;

import com.eu.habbo.core.ConfigurationManager;
import com.eu.habbo.plugin.PluginManager;
import com.eu.habbo.threading.ThreadPooling;

import java.util.Properties;

public final class Emulator {
    private static ConfigurationManager config = new ConfigurationManager(new Properties());
    private static ThreadPooling threading = new ThreadPooling();
    private static PluginManager plugins = new PluginManager();

    public static ConfigurationManager getConfig() {
        return config;
    }

    public static ThreadPooling getThreading() {
        return threading;
    }

    public static PluginManager getPluginManager() {
        return plugins;
    }
}
