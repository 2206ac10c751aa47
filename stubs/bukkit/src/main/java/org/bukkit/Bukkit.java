// Stand-in for the Bukkit server, written from what the VoteScript plug-in calls (see README.md). A plain
// console server: it loads the plug-in that plugin.yml names, enables it, and runs console lines and
// scheduled tasks in turn on its one main thread. One flat world, "world"; players join at 0,64,0.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import com.vexsoftware.votifier.model.Vote;
import com.vexsoftware.votifier.model.VotifierEvent;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public final class Bukkit {
    private static final String HELP = "Type join NAME, quit NAME, NAME /claimvote [CODE], console /claimvote, "
            + "hit A B, shoot A B, vote SERVICE NAME or stop.";
    private static final World WORLD = new World("world");
    /** The plug-ins that count as enabled: the loaded one, and Votifier, whose stand-in is here. */
    private static final Set<String> ENABLED = ConcurrentHashMap.newKeySet();
    private static final BlockingQueue<Runnable> MAIN = new LinkedBlockingQueue<>();
    private static final BukkitScheduler SCHEDULER = new BukkitScheduler(MAIN);
    private static final Map<String, Player> PLAYERS = new ConcurrentHashMap<>();
    private static PluginManager plugins = new PluginManager(ENABLED);
    private static PrintStream out = System.out;
    private static JavaPlugin plugin;
    private static Map<?, ?> commands;
    /** The main thread; a new start makes a new one, and stop ends it. */
    private static volatile Thread main;
    private static final CommandSender CONSOLE = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            out.println("[console] " + message);
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    };

    public static BukkitScheduler getScheduler() {
        return SCHEDULER;
    }

    public static PluginManager getPluginManager() {
        return plugins;
    }

    public static World getWorld(String name) {
        return WORLD.getName().equals(name) ? WORLD : null;
    }

    public static CommandSender getConsoleSender() {
        return CONSOLE;
    }

    /**
     * Unlike Bukkit, which runs the command through the server's command map and returns whether
     * it was handled, this stub only prints the sender and the line and always returns true.
     */
    public static boolean dispatchCommand(CommandSender sender, String command) {
        out.println("[" + sender.getName().toLowerCase() + " ran] " + command);
        return true;
    }

    /** Loads the plug-in that plugin.yml names, with its folder in root/plugins, and enables it on the main thread. */
    public static void start(File root, PrintStream output) throws Exception {
        out = output;
        ENABLED.clear();
        ENABLED.add("Votifier");
        PLAYERS.clear();
        MAIN.clear();
        plugins = new PluginManager(ENABLED);
        Map<?, ?> description;
        try (InputStream in = Bukkit.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        commands = description.get("commands") instanceof Map ? (Map<?, ?>) description.get("commands") : Map.of();
        plugin = JavaPlugin.load(description, new File(root, "plugins"), out);
        main = new Thread(Bukkit::loop, "Server thread");
        main.start();
        command("enable");
    }

    /** Queues one console line for the main thread. */
    public static void command(String line) {
        MAIN.add(() -> line(line.trim().split("\\s+")));
    }

    private static void loop() {
        while (Thread.currentThread() == main) {
            try {
                MAIN.take().run();
            } catch (InterruptedException e) {
                return;
            } catch (RuntimeException e) {
                e.printStackTrace(out);
            }
        }
    }

    private static void line(String[] word) {
        if (word.length == 1 && word[0].equals("enable")) {
            plugin.setEnabled(true);
            ENABLED.add(plugin.getName());
            out.println("Enabled " + plugin.getName() + ". " + HELP);
        } else if (word.length == 1 && word[0].equals("stop")) {
            ENABLED.remove(plugin.getName());
            plugin.setEnabled(false);
            main = null;
            out.println("Stopped.");
        } else if (word.length == 2 && word[0].equals("join")) {
            Player player = new Player(word[1], new Location(WORLD, 0, 64, 0), out);
            PLAYERS.put(word[1], player);
            out.println(word[1] + " joined.");
            plugins.callEvent(new PlayerJoinEvent(player));
        } else if (word.length == 2 && word[0].equals("quit") && PLAYERS.containsKey(word[1])) {
            PLAYERS.remove(word[1]).quit();
            out.println(word[1] + " left.");
        } else if (word.length == 3 && word[0].matches("hit|shoot") && PLAYERS.containsKey(word[1]) && PLAYERS.containsKey(word[2])) {
            Player by = PLAYERS.get(word[1]);
            plugins.callEvent(new EntityDamageByEntityEvent(word[0].equals("hit") ? by : new Projectile(by), PLAYERS.get(word[2])));
            out.println(word[1] + " " + word[0] + "s " + word[2] + ".");
        } else if (word.length == 3 && word[0].equals("vote")) {
            plugins.callEvent(new VotifierEvent(new Vote(word[1], word[2], String.valueOf(System.currentTimeMillis()))));
        } else if (word.length >= 2 && word[1].startsWith("/") && commands.containsKey(word[1].substring(1))
                && (word[0].equals("console") || PLAYERS.containsKey(word[0]))) {
            String label = word[1].substring(1);
            plugin.onCommand(word[0].equals("console") ? CONSOLE : PLAYERS.get(word[0]), new Command(label), label,
                    Arrays.copyOfRange(word, 2, word.length));
        } else {
            out.println(HELP);
        }
    }

    /** Starts in the folder named first (this one by default) and reads console lines until stop. */
    public static void main(String[] args) throws Exception {
        start(new File(args.length > 0 ? args[0] : "."), System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && main != null; line = in.readLine())
            if (!line.isBlank()) command(line);
        if (main != null) command("stop");
    }
}
