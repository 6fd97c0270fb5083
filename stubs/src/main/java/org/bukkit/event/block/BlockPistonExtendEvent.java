// Stand-in for Paper's org.bukkit.event.block.BlockPistonExtendEvent API (only the members SupplyCrates calls).
package org.bukkit.event.block;

import java.util.List;
import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class BlockPistonExtendEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Block piston;
    private final List<Block> blocks;
    private boolean cancel;

    public BlockPistonExtendEvent(Block piston, List<Block> blocks) {
        this.piston = piston;
        this.blocks = blocks;
    }

    public Block getBlock() { return piston; }

    public List<Block> getBlocks() { return blocks; }

    @Override
    public boolean isCancelled() { return cancel; }

    @Override
    public void setCancelled(boolean cancel) { this.cancel = cancel; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
