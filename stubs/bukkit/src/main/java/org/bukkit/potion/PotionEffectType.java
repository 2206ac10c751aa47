// Stand-in for the Bukkit server API, written from what the VoteScript plug-in calls (see README.md).
package org.bukkit.potion;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Holds a fixed set of thirteen effect types, far fewer than Bukkit's, so getByName gives null
 * here for real types such as POISON that Bukkit would find.
 */
public class PotionEffectType {
    public static final PotionEffectType SPEED = new PotionEffectType("SPEED");
    public static final PotionEffectType SLOW = new PotionEffectType("SLOW");
    public static final PotionEffectType FAST_DIGGING = new PotionEffectType("FAST_DIGGING");
    public static final PotionEffectType INCREASE_DAMAGE = new PotionEffectType("INCREASE_DAMAGE");
    public static final PotionEffectType JUMP = new PotionEffectType("JUMP");
    public static final PotionEffectType REGENERATION = new PotionEffectType("REGENERATION");
    public static final PotionEffectType DAMAGE_RESISTANCE = new PotionEffectType("DAMAGE_RESISTANCE");
    public static final PotionEffectType FIRE_RESISTANCE = new PotionEffectType("FIRE_RESISTANCE");
    public static final PotionEffectType WATER_BREATHING = new PotionEffectType("WATER_BREATHING");
    public static final PotionEffectType INVISIBILITY = new PotionEffectType("INVISIBILITY");
    public static final PotionEffectType NIGHT_VISION = new PotionEffectType("NIGHT_VISION");
    public static final PotionEffectType GLOWING = new PotionEffectType("GLOWING");
    public static final PotionEffectType LUCK = new PotionEffectType("LUCK");

    private final String name;

    private PotionEffectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The type whose field has this name, in any case, or null. */
    public static PotionEffectType getByName(String name) {
        for (Field field : PotionEffectType.class.getFields())
            if (Modifier.isStatic(field.getModifiers()) && field.getName().equalsIgnoreCase(name))
                try {
                    return (PotionEffectType) field.get(null);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
        return null;
    }
}
