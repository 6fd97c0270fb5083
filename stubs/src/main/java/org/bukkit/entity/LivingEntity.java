// Stand-in for Paper's org.bukkit.entity.LivingEntity API (only the members SupplyCrates calls).
package org.bukkit.entity;

import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public interface LivingEntity extends Entity {
    Block getTargetBlockExact(int maxDistance);

    <T extends Projectile> T launchProjectile(Class<? extends T> projectile);

    boolean addPotionEffect(PotionEffect effect);

    void removePotionEffect(PotionEffectType type);

    AttributeInstance getAttribute(Attribute attribute);
}
