// Stand-in for Paper's org.bukkit.inventory.PlayerInventory API (only the members SupplyCrates calls).
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory {
    ItemStack getItemInMainHand();
}
