// Stand-in for Paper's org.bukkit.event.inventory.InventoryAction API (the actions the console's clicks cause).
package org.bukkit.event.inventory;

public enum InventoryAction {
    NOTHING, PICKUP_ALL, PICKUP_HALF, MOVE_TO_OTHER_INVENTORY
}
