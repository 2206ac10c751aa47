// Stand-in for the Bukkit server API, written from what the VoteScript plug-in calls (see README.md).
package org.bukkit;

/** A square border around 0,0. */
public class WorldBorder {
    private final double size;

    public WorldBorder(double size) {
        this.size = size;
    }

    public boolean isInside(Location location) {
        return Math.abs(location.getX()) <= size / 2 && Math.abs(location.getZ()) <= size / 2;
    }
}
