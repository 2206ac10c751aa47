// Stand-in for the Bukkit server API, written from what the VoteScript plug-in calls (see README.md).
package org.bukkit;

import java.util.HashSet;
import java.util.concurrent.LinkedBlockingQueue;

import org.bukkit.command.CommandSender;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static final World WORLD = new World("world");
    private static final PluginManager PLUGINS = new PluginManager(new HashSet<>());
    private static final BukkitScheduler SCHEDULER = new BukkitScheduler(new LinkedBlockingQueue<>());
    private static final CommandSender CONSOLE = new CommandSender() {
        public void sendMessage(String message) {
            System.out.println(message);
        }

        public String getName() {
            return "CONSOLE";
        }
    };

    public static BukkitScheduler getScheduler() {
        return SCHEDULER;
    }

    public static PluginManager getPluginManager() {
        return PLUGINS;
    }

    public static World getWorld(String name) {
        return WORLD.getName().equals(name) ? WORLD : null;
    }

    public static CommandSender getConsoleSender() {
        return CONSOLE;
    }

    public static boolean dispatchCommand(CommandSender sender, String command) {
        System.out.println(sender.getName() + " ran: " + command);
        return true;
    }
}
