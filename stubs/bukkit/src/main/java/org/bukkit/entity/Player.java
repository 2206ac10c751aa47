// Stand-in for the Bukkit server API, written from what the VoteScript plug-in calls (see README.md).
// A player prints what happens to them as "NAME: ...".
package org.bukkit.entity;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.potion.PotionEffect;

/**
 * Prints each action as "name: ..." to the given stream and changes no game state; isDead and
 * isInsideVehicle always give false, and teleport and addPotionEffect always give true.
 */
public class Player extends Entity implements CommandSender {
    private final String name;
    private final PrintStream out;
    private volatile boolean online = true;
    private Location location;

    public Player(String name, Location spawn, PrintStream out) {
        super(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
        this.name = name;
        this.location = spawn;
        this.out = out;
    }

    private void tell(String what) {
        out.println(name + ": " + what);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void sendMessage(String message) {
        tell("message: " + message);
    }

    public boolean isOnline() {
        return online;
    }

    public void quit() {
        online = false;
    }

    public boolean isDead() {
        return false;
    }

    public boolean isInsideVehicle() {
        return false;
    }

    public World getWorld() {
        return location.getWorld();
    }

    public boolean teleport(Location to) {
        location = to.clone();
        tell("teleported to " + to.getX() + "," + to.getY() + "," + to.getZ() + " in " + to.getWorld().getName());
        return true;
    }

    public void giveExp(int amount) {
        tell("xp +" + amount);
    }

    public void giveExpLevels(int amount) {
        tell("levels +" + amount);
    }

    public boolean addPotionEffect(PotionEffect effect) {
        tell("effect " + effect.getType().getName() + " for " + effect.getDuration() + " ticks, amplifier " + effect.getAmplifier());
        return true;
    }
}
