// Stand-in for Paper's org.bukkit.inventory.meta.ItemMeta (only the members SupplyCrates calls).
package org.bukkit.inventory.meta;

import java.util.List;

import net.kyori.adventure.text.Component;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataHolder;

public interface ItemMeta extends Cloneable, PersistentDataHolder {
    void displayName(Component displayName);

    boolean hasLore();

    /** A copy of the lore, or null when there is none. */
    List<Component> lore();

    void lore(List<? extends Component> lore);

    void setCustomModelData(Integer data);

    boolean addEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction);

    void addItemFlags(ItemFlag... itemFlags);

    void setUnbreakable(boolean unbreakable);

    boolean addAttributeModifier(Attribute attribute, AttributeModifier modifier);
}
