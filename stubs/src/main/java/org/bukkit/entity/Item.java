// Stand-in for Paper's org.bukkit.entity.Item API (only the members SupplyCrates calls).
package org.bukkit.entity;

public interface Item extends Entity {
    void setPickupDelay(int delay);

    void setCanMobPickup(boolean canMobPickup);
}
