// Stand-in for Paper's org.bukkit.loot.LootTable (only the members SupplyCrates calls).
package org.bukkit.loot;

import java.util.Random;

import org.bukkit.Keyed;
import org.bukkit.inventory.Inventory;

public interface LootTable extends Keyed {
    /** Fills random empty slots; IllegalArgumentException when the context lacks a parameter the table needs. */
    void fillInventory(Inventory inventory, Random random, LootContext context);
}
