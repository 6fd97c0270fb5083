// Stand-in for Paper's org.bukkit.entity.Snowball API (SupplyCrates calls no own member).
package org.bukkit.entity;

public interface Snowball extends Projectile {
}
