// Stand-in for Paper's org.bukkit.inventory.meta.EnchantmentStorageMeta (only the members SupplyCrates calls).
package org.bukkit.inventory.meta;

import org.bukkit.enchantments.Enchantment;

public interface EnchantmentStorageMeta extends ItemMeta {
    boolean addStoredEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction);
}
