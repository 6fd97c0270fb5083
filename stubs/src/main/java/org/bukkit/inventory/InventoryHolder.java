// Stand-in for Paper's org.bukkit.inventory.InventoryHolder API.
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
