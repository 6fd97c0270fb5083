// Stand-in for Paper's org.bukkit.event.entity.EntityExplodeEvent API (only the members SupplyCrates calls).
package org.bukkit.event.entity;

import java.util.List;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class EntityExplodeEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Entity entity;
    private final List<Block> blocks;
    private boolean cancel;

    public EntityExplodeEvent(Entity what, List<Block> blocks) {
        this.entity = what;
        this.blocks = blocks;
    }

    public Entity getEntity() { return entity; }

    public List<Block> blockList() { return blocks; }

    @Override
    public boolean isCancelled() { return cancel; }

    @Override
    public void setCancelled(boolean cancel) { this.cancel = cancel; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
