/*
 * Turns vote rewards into effects on a player. actions() reads config.yml and registers each
 * reward type, or type/name, with a check that decides whether the player can receive it now and a
 * giver that grants it. Most givers end in run(), which fills placeholders into console command
 * lines and dispatches them; others grant experience, potion effects or teleports directly.
 * onFight records when players last took part in player-versus-player damage, and free() reads
 * that record to hold back teleports during combat. Nothing from the config is cached between
 * calls.
 */
package net.mirelin.votescript.minecraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.mirelin.votescript.VoteActions;
import net.mirelin.votescript.VoteScript;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * The shipped reward actions. Most of them run console commands taken from
 * {@code config.yml}, with the player's name and the reward's values filled in.
 */
final class Rewards implements Listener {

    /**
     * Each type is configured under actions.<type>, with commands, allow, needs, forever and set
     * lists; a type is skipped unless its commands list is non-empty.
     */
    private static final String[] COMMAND_TYPES = {
            "vip", "group", "permission", "title", "storage", "until", "unlock",
            "boost", "outfit", "mount", "spell", "badge"
    };

    private final JavaPlugin plugin;
    /**
     * Player UUID mapped to the last time in epoch milliseconds they were hit, or hit another
     * player; onFight writes it and free reads it.
     */
    private final Map<UUID, Long> fights = new HashMap<UUID, Long>();

