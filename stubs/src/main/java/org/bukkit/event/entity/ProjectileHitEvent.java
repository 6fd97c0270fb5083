// Stand-in for Paper's org.bukkit.event.entity.ProjectileHitEvent API (only the members SupplyCrates calls).
package org.bukkit.event.entity;

import org.bukkit.block.Block;
import org.bukkit.entity.Projectile;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Carries a projectile and the block it hit, without the hit entity or face that Bukkit's event
 * gives.
 */
public class ProjectileHitEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Projectile projectile;
    private final Block hitBlock;
    private boolean cancel;

    public ProjectileHitEvent(Projectile projectile, Block hitBlock) {
        this.projectile = projectile;
        this.hitBlock = hitBlock;
    }

    public Projectile getEntity() { return projectile; }

    public Block getHitBlock() { return hitBlock; }

    @Override
    public boolean isCancelled() { return cancel; }

    @Override
    public void setCancelled(boolean cancel) { this.cancel = cancel; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
