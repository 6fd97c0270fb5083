// Stand-in for Paper's org.bukkit.event.block.BlockExplodeEvent API (only the members SupplyCrates calls; the stand-in raises none).
package org.bukkit.event.block;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class BlockExplodeEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    /**
     * This list always starts empty because no constructor takes blocks, unlike Bukkit's, which
     * receives the exploded block list.
     */
    private final List<Block> blocks = new ArrayList<>();
    private boolean cancel;

    public List<Block> blockList() { return blocks; }

    @Override
    public boolean isCancelled() { return cancel; }

    @Override
    public void setCancelled(boolean cancel) { this.cancel = cancel; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