    Rewards(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    private FileConfiguration config() {
        return plugin.getConfig();
    }

    /** Built fresh on each call from the current config. */
    VoteActions<Player> actions() {
        VoteActions<Player> actions = new VoteActions<Player>();
        // One day limit is shared by six types; if limits.days is missing, each of them gets 365.
        int days = config().getInt("limits.days", 365);
        for (String each : new String[]{"vip", "group", "permission", "title", "unlock", "until"}) {
            actions.limit(each, days);
        }
        actions.limit("boost", config().getInt("limits.minutes", 1440))
                .limit("effect", config().getInt("limits.seconds", 3600));
        for (String each : new String[]{"xp", "storage", "run"}) {
            actions.limit(each, config().getInt("limits.amount", 1000000));
        }

        actions.on("item", new VoteActions.Can<Player>() {
            public boolean check(Player player, VoteScript.Item item) {
                return player.isOnline();
            }
        }, new VoteActions.Give<Player>() {
            public void give(Player player, VoteScript.Item item) {
                item(player, item);
            }
        });

        // A type is registered only if it has commands and, when needs names a plugin, that plugin
        // is enabled; otherwise the whole type is left out.
        for (String each : COMMAND_TYPES) {
            String path = "actions." + each;
            String needs = config().getString(path + ".needs", "");
            if (config().getStringList(path + ".commands").isEmpty()) continue;
            if (!needs.isEmpty() && !Bukkit.getPluginManager().isPluginEnabled(needs)) continue;
            // "*" registers the whole type, except for groups and permissions.
            for (String name : config().getStringList(path + ".allow")) {
                boolean any = name.equals("*") && !each.equals("group") && !each.equals("permission");
                // Names that fail the pattern are skipped silently; a valid name such as gold
                // registers as vip/gold, while an allowed "*" registers plain vip.
                if (!any && !name.matches("[A-Za-z0-9][A-Za-z0-9_.:-]{0,39}")) continue;
                actions.on(any ? each : each + "/" + name, new VoteActions.Can<Player>() {
                    public boolean check(Player player, VoteScript.Item item) {
                        return player.isOnline();
                    }
                }, new VoteActions.Give<Player>() {
                    public void give(Player player, VoteScript.Item item) {
                        // The path is resolved again when the reward is given, so type() reads
                        // that type's command lists from the config at that moment.
                        type(player, item, path);
                    }
                });
            }
        }

        // Keys come from the top-level run section, not from actions; each key's command list is
        // read when the reward is given.
        for (final String key : names("run")) {
            actions.on("run/" + key, new VoteActions.Can<Player>() {
                public boolean check(Player player, VoteScript.Item item) {
                    return player.isOnline();
                }
            }, new VoteActions.Give<Player>() {
                public void give(Player player, VoteScript.Item item) {
                    run(player, item, config().getStringList("run." + key));
                }
            });
        }

        // Experience rewards are on unless actions.xp.enabled is set to false.
        if (config().getBoolean("actions.xp.enabled", true)) {
            actions.on("xp/experience", new VoteActions.Can<Player>() {
                public boolean check(Player player, VoteScript.Item item) {
                    return player.isOnline();
                }
            }, new VoteActions.Give<Player>() {
                public void give(Player player, VoteScript.Item item) {
                    player.giveExp(item.amount);
                }
            });
            actions.on("xp/levels", new VoteActions.Can<Player>() {
                public boolean check(Player player, VoteScript.Item item) {
                    return player.isOnline();
                }
            }, new VoteActions.Give<Player>() {
                public void give(Player player, VoteScript.Item item) {
                    // Levels are capped at 10000 per reward, so an amount of 50000 gives 10000
                    // levels.
                    player.giveExpLevels(Math.min(item.amount, 10000));
                }
            });
        }

        for (final String name : config().getStringList("actions.effect.allow")) {
            final PotionEffectType type = effect(name);
            // A name is registered only if it is lower-case letters and underscores and resolves
            // to a potion type; Strength is rejected here even though effect() would resolve it.
            if (type == null || !name.matches("[a-z_]{1,40}")) continue;
            actions.on("effect/" + name, new VoteActions.Can<Player>() {
                public boolean check(Player player, VoteScript.Item item) {
                    return player.isOnline() && !player.isDead();
                }
            }, new VoteActions.Give<Player>() {
                public void give(Player player, VoteScript.Item item) {
                    // The amount is in seconds and potion durations are in ticks, 20 per second,
                    // so 30 gives 600 ticks; amplifier 0 is the first level.
                    player.addPotionEffect(new PotionEffect(type, item.amount * 20, 0));
                }
            });
        }

        if (config().getBoolean("actions.teleport.any-coordinates")) {
            actions.on("teleport", new VoteActions.Can<Player>() {
                public boolean check(Player player, VoteScript.Item item) {
                    // The check and the giver each call safe() again, so the target is re-tested
                    // against the blocks as they are when the reward is given.
                    return free(player) && safe(player, item.position()) != null;
                }
            }, new VoteActions.Give<Player>() {
                public void give(Player player, VoteScript.Item item) {
                    go(player, safe(player, item.position()));
                }
            });
        }
        for (final String name : names("actions.teleport.places")) {
            actions.on("teleport/" + name, new VoteActions.Can<Player>() {
                public boolean check(Player player, VoteScript.Item item) {
                    // place() returns null when the place's world isn't loaded, which makes the
                    // check fail instead of throwing.
                    return free(player) && place(name) != null;
                }
            }, new VoteActions.Give<Player>() {
                public void give(Player player, VoteScript.Item item) {
                    go(player, place(name));
                }
            });
        }
        return actions;
    }

    /**
     * Returns the direct keys of the section at path that match the pattern, or an empty list when
     * path is missing or not a section.
     */
    private List<String> names(String path) {
        ConfigurationSection section = config().isConfigurationSection(path)
                ? config().getConfigurationSection(path) : null;
        List<String> names = new ArrayList<String>();
        if (section != null) for (String each : section.getKeys(false)) {
            if (each.matches("[A-Za-z0-9][A-Za-z0-9_-]{0,39}")) names.add(each);
        }
        return names;
    }

    private static final Map<String, String> EFFECTS = new HashMap<String, String>();

    static {
        EFFECTS.put("haste", "FAST_DIGGING");
        EFFECTS.put("strength", "INCREASE_DAMAGE");
        EFFECTS.put("resistance", "DAMAGE_RESISTANCE");
        EFFECTS.put("jump_boost", "JUMP");
    }

    /**
     * Maps friendly names to Bukkit's internal ones, so haste looks up FAST_DIGGING; if that
     * fails, the lower-cased key is tried as it is.
     */
    private static PotionEffectType effect(String key) {
        String name = key.toLowerCase(Locale.ROOT);
        PotionEffectType type = PotionEffectType.getByName(EFFECTS.getOrDefault(name, name));
        return type != null ? type : PotionEffectType.getByName(name);
    }

    private void item(Player player, VoteScript.Item item) {
        ConfigurationSection rewards = config().getConfigurationSection("rewards");
        // A list under rewards.<key> overrides the default command for that key; otherwise the
        // single default-command line is run.
        run(player, item, rewards != null && rewards.isList(item.key)
                ? rewards.getStringList(item.key)
                : Collections.singletonList(config().getString("default-command", "give {player} {key} {amount}")));
    }

    private void type(Player player, VoteScript.Item item, String path) {
        // A storage reward with a second argument uses the set commands, a lifetime reward uses
        // forever when that list is non-empty, and any other reward uses commands.
        boolean replace = item.type().equals("storage") && !item.arg(1).isEmpty();
        List<String> fixed = config().getStringList(path + ".forever");
        List<String> commands = replace ? config().getStringList(path + ".set")
                : item.forever() && !fixed.isEmpty() ? fixed
                : config().getStringList(path + ".commands");
        if (commands.isEmpty()) throw new IllegalArgumentException("no commands under " + path + ".set");
        // A lifetime extends by the limit, whatever the player typed.
        run(player, item, commands, item.forever() ? config().getInt("limits.days", 365) : item.amount);
    }

    private void run(Player player, VoteScript.Item item, List<String> commands) {
        run(player, item, commands, item.amount);
    }

    private void run(Player player, VoteScript.Item item, List<String> commands, int amount) {
        // Values pasted into console commands are limited to these characters; a name or key
        // outside them skips the whole reward with a warning.
        if (!player.getName().matches("[A-Za-z0-9_.*-]{1,32}") || !item.key.matches("[A-Za-z0-9_.:,/-]{1,100}")) {
            plugin.getLogger().warning("Skipped a reward with unexpected characters: " + item.key);
            return;
        }
        for (String each : commands) {
            // For player Steve, key diamond and amount 3, the line give {player} {key} {amount}
            // becomes give Steve diamond 3.
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), each
                    .replace("{player}", player.getName())
                    .replace("{uuid}", player.getUniqueId().toString())
                    .replace("{key}", item.key)
                    .replace("{arg2}", item.arg(1))
                    .replace("{arg}", item.arg(0))
                    .replace("{amount}", String.valueOf(amount)));
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onFight(EntityDamageByEntityEvent event) {
        // Damage from an arrow or other projectile is credited to the entity that shot it.
        Entity damager = event.getDamager() instanceof Projectile
                && ((Projectile) event.getDamager()).getShooter() instanceof Entity
                ? (Entity) ((Projectile) event.getDamager()).getShooter() : event.getDamager();
        long now = System.currentTimeMillis();
        // Entries older than ten minutes (600000 ms) are pruned only once the map holds more than
        // 5000 players.
        if (fights.size() > 5000) {
            Iterator<Long> old = fights.values().iterator();
            while (old.hasNext()) if (now - old.next() > 600000) old.remove();
        }
        if (event.getEntity() instanceof Player) fights.put(event.getEntity().getUniqueId(), now);
        // The attacker is stamped only when the victim is also a player, so fighting mobs never
        // blocks a teleport.
        if (damager instanceof Player && event.getEntity() instanceof Player) {
            fights.put(damager.getUniqueId(), now);
        }
    }

    private boolean free(Player player) {
        Long at = fights.get(player.getUniqueId());
        // With the default of 15 combat seconds, a player hit 10000 ms ago fails and one hit 16000
        // ms ago passes.
        return player.isOnline()
                && !player.isDead()
                && !player.isInsideVehicle()
                && (at == null || System.currentTimeMillis() - at
                > config().getInt("actions.teleport.combat-seconds", 15) * 1000L);
    }

    private Location place(String name) {
        String path = "actions.teleport.places." + name + ".";
        // If world is unset, the place falls back to the world named world; unset coordinates, yaw
        // and pitch read as 0.
        World world = Bukkit.getWorld(config().getString(path + "world", "world"));
        return world == null ? null : new Location(world,
                config().getDouble(path + "x"), config().getDouble(path + "y"),
                config().getDouble(path + "z"), (float) config().getDouble(path + "yaw"),
                (float) config().getDouble(path + "pitch"));
    }

    /** The target if it lies inside the world and its border, with room to stand on a solid floor; else null. */
    private static Location safe(Player player, double[] target) {
        // The y range keeps the head block inside the world: with a maximum height of 256, y may
        // run from 1 to 254.
        if (target == null
                || Math.abs(target[0]) > 29000000
                || Math.abs(target[2]) > 29000000
                || target[1] < 1
                || target[1] > player.getWorld().getMaxHeight() - 2) return null;
        Location location = new Location(player.getWorld(), target[0], target[1], target[2]);
        if (!location.getWorld().getWorldBorder().isInside(location)) return null;
        // The feet block must be neither solid nor liquid, the head block must not be solid, and
        // the block below must be solid.
        boolean clear = !location.getBlock().getType().isSolid()
                && !location.getBlock().isLiquid()
                && !location.clone().add(0, 1, 0).getBlock().getType().isSolid()
                && location.clone().subtract(0, 1, 0).getBlock().getType().isSolid();
        return clear ? location : null;
    }

    private static void go(Player player, Location location) {
        // Throws when the target is gone or Bukkit refuses the teleport, so the reward counts as
        // failed instead of silently doing nothing.
        if (location == null || !player.teleport(location)) throw new IllegalStateException("the teleport was refused");
    }
}
