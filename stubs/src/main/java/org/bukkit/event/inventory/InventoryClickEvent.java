// Stand-in for Paper's org.bukkit.event.inventory.InventoryClickEvent API (only the members SupplyCrates calls).
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * Splits a raw slot by the top inventory's size: below it the top inventory (null when negative),
 * else storage 9-35 then hotbar 0-8, so raw 30 over 27 top slots gives slot 12.
 */
public class InventoryClickEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final InventoryView view;
    private final int slot;
    private final Inventory clicked;
    private final ClickType click;
    private final InventoryAction action;
    private boolean cancel;

    /** Raw slots count the top inventory first, then the player's: 27 storage slots (9-35), then the hotbar (0-8). */
    public InventoryClickEvent(InventoryView view, int rawSlot, ClickType click, InventoryAction action) {
        this.view = view;
        this.click = click;
        this.action = action;
        int top = view.getTopInventory().getSize();
        if (rawSlot < top) {
            clicked = rawSlot < 0 ? null : view.getTopInventory();
            slot = rawSlot;
        } else {
            clicked = view.getBottomInventory();
            slot = rawSlot - top < 27 ? rawSlot - top + 9 : rawSlot - top - 27;
        }
    }

    public InventoryView getView() { return view; }

    public HumanEntity getWhoClicked() { return view.getPlayer(); }

    public Inventory getInventory() { return view.getTopInventory(); }

    public Inventory getClickedInventory() { return clicked; }

    public int getSlot() { return slot; }

    public ItemStack getCurrentItem() { return clicked == null ? null : clicked.getItem(slot); }

    public ClickType getClick() { return click; }

    public InventoryAction getAction() { return action; }

    public boolean isLeftClick() { return click.isLeftClick(); }

    public boolean isRightClick() { return click.isRightClick(); }

    public boolean isShiftClick() { return click.isShiftClick(); }

    @Override
    public boolean isCancelled() { return cancel; }

    @Override
    public void setCancelled(boolean cancel) { this.cancel = cancel; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
