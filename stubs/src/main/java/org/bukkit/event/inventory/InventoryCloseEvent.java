// Stand-in for Paper's org.bukkit.event.inventory.InventoryCloseEvent API (only the members SupplyCrates calls).
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

/**
 * Holds the closed view; the player and the top inventory are read from it.
 */
public class InventoryCloseEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    private final InventoryView view;

    public InventoryCloseEvent(InventoryView view) {
        this.view = view;
    }

    public InventoryView getView() { return view; }

    public HumanEntity getPlayer() { return view.getPlayer(); }

    public Inventory getInventory() { return view.getTopInventory(); }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
