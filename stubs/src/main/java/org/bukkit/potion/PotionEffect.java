// Stand-in for Paper's org.bukkit.potion.PotionEffect API (only the members SupplyCrates and the stand-in use).
package org.bukkit.potion;

public class PotionEffect {
    private final PotionEffectType type;
    private final int duration;

    /** Level and looks change nothing in the stand-in, so only the type and the duration in ticks are kept. */
    public PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles,
            boolean icon) {
        this.type = type;
        this.duration = duration;
    }

    public PotionEffectType getType() {
        return type;
    }

    public int getDuration() {
        return duration;
    }
}
