// Stand-in for Paper's org.bukkit.block.Container API (only the members SupplyCrates calls; setLock is Lockable's).
package org.bukkit.block;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public interface Container extends BlockState, InventoryHolder {
    @Override
    Inventory getInventory();

    void setLock(String key);
}
