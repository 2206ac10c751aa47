// Stand-in for the Bukkit server API, written from what the VoteScript plug-in calls (see README.md).
package org.bukkit.scheduler;

import java.util.concurrent.BlockingQueue;

import org.bukkit.plugin.java.JavaPlugin;

/** Runs tasks on the server's one main thread, in turn with the console lines. */
public class BukkitScheduler {
    private final BlockingQueue<Runnable> main;

    public BukkitScheduler(BlockingQueue<Runnable> main) {
        this.main = main;
    }

    public void runTask(JavaPlugin plugin, Runnable task) {
        if (!plugin.isEnabled()) throw new IllegalStateException(plugin.getName() + " is disabled");
        main.add(task);
    }
}
