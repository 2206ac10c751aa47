// Stand-in for the Bukkit server API, written from what the VoteScript plug-in calls (see README.md).
// One flat world: solid blocks up to y=63 and air above.
package org.bukkit;

import org.bukkit.block.Block;

public class World {
    private final String name;
    private final WorldBorder border = new WorldBorder(10000);

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public int getMaxHeight() {
        return 256;
    }

    public WorldBorder getWorldBorder() {
        return border;
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(y >= 0 && y <= 63 ? Material.STONE : Material.AIR);
    }
}
