// Stand-in for Paper's org.bukkit.Particle API (only the constants SupplyCrates names; particles are not shown).
package org.bukkit;

public enum Particle {
    BLOCK, CAMPFIRE_COSY_SMOKE, CLOUD, DUST, EXPLOSION, EXPLOSION_EMITTER, FLAME, LAVA, POOF, SMOKE;

    public record DustOptions(Color color, float size) {
    }
}
