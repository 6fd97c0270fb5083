/*
 * Guards supply crates and routes player input to CrateManager.handleInteract. In right-click
 * mode, clicks on a crate block or on an Interaction entity tagged as a crate collider open the
 * crate within 5 blocks, after a per-player 5-tick debounce. In hold mode, pressing sneak finds a
 * nearby crate instead. The other handlers cancel breaking, piston moves and collider damage,
 * strip crate blocks from explosions and clear collider death drops.
 */
package VelviNor.Logix.supplyCrates.listeners;

import VelviNor.Logix.supplyCrates.CrateManager;
import VelviNor.Logix.supplyCrates.SupplyCrates;
import VelviNor.Logix.supplyCrates.utils.MessageUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.persistence.PersistentDataType;

public class CrateInteractionListener implements Listener {

    private final SupplyCrates plugin;
    private final CrateManager crateManager;
    /**
     * Maps a player UUID to the game tick of that player's last accepted click. onInteract and
     * onInteractEntity share it, so a block click and an entity click within 5 ticks count as one.
     * Entries are never removed here.
     */
    private final Map<UUID, Long> lastInteractTick = new HashMap<>();

    public CrateInteractionListener(SupplyCrates plugin, CrateManager crateManager) {
        this.plugin = plugin;
        this.crateManager = crateManager;
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onInteract(PlayerInteractEvent event) {
        // The off hand fires its own event for the same click, and only the main-hand event is
        // handled.
        if (event.getHand() != EquipmentSlot.HAND)
            return;

        // Deduplication (1 tick = 1/20th sec, use 5 ticks cooldown)
        long currentTick = event.getPlayer().getWorld().getGameTime();
        // The default of -100 lets a player's first click through. Example: last 200, now 203
        // gives 3, so it is ignored; now 205 is accepted. Game time is per world, so a time below
        // the last one (the player changed worlds) is accepted too.
        long lastTick = lastInteractTick.getOrDefault(event.getPlayer().getUniqueId(), -100L);
        if (currentTick >= lastTick && currentTick - lastTick < 5)
            return;
        lastInteractTick.put(event.getPlayer().getUniqueId(), currentTick);

        // The debounce above is recorded before the action is checked, so a left click also uses
        // up the next 5 ticks for a right click.
        if (event.getAction() == Action.RIGHT_CLICK_BLOCK) {
            Block block = event.getClickedBlock();

            if (block != null && crateManager.isCrate(block.getLocation())) {
                // Cancelled even when right-click mode is off, so the vanilla interaction with the
                // crate block never happens.
                event.setCancelled(true);

                if (plugin.getConfigManager().isRightClickToOpenEnabled()) {
                    // One-shot: Open immediately with range check
                    if (event.getPlayer()
                            .getLocation()
                            .distance(block.getLocation().add(0.5, 0.5, 0.5)) <= 5) {
                        startOpening(event.getPlayer(), block.getLocation(), true); // true = sticky
                    } else {
                        MessageUtil.send(event.getPlayer(), "<#FF5555>❌ ʏᴏᴜ ᴀʀᴇ ᴛᴏᴏ ꜰᴀʀ ᴀᴡᴀʏ!");
                        playError(event.getPlayer());
                    }
                }
            }
        }
    }

    @EventHandler
    public void onInteractEntity(PlayerInteractEntityEvent event) {
        if (event.getHand() != EquipmentSlot.HAND)
            return;

        // Deduplication (1 tick = 1/20th sec, use 5 ticks cooldown)
        long currentTick = event.getPlayer().getWorld().getGameTime();
        long lastTick = lastInteractTick.getOrDefault(event.getPlayer().getUniqueId(), -100L);
        if (currentTick >= lastTick && currentTick - lastTick < 5)
            return;
        lastInteractTick.put(event.getPlayer().getUniqueId(), currentTick);

        Entity entity = event.getRightClicked();
        if (entity instanceof Interaction) {
            // The marker key that crate collider entities carry as a byte in their persistent
            // data.
            NamespacedKey key = new NamespacedKey(plugin, "supply_crate_collider");
            if (entity.getPersistentDataContainer().has(key, PersistentDataType.BYTE)) {
                event.setCancelled(true);

                if (plugin.getConfigManager().isRightClickToOpenEnabled()) {
                    // Measured to the entity's own position, not a block centre. getBlock then
                    // snaps the position to the crate block coordinates so the lookup matches.
                    if (event.getPlayer().getLocation().distance(entity.getLocation()) <= 5) {
                        Location loc = entity.getLocation().getBlock().getLocation();
                        // If no crate is registered at that block, nothing happens, but the event
                        // has already been cancelled.
                        if (crateManager.isCrate(loc)) {
                            startOpening(event.getPlayer(), loc, true);
                        }
                    } else {
                        MessageUtil.send(event.getPlayer(), "<#FF5555>❌ ʏᴏᴜ ᴀʀᴇ ᴛᴏᴏ ꜰᴀʀ ᴀᴡᴀʏ!");
                        playError(event.getPlayer());
                    }
                }
            }
        }
    }

    /**
     * ignoreCancelled skips breaks that another plugin already cancelled. Only unprotected breaks
     * of crates get the message.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        if (crateManager.isCrate(event.getBlock().getLocation())) {
            event.setCancelled(true);
            MessageUtil.send(event.getPlayer(), "<#FF5555>❌ ʏᴏᴜ ᴄᴀɴɴᴏᴛ ʙʀᴇᴀᴋ ᴀ ꜱᴜᴘᴘʟʏ ᴄʀᴀᴛᴇ!");
            playError(event.getPlayer());
        }
    }

    /**
     * Runs at LOWEST so the collider is marked cancelled before other plugins see the damage.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onEntityDamage(EntityDamageEvent event) {
        NamespacedKey key = new NamespacedKey(plugin, "supply_crate_collider");
        if (event.getEntity().getPersistentDataContainer().has(key, PersistentDataType.BYTE)) {
            event.setCancelled(true);
        }
    }

    /**
     * If a collider dies anyway, it leaves no items and no experience.
     */
    @EventHandler
    public void onEntityDeath(EntityDeathEvent event) {
        NamespacedKey key = new NamespacedKey(plugin, "supply_crate_collider");
        if (event.getEntity().getPersistentDataContainer().has(key, PersistentDataType.BYTE)) {
            event.getDrops().clear();
            event.setDroppedExp(0);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        // The explosion still happens, but crate blocks are removed from its list, so only the
        // surrounding blocks break.
        event.blockList().removeIf(block -> crateManager.isCrate(block.getLocation()));
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event) {
        event.blockList().removeIf(block -> crateManager.isCrate(block.getLocation()));
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPistonExtend(BlockPistonExtendEvent event) {
        // The whole push is cancelled if any block it would move is a crate, even when the crate
        // is not the first block.
        for (Block block : event.getBlocks()) {
            if (crateManager.isCrate(block.getLocation())) {
                event.setCancelled(true);
                return;
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPistonRetract(BlockPistonRetractEvent event) {
        for (Block block : event.getBlocks()) {
            if (crateManager.isCrate(block.getLocation())) {
                event.setCancelled(true);
                return;
            }
        }
    }

    /**
     * Used only in hold mode. A sneak press locates a crate and hands it to handleInteract.
     */
    @EventHandler
    public void onSneak(PlayerToggleSneakEvent event) {
        // MODE: ONE-SHOT (Standard)
        if (plugin.getConfigManager().isRightClickToOpenEnabled())
            return; // Handled in onInteract

        // MODE: HOLD-TO-OPEN (Classic)
        if (event.isSneaking()) {
            Player player = event.getPlayer();
            Location target = null;
            // First tries the block the player looks at, ray traced up to 4 blocks.
            Block block = player.getTargetBlockExact(4);

            if (block != null && crateManager.isCrate(block.getLocation())) {
                target = block.getLocation();
            }

            // Falls back to scanning a 5x5x5 cube (125 blocks) around the player in x, then y,
            // then z order. The first match wins, so with crates at x=-1 and x=2 the one at x=-1
            // is chosen. The breaks leave all three loops at once.
            if (target == null) {
                Location pLoc = player.getLocation();
                for (int x = -2; x <= 2; x++) {
                    for (int y = -2; y <= 2; y++) {
                        for (int z = -2; z <= 2; z++) {
                            // getBlock().getLocation() snaps the offset position to whole block
                            // coordinates, so the isCrate lookup compares block positions.
                            Location check = pLoc.clone().add(x, y, z).getBlock().getLocation();
                            if (crateManager.isCrate(check)) {
                                target = check;
                                break;
                            }
                        }
                        if (target != null)
                            break;
                    }
                    if (target != null)
                        break;
                }
            }

            if (target != null) {
                crateManager.handleInteract(player, target);
            }

        } else {
            if (!plugin.getConfigManager().isRightClickToOpenEnabled()
                    && event.getPlayer().hasMetadata("opening_crate")) {
                // Releasing sneak takes no action here.
            }
        }
    }

    /**
     * Both right-click paths arrive here and make the same handleInteract call as the sneak path.
     */
    private void startOpening(Player player, Location crateLoc, boolean isSticky) {
        crateManager.handleInteract(player, crateLoc);
    }

    /**
     * Plays the villager refusal sound at volume 1 and pitch 0.8 at the player's position.
     */
    private void playError(Player player) {
        player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 0.8f);
    }
}
