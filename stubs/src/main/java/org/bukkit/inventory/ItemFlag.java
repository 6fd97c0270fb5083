// Stand-in for Paper's org.bukkit.inventory.ItemFlag (only the constants SupplyCrates names).
package org.bukkit.inventory;

public enum ItemFlag {
    HIDE_ENCHANTS
}
