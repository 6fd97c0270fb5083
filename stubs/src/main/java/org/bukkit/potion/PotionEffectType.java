// Stand-in for Paper's org.bukkit.potion.PotionEffectType API (only the types SupplyCrates names).
package org.bukkit.potion;

public abstract class PotionEffectType {
    public static final PotionEffectType SLOWNESS = new PotionEffectType("slowness") {
    };
    private final String name;

    protected PotionEffectType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
