// Stand-in for the Bukkit server API, written from what the VoteScript plug-in calls (see README.md).
package org.bukkit.entity;

import java.util.UUID;

/** An arrow in flight, and who shot it. */
public class Projectile extends Entity {
    private final Entity shooter;

    public Projectile(Entity shooter) {
        super(UUID.randomUUID());
        this.shooter = shooter;
    }

    public Entity getShooter() {
        return shooter;
    }
}
