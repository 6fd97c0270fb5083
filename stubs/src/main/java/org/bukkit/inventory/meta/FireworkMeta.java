// Stand-in for Paper's org.bukkit.inventory.meta.FireworkMeta (only the members SupplyCrates calls).
package org.bukkit.inventory.meta;

import java.util.List;

import org.bukkit.FireworkEffect;

public interface FireworkMeta extends ItemMeta {
    void addEffect(FireworkEffect effect);

    List<FireworkEffect> getEffects();

    int getPower();

    void setPower(int power);
}
