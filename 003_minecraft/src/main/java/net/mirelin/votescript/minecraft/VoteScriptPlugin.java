/*
 * Runs the vote plugin in Bukkit. onEnable stops early without a key; otherwise it builds the
 * VoteScript client, the VoteRewards store backed by pending.properties, and the VoteQueue. It
 * then registers listeners and takes votes either from an installed Votifier through reflection or
 * from its own Votifier server. Players claim by command or on join; each claim builds a fresh set
 * of actions from Rewards, and onDisable closes whatever onEnable managed to open.
 */
package net.mirelin.votescript.minecraft;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;

import net.mirelin.votescript.VoteRewards;
import net.mirelin.votescript.VoteScript;
import net.mirelin.votescript.bridge.VoteQueue;
import net.mirelin.votescript.bridge.VotifierServer;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Bukkit entry point.
 */
public class VoteScriptPlugin extends JavaPlugin implements Listener {

    private VoteRewards rewards;
    private Rewards playerRewards;
    private VoteQueue queue;
    private VotifierServer votifier;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        String key = getConfig().getString("key", "").trim();
        if (key.isEmpty()) {
            getLogger().warning("Set url and key in plugins/VoteScript/config.yml, then restart.");
            return;
        }
        final VoteScript script = new VoteScript(getConfig().getString("url", ""), key);
        try {
            // Each callback is scheduled onto the server's main thread, and it is skipped once the
            // plugin is disabled.
            rewards = new VoteRewards(script, action -> {
                if (isEnabled()) Bukkit.getScheduler().runTask(this, action);
            }, new File(getDataFolder(), "pending.properties"));
        } catch (IOException unread) {
            getLogger().severe("Cannot read pending.properties: " + unread.getMessage());
            return;
        }
        queue = new VoteQueue(script, new File(getDataFolder(), "queue"), line -> getLogger().info(line));
        playerRewards = new Rewards(this);
        Bukkit.getPluginManager().registerEvents(this, this);
        Bukkit.getPluginManager().registerEvents(playerRewards, this);
        // The built-in server starts only when no installed Votifier was hooked and
        // votifier.enabled is true; if it fails to start, the error is logged and the plugin keeps
        // running without it.
        if (!hookVotifier() && getConfig().getBoolean("votifier.enabled")) {
            try {
                votifier = new VotifierServer(getConfig().getString("votifier.host", "0.0.0.0"),
                        getConfig().getInt("votifier.port", 8192),
                        new File(getDataFolder(), "rsa"),
                        getConfig().getString("votifier.token", ""),
                        queue::add);
                getLogger().info("Votifier listens on port " + votifier.port()
                        + ". Public key: " + votifier.publicKey());
            } catch (Exception e) {
                getLogger().severe("Votifier could not start: " + e.getMessage());
            }
        }
    }

    /**
     * Forwards votes from an installed Votifier into the queue.
     * Registered by reflection so a server without Votifier never tries
     * to link a class it does not have.
     */
    private boolean hookVotifier() {
        // Returning false here lets the built-in Votifier server start instead, if it is enabled.
        if (!getConfig().getBoolean("forward-votifier", true)) return false;
        try {
            // A missing class or getVote method throws a ReflectiveOperationException, which makes
            // the hook report false.
            final Class<?> event = Class.forName("com.vexsoftware.votifier.model.VotifierEvent");
            final Method getVote = event.getMethod("getVote");
            Bukkit.getPluginManager().registerEvent((Class<? extends Event>) event, this, EventPriority.MONITOR,
                    new EventExecutor() {
                        public void execute(Listener ignored, Event fired) {
                            try {
                                // The vote's getters are looked up by name on its runtime class
                                // for each event, and each value is turned into a string before it
                                // is queued.
                                Object vote = getVote.invoke(fired);
                                Class<?> type = vote.getClass();
                                queue.add(String.valueOf(type.getMethod("getServiceName").invoke(vote)),
                                        String.valueOf(type.getMethod("getUsername").invoke(vote)),
                                        String.valueOf(type.getMethod("getTimeStamp").invoke(vote)));
                            } catch (ReflectiveOperationException | UncheckedIOException broken) {
                                getLogger().warning("Could not read a Votifier vote: " + broken);
                            }
                        }
                    }, this);
            getLogger().info("Forwarding votes from Votifier.");
            return true;
        } catch (ReflectiveOperationException unread) {
            return false;
        }
    }

    @Override
    public void onDisable() {
        // Each field is null-checked because onEnable can return before it has created them all.
        if (votifier != null) votifier.close();
        if (queue != null) queue.close();
        if (rewards != null) rewards.close();
    }

    @Override
    public boolean onCommand(CommandSender from, Command command, String label, String[] args) {
        // Always returns true, so Bukkit never prints the command's usage text; the optional first
        // argument is a claim code.
        if (!(from instanceof Player)) { from.sendMessage("Only players can claim votes."); return true; }
        if (rewards == null) { from.sendMessage("Vote rewards are not set up yet."); return true; }
        claim((Player) from, args.length > 0 ? args[0] : null, true);
        return true;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent join) {
        if (rewards == null || !getConfig().getBoolean("claim-on-join")) return;
        claim(join.getPlayer(), null, false);
    }

    /**
     * Claims the player's votes, or the given code. Unless the player asked,
     * only messages starting with "Thank" are shown.
     */
    private void claim(final Player player, String code, final boolean talk) {
        final String nick = player.getName();
        // The rewards store is handed actions freshly built from the config, and the handler below
        // builds another set for each claim it gives.
        rewards.can(playerRewards.actions());
        VoteRewards.Handler handler = new VoteRewards.Handler() {
            public boolean give(VoteScript.Claim claim) {
                // A player who logged out during the claim is refused, so the giver never runs for
                // an offline player.
                return player.isOnline() && playerRewards.actions().give(player, claim);
            }

            public void message(String line) {
                if (player.isOnline() && (talk || line.startsWith("Thank"))) {
                    player.sendMessage(ChatColor.LIGHT_PURPLE + line);
                }
            }
        };
        if (code == null) rewards.claim(nick, handler);
        else rewards.claimCode(nick, code, handler);
    }
}
