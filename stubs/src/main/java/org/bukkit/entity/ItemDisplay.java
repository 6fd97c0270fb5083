// Stand-in for Paper's org.bukkit.entity.ItemDisplay API (only the members SupplyCrates calls).
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public interface ItemDisplay extends Display {
    void setItemStack(ItemStack item);

    void setItemDisplayTransform(ItemDisplayTransform display);

    enum ItemDisplayTransform {
        NONE
    }
}
