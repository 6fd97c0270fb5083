// Stand-in for Paper's org.bukkit.loot.LootContext and its Builder (only the members SupplyCrates calls).
package org.bukkit.loot;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.HumanEntity;

/**
 * Keeps only the looted entity; the builder drops location, luck and killer that Bukkit's keeps.
 */
public final class LootContext {
    private final Entity lootedEntity;

    private LootContext(Entity lootedEntity) {
        this.lootedEntity = lootedEntity;
    }

    public Entity getLootedEntity() {
        return lootedEntity;
    }

    public static class Builder {
        private Entity lootedEntity;

        public Builder(Location location) {
        }

        public Builder luck(float luck) {
            return this;
        }

        public Builder lootedEntity(Entity lootedEntity) {
            this.lootedEntity = lootedEntity;
            return this;
        }

        public Builder killer(HumanEntity killer) {
            return this;
        }

        public LootContext build() {
            return new LootContext(lootedEntity);
        }
    }
}
