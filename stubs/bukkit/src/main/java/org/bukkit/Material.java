// Stand-in for the Bukkit server API, written from what the VoteScript plug-in calls (see README.md).
package org.bukkit;

public enum Material {
    AIR(false), STONE(true), WATER(false);

    private final boolean solid;

    Material(boolean solid) {
        this.solid = solid;
    }

    public boolean isSolid() {
        return solid;
    }
}
