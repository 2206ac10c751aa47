// Stand-in for the hotel emulator, written from what the VoteScript plug-in calls (see README.md). A plain
// host: it loads the plug-in that plugin.json names, enables it, fires EmulatorLoadedEvent, and reads
// console lines: "NAME :claimvote [CODE]", "leave NAME" and "stop".
package com.eu.habbo;

import com.eu.habbo.core.ConfigurationManager;
import com.eu.habbo.habbohotel.commands.CommandHandler;
import com.eu.habbo.habbohotel.users.Habbo;
import com.eu.habbo.plugin.HabboPlugin;
import com.eu.habbo.plugin.PluginManager;
import com.eu.habbo.plugin.events.emulator.EmulatorLoadedEvent;
import com.eu.habbo.threading.ThreadPooling;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Emulator {
    private static ConfigurationManager config = new ConfigurationManager(new Properties());
    private static ThreadPooling threading = new ThreadPooling();
    private static PluginManager plugins = new PluginManager();
    private static final Map<String, Habbo> USERS = new ConcurrentHashMap<>();
    private static HabboPlugin plugin;
    private static PrintStream out = System.out;

    public static ConfigurationManager getConfig() {
        return config;
    }

    public static ThreadPooling getThreading() {
        return threading;
    }

    public static PluginManager getPluginManager() {
        return plugins;
    }

    /** Loads and enables the plug-in that plugin.json names, with these settings, then fires EmulatorLoadedEvent. */
    public static void start(Properties settings, PrintStream output) throws Exception {
        out = output;
        config = new ConfigurationManager(settings);
        threading = new ThreadPooling();
        plugins = new PluginManager();
        CommandHandler.clear();
        USERS.clear();
        String json;
        try (InputStream in = Emulator.class.getClassLoader().getResourceAsStream("plugin.json")) {
            json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher main = Pattern.compile("\"main\"\\s*:\\s*\"([^\"]+)\"").matcher(json);
        if (!main.find()) throw new IllegalStateException("plugin.json names no main class");
        plugin = Class.forName(main.group(1)).asSubclass(HabboPlugin.class).getDeclaredConstructor().newInstance();
        plugin.onEnable();
        plugins.fireEvent(new EmulatorLoadedEvent());
        out.println("Loaded " + main.group(1) + ". Type NAME :claimvote [CODE], leave NAME or stop.");
    }

    /** Runs one console line; false after stop. */
    public static boolean command(String line) throws Exception {
        String[] words = line.trim().split("\\s+", 2);
        if (words[0].equals("stop")) {
            plugin.onDisable();
            out.println("Stopped.");
            return false;
        }
        if (words.length < 2) {
            out.println("Type NAME :claimvote [CODE], leave NAME or stop.");
        } else if (words[0].equals("leave")) {
            Habbo habbo = USERS.get(words[1]);
            if (habbo != null) habbo.disconnect();
            out.println(words[1] + " left.");
        } else {
            // A user who types comes online, and back online after leaving.
            Habbo habbo = USERS.computeIfAbsent(words[0], name -> new Habbo(name, out));
            if (!CommandHandler.handleCommand(habbo.connect(), words[1])) out.println("No such command: " + words[1]);
        }
        return true;
    }

    /** Starts with the settings file named first (emulator.properties by default) and reads the console. */
    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(args.length > 0 ? args[0] : "emulator.properties")) {
            settings.load(in);
        }
        start(settings, System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine())
            if (!line.isBlank() && !command(line)) return;
        command("stop");
    }
}
