// Stand-in for Paper's org.bukkit.event.entity.EntityDeathEvent API (only the members SupplyCrates calls).
package org.bukkit.event.entity;

import java.util.List;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

public class EntityDeathEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    private final LivingEntity entity;
    private final List<ItemStack> drops;
    private int dropExp;

    public EntityDeathEvent(LivingEntity what, List<ItemStack> drops, int droppedExp) {
        this.entity = what;
        this.drops = drops;
        this.dropExp = droppedExp;
    }

    public LivingEntity getEntity() { return entity; }

    public List<ItemStack> getDrops() { return drops; }

    public void setDroppedExp(int exp) { this.dropExp = exp; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
