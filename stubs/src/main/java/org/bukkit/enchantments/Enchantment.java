// Stand-in for Paper's org.bukkit.enchantments.Enchantment: UNBREAKING plus key lookup of common vanilla enchantments.
package org.bukkit.enchantments;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public abstract class Enchantment implements Keyed {
    private static final Map<NamespacedKey, Enchantment> BY_KEY = new LinkedHashMap<>();

    public static final Enchantment UNBREAKING = register("unbreaking");

    static {
        for (String k : ("protection,fire_protection,feather_falling,blast_protection,projectile_protection,respiration,"
                + "thorns,sharpness,smite,knockback,fire_aspect,looting,efficiency,silk_touch,fortune,power,punch,flame,"
                + "infinity,luck_of_the_sea,lure,mending").split(",")) register(k);
    }

    private final NamespacedKey key;

    protected Enchantment(NamespacedKey key) {
        this.key = key;
    }

    private static Enchantment register(String name) {
        Enchantment e = new Enchantment(NamespacedKey.minecraft(name)) {
        };
        BY_KEY.put(e.key, e);
        return e;
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    /**
     * Keys outside the names registered above, such as minecraft:frost_walker, give null in this
     * stub, while Paper knows every vanilla enchantment.
     */
    public static Enchantment getByKey(NamespacedKey key) {
        return key == null ? null : BY_KEY.get(key);
    }

    @Override
    public String toString() {
        return "Enchantment[" + key + "]";
    }
}
