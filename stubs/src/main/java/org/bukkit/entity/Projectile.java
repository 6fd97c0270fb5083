// Stand-in for Paper's org.bukkit.entity.Projectile API (a marker here: SupplyCrates calls no own member).
package org.bukkit.entity;

public interface Projectile extends Entity {
}
