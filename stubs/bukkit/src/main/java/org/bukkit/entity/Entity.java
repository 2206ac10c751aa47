// Stand-in for the Bukkit server API, written from what the VoteScript plug-in calls (see README.md).
package org.bukkit.entity;

import java.util.UUID;

public class Entity {
    private final UUID id;

    public Entity(UUID id) {
        this.id = id;
    }

    public UUID getUniqueId() {
        return id;
    }
}
