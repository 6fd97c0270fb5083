package VelviNor.Logix.supplyCrates;

import VelviNor.Logix.supplyCrates.events.CrateDropEvent;
import VelviNor.Logix.supplyCrates.events.CrateOpenEvent;
import VelviNor.Logix.supplyCrates.events.CrateSpawnEvent;
import VelviNor.Logix.supplyCrates.model.BdEngineLoader;
import VelviNor.Logix.supplyCrates.model.ModelData;
import VelviNor.Logix.supplyCrates.model.ModelInstance;
import VelviNor.Logix.supplyCrates.model.ModelPart;
import VelviNor.Logix.supplyCrates.utils.CrateStorage;
import VelviNor.Logix.supplyCrates.utils.MessageUtil;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.loot.LootContext;
import org.bukkit.loot.LootTable;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Transformation;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Listens only for entity loads; all other work comes from plugin calls and from the synchronous
 * BukkitRunnable timers scheduled here, so the plain HashMaps and HashSets are used from the main
 * server thread. activeCrates holds the block location of every landed crate. Location.equals
 * compares world, coordinates, yaw and pitch, which is why every key is taken from
 * getBlock().getLocation(), with integer coordinates and zero rotation.
 */
public class CrateManager implements Listener {

    private final SupplyCrates plugin;
    private final BdEngineLoader modelLoader;
    /**
     * Crate model from the configured file; when null, model mode falls through to the chest
     * branch of doSpawn, and falling crates show a barrel BlockDisplay instead.
     */
    private ModelData cachedModel;
    /**
     * Parachute model; when null, or when parachutes are disabled, falling crates descend without
     * one.
     */
    private ModelData parachuteModel;
    /**
     * Plane model; when null, startPlaneDrop turns into an immediate standard drop.
     */
    private ModelData planeModel;

    // Data
    private final Set<Location> activeCrates = new HashSet<>();
    /**
     * Holds the block each falling crate will land on, reserved from the start of its fall, so a
     * second drop aimed at the same block is pushed upward and the landing chunk counts as needed
     * for force-loading.
     */
    private final Set<Location> incomingCrates = new HashSet<>(); // Falling crates
    /**
     * Reads and writes the landed crates with their loot keys; saveCrates hands it the full
     * current set and map each time.
     */
    private final CrateStorage storage;
    /**
     * Model of each landed model-mode crate; openCrate uses its presence to choose between the
     * animated and the immediate opening path.
     */
    private final Map<Location, ModelInstance> crateInstances = new HashMap<>();
    /**
     * Interaction entity of each model crate, removed with the crate and given to vanilla loot
     * tables as the looted entity.
     */
    private final Map<Location, Entity> crateColliders = new HashMap<>();
    /**
     * The three beam layers of each crate; the stored list is also what the rotator task compares
     * against to know it is still current.
     */
    private final Map<Location, List<BlockDisplay>> beaconParts = new HashMap<>();
    /**
     * Text display above each crate, spawned at the key plus 0.5, 2.7, 0.5.
     */
    private final Map<Location, TextDisplay> holograms = new HashMap<>();

    // Performance Optimization: Track chunks we've force-loaded
    private final Set<Chunk> forceLoadedChunks = new HashSet<>();

    /**
     * Field initializers run before this body whatever their position in the class, so
     * crateLootTables, despawnTasks and the other maps declared further down already exist when
     * the saved crates are restored here. entityTagKey is assigned before any spawn because every
     * display spawned later reads it.
     */
    public CrateManager(SupplyCrates plugin) {
        this.plugin = plugin;
        this.modelLoader = new BdEngineLoader(plugin);
        this.storage = new CrateStorage(plugin);
        this.entityTagKey = new NamespacedKey(plugin, "supply_crate_entity");
        // Registration is what lets onEntitiesLoad remove tagged entities that load with their
        // chunks but match no tracked crate.
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        loadModel();

        // Load saved crates
        Map<Location, NamespacedKey> loaded = storage.loadCrates();
        // Restored crates count as landed at once, so isCrate and chunk loading see them before
        // their visuals exist.
        activeCrates.addAll(loaded.keySet());
        // The loot keys come from the same saved map, so dropLoot finds the same table after a
        // restart.
        crateLootTables.putAll(loaded); // Restore loot tables

        // Load chunks for existing crates
        updateAllChunkLoading();

        // Recreate the visuals of saved crates
        new BukkitRunnable() {
            @Override
            public void run() {
                // Rebuilding visuals waits for the first scheduler run instead of spawning
                // entities inside the constructor; each restored crate gets a fresh block or
                // model, and beam, sound, hologram and despawn timer per the current config, with
                // the countdown restarting from the configured time.
                for (Location loc : activeCrates) {
                    // This overload passes a null loot key, and doSpawn writes only non-null keys,
                    // so the restored key is kept.
                    doSpawn(loc);
                }
            }
        }.runTask(plugin);
    }

    /**
     * Writes the full set of landed crates with their loot keys; it runs after every landing and
     * every removal, so removeAll saves once per crate.
     */
    public void saveCrates() {
        storage.saveCrates(activeCrates, crateLootTables);
    }

    /**
     * Accepts any point inside the block, e.g. 10.7, 64.2, -3.1 is looked up as the key 10, 64,
     * -4.
     */
    public boolean isCrate(Location location) {
        return activeCrates.contains(location.getBlock().getLocation());
    }

    // Check if location is water
    public static boolean isWaterLocation(Location loc) {
        // Returns false for a null location or world. Otherwise the spot counts as water when
        // either the block getHighestBlockAt reports for the column or the block at the location
        // itself is liquid; through isLiquid, lava counts as well.
        if (loc == null || loc.getWorld() == null) return false;
        // Check highest block at this column
        Block b = loc.getWorld().getHighestBlockAt(loc.getBlockX(), loc.getBlockZ());

        // Also check exactly where we want to spawn if different from highest block
        Block exact = loc.getBlock();

        // Returns true if water
        if (b.getType() == Material.WATER || b.isLiquid()) return true;
        if (exact.getType() == Material.WATER || exact.isLiquid()) return true;

        return false;
    }

    // Method to get safe spawn offset
    public Location getSafeSpawnLocation(Location center, int radius) {
        // A non-positive radius returns the same Location object, not a copy.
        if (radius <= 0) return center;

        boolean preventWater = plugin.getConfigManager().isPreventWaterSpawn();
        // Offsets are uniform in [-radius, radius) on X and Z, and Y is kept; e.g. radius 10 gives
        // Math.random() * 20 - 10.
        if (!preventWater) {
            // Standard random offset
            double offsetX = (Math.random() * radius * 2) - radius;
            double offsetZ = (Math.random() * radius * 2) - radius;
            return center.clone().add(offsetX, 0, offsetZ);
        }

        // Try up to 50 times to find a non-water spot; the last candidate is used if all fail
        int attempts = 0;
        // Retries only while the candidate is water; after the 50th try the last candidate is
        // returned even if it is water, so the method always yields a location.
        Location candidate;
        do {
            double offsetX = (Math.random() * radius * 2) - radius;
            double offsetZ = (Math.random() * radius * 2) - radius;
            candidate = center.clone().add(offsetX, 0, offsetZ);
            attempts++;
        } while (isWaterLocation(candidate) && attempts < 50);

        return candidate;
    }

    // --- Performance Optimization ---

    public void updateChunkLoading(Chunk chunk) {

        // Decides for one chunk whether any landed or falling crate lies in it, then force-loads
        // or releases it; a null chunk is ignored.
        if (chunk == null) return;

        boolean shouldLoad = false;

        // Check active crates
        for (Location loc : activeCrates) {
            // Block coordinates map to chunk coordinates by an arithmetic shift of four bits, e.g.
            // x 17 gives chunk 1 and x -1 gives chunk -1, which matches the chunk grid for
            // negative values too.
            if (loc.getWorld().equals(chunk.getWorld()) &&
                    (loc.getBlockX() >> 4) == chunk.getX() &&
                    (loc.getBlockZ() >> 4) == chunk.getZ()) {
                shouldLoad = true;
                break;
            }
        }

        // Check incoming crates
        if (!shouldLoad) {
            // Falling crates also keep their landing chunk loaded while they are in the air.
            for (Location loc : incomingCrates) {
                if (loc.getWorld().equals(chunk.getWorld()) &&
                        (loc.getBlockX() >> 4) == chunk.getX() &&
                        (loc.getBlockZ() >> 4) == chunk.getZ()) {
                    shouldLoad = true;
                    break;
                }
            }
        }

        if (shouldLoad) {
            // A chunk already force-loaded by anything else is left unrecorded, so neither this
            // method nor updateAllChunkLoading will ever release it.
            if (!chunk.isForceLoaded()) {
                chunk.setForceLoaded(true);
                forceLoadedChunks.add(chunk);
            }
        } else {
            // Only unload if WE were the ones who loaded it (to respect other plugins)
            if (chunk.isForceLoaded() && forceLoadedChunks.contains(chunk)) {
                // Only chunks recorded in forceLoadedChunks are released here.
                chunk.setForceLoaded(false);
                forceLoadedChunks.remove(chunk);
            }
        }
    }

    /**
     * Recomputes the whole target set at once, force-loads each target not yet forced, then
     * releases every recorded chunk that is no longer a target; with no crates left, every chunk
     * this class forced is released.
     */
    public void updateAllChunkLoading() {
        // Batch update
        Set<Chunk> targetChunks = new HashSet<>();

        for (Location loc : activeCrates) {
            targetChunks.add(loc.getChunk());
        }
        for (Location loc : incomingCrates) {
            targetChunks.add(loc.getChunk());
        }

        // Load targets
        for (Chunk chunk : targetChunks) {
            if (!chunk.isForceLoaded()) {
                chunk.setForceLoaded(true);
                forceLoadedChunks.add(chunk);
            }
        }

        // Unload non-targets (that we previously loaded)
        Iterator<Chunk> it = forceLoadedChunks.iterator();
        // The iterator's own remove keeps this loop valid while entries are dropped.
        while (it.hasNext()) {
            Chunk chunk = it.next();
            if (!targetChunks.contains(chunk)) {
                chunk.setForceLoaded(false);
                it.remove();
            }
        }
    }

    /**
     * Releases every chunk this class force-loaded, iterating over a copy of the set.
     */
    public void onDisable() {
        // Cleanup all our force loads
        for (Chunk chunk : new HashSet<>(forceLoadedChunks)) {
            chunk.setForceLoaded(false);
        }
        forceLoadedChunks.clear();
        // Tagged entities would otherwise be saved with their chunks and stand beside the set
        // that the next start rebuilds for every saved crate.
        removeTaggedEntities();
    }

    // --- Despawn Timer ---
    private final Map<Location, BukkitRunnable> despawnTasks = new HashMap<>();

    /**
     * Counts down once per second from initialSeconds and removes the crate with smoke and an
     * extinguish sound when it reaches zero. A timer already running for the same block is
     * cancelled first, so a respawn at that key does not leave two timers running.
     */
    private void startDespawnTimer(Location loc, int initialSeconds) {
        Location keyLoc = loc.getBlock().getLocation();
        if (despawnTasks.containsKey(keyLoc))
            despawnTasks.get(keyLoc).cancel();

        BukkitRunnable task = new BukkitRunnable() {
            int secondsLeft = initialSeconds;

            @Override
            public void run() {
                // The crate was removed by another path, such as opening or removeAll, so the
                // timer unregisters itself and stops.
                if (!isCrate(keyLoc)) {
                    despawnTasks.remove(keyLoc);
                    cancel();
                    return;
                }

                // With initialSeconds 3 the runs show 3s, 2s and 1s, and the fourth run, three
                // seconds after the first, finds 0 and despawns.
                if (secondsLeft <= 0) {
                    // Despawn
                    despawnTasks.remove(keyLoc);
                    // The entry is dropped before removeCrate so removeCrate does not find and
                    // cancel this task from inside its own run; the task cancels itself just
                    // after.
                    removeCrate(keyLoc);
                    keyLoc.getWorld().playSound(keyLoc, Sound.BLOCK_FIRE_EXTINGUISH, 1.0f, 1.0f);
                    keyLoc.getWorld().spawnParticle(Particle.SMOKE, keyLoc.clone().add(0.5, 0.5, 0.5), 20, 0.3, 0.3,
                            0.3, 0.05);
                    cancel();
                    return;
                }

                // Update Hologram if not already opening/open
                if (plugin.getConfigManager().isHologramsEnabled() && !openingCrates.contains(keyLoc)
                        && !globalSessions.containsKey(keyLoc)) {
                    // Only update if no one is currently contributing
                    String instruction = "Shift to Open";
                    if (plugin.getConfigManager().isRightClickToOpenEnabled()) {
                        instruction = "Right-click to Open";
                    }
                    // The hologram is rewritten only when no opening animation holds the lock and
                    // no contributor session exists for the key, so the session's progress bar is
                    // not overwritten every second.
                    String despawnStr = formatDespawnTime(secondsLeft);
                    updateHologram(keyLoc, MessageUtil.parse(
                            "<#F0F0F0>" + instruction + "\n<#A0A0A0>(Despawns in <#FF5555>" + despawnStr + "<#A0A0A0>)"));
                }

                // Decremented after display, so the first run shows the full initial value.
                secondsLeft--;
            }
        };
        // Runs with no delay and a 20-tick period, once per second at the normal 20 ticks per
        // second.
        task.runTaskTimer(plugin, 0L, 20L);
        despawnTasks.put(keyLoc, task);
    }

    /**
     * Formats seconds for the hologram: 45 gives 45s, 120 gives 2m and 125 gives 2m 5s; negative
     * values take the seconds branch unchanged.
     */
    private String formatDespawnTime(int seconds) {
        if (seconds < 60) {
            return seconds + "s";
        } else {
            int mins = seconds / 60;
            int secs = seconds % 60;
            if (secs == 0) {
                return mins + "m";
            } else {
                return mins + "m " + secs + "s";
            }
        }
    }

    /**
     * A read-only view backed by the live set: it reflects later landings and removals and throws
     * on any attempt to modify it.
     */
    public Set<Location> getActiveCrates() {
        return Collections.unmodifiableSet(activeCrates);
    }

    /**
     * Removes one landed crate and everything attached to it: feature tasks, the placed block,
     * model, collider, beam, loot key, hologram and despawn timer, then saves and re-evaluates the
     * chunk. It also works for a key that is not a crate, since each step checks for its own
     * entry; the opening lock in openingCrates is left to the caller.
     */
    public void removeCrate(Location location) {
        Location keyLoc = location.getBlock().getLocation();
        // Leaving the set first makes the beam rotator, proximity sound, despawn timer and opening
        // session stop on their next run, since each of them checks isCrate.
        activeCrates.remove(keyLoc);
        stopFeatureTasks(keyLoc); // Clean up of ALL tasks (Beam, Sound) before removal

        // Only block types this class places for a crate are turned to air; any other block at the
        // key is left as it is.
        if (keyLoc.getBlock().getType() == Material.BARRIER ||
                keyLoc.getBlock().getType() == Material.BARREL ||
                keyLoc.getBlock().getType() == Material.CHEST) {
            keyLoc.getBlock().setType(Material.AIR);
        }

        if (crateInstances.containsKey(keyLoc)) {
            crateInstances.get(keyLoc).remove();
            crateInstances.remove(keyLoc);
        }

        if (crateColliders.containsKey(keyLoc)) {
            Entity e = crateColliders.get(keyLoc);
            // The stored entity may no longer be valid, so validity is checked before removal.
            if (e != null && e.isValid())
                e.remove();
            crateColliders.remove(keyLoc);
        }

        if (beaconParts.containsKey(keyLoc)) {
            beaconParts.get(keyLoc).forEach(Entity::remove);
            beaconParts.remove(keyLoc);
        }

        crateLootTables.remove(keyLoc);
        removeHologram(keyLoc);

        // remove hands back the task, which is cancelled in the same step.
        if (despawnTasks.containsKey(keyLoc)) {
            despawnTasks.remove(keyLoc).cancel();
        }

        // Saving here means every single removal, despawns included, holds across a restart.
        saveCrates(); // Persist removal

        // Update chunk loading (unload if empty)
        updateChunkLoading(keyLoc.getChunk());
    }

    /**
     * Removes every crate, then sweeps everything that may remain without an active key: model
     * instances, falling-crate reservations, colliders, feature tasks, opening locks, beams,
     * holograms and despawn timers. Crates still falling lose their tagged display entities in the
     * final sweep.
     */
    public void removeAll() {
        // Copy to avoid concurrent modification
        for (Location loc : new HashSet<>(activeCrates)) {
            // Iterates over a copy because removeCrate removes from activeCrates; each call also
            // saves, so the saved data ends with no crates.
            removeCrate(loc);
        }
        // Also clean up orphan instances
        for (ModelInstance inst : crateInstances.values()) {
            inst.remove();
        }
        crateInstances.clear();
        incomingCrates.clear(); // Clean up falling

        // Clean up Colliders
        for (Entity e : crateColliders.values()) {
            if (e.isValid())
                e.remove();
        }
        crateColliders.clear();

        // Clean up Feature Tasks
        for (List<BukkitRunnable> list : activeTasks.values()) {
            for (BukkitRunnable t : list)
                t.cancel();
        }
        activeTasks.clear();

        // For keys removeCrate already handled these clears change nothing; they matter for
        // entries left without an active crate.
        activeCrates.clear();
        openingCrates.clear(); // Clean up opening locks
        crateLootTables.clear();

        // Clean up Beacon Beams
        for (List<BlockDisplay> list : beaconParts.values()) {
            for (BlockDisplay bd : list)
                if (bd.isValid())
                    bd.remove(); // Beam parts
        }
        beaconParts.clear();

        // Clean up Holograms
        for (TextDisplay td : holograms.values()) {
            if (td.isValid())
                td.remove();
        }

        // Clean up Despawn Tasks
        for (BukkitRunnable t : despawnTasks.values())
            t.cancel();
        despawnTasks.clear();

        holograms.clear();

        // Release chunks that no longer hold crates
        updateAllChunkLoading();
        // Sweeps every loaded world for tagged entities, catching displays of falling crates and
        // any left from earlier runs.
        removeTaggedEntities();
    }

    /**
     * Removes every loaded entity in every world carrying either tag: entityTagKey marks the
     * model, barrel, beam and hologram displays, while the Interaction collider carries only the
     * separate collider key, so both must be tested.
     */
    private void removeTaggedEntities() {
        // Final Safety Cleanup: Clear any orphan entities we might have missed after a
        // crash/reload
        final NamespacedKey colliderKey = new NamespacedKey(plugin, "supply_crate_collider");

        for (World world : Bukkit.getWorlds()) {
            for (Entity entity : world.getEntities()) {
                if (entity.getPersistentDataContainer().has(entityTagKey, PersistentDataType.BYTE) ||
                        entity.getPersistentDataContainer().has(colliderKey, PersistentDataType.BYTE)) {
                    entity.remove();
                }
            }
        }
    }

    /**
     * Spawns beams only for crates that have none, so calling it twice does not stack beams.
     */
    public void startAllBeacons() {
        for (Location loc : activeCrates) {
            if (!beaconParts.containsKey(loc.getBlock().getLocation())) {
                startBeaconBeam(loc.getBlock().getLocation());
            }
        }
    }

    /**
     * Removing the map entry is also what stops each rotator, since a rotator cancels itself once
     * beaconParts no longer holds its own list.
     */
    public void stopAllBeacons() {
        // Remove all beacon displays for active crates
        for (Location loc : new HashSet<>(beaconParts.keySet())) {
            // Iterates over a copy of the keys because each entry is removed during the loop.
            List<BlockDisplay> parts = beaconParts.remove(loc);
            if (parts != null) {
                parts.forEach(Entity::remove);
            }
        }
    }

    /**
     * Drops loot 0.5, 1.5, 0.5 above the crate block, chosen by the stored loot key: a
     * supplycrates key starting with custom_ names a custom drop pool, a fillloot key names a YAML
     * table on disk, and any other key is looked up as a vanilla loot table. A missing key, a
     * missing or empty YAML table, a thrown error or an unknown vanilla table drops the fixed
     * fallback. The key is removed at the end, so a second call drops the fallback.
     */
    public void dropLoot(Location location, Player opener) {
        Location keyLoc = location.getBlock().getLocation();
        NamespacedKey tableKey = crateLootTables.get(keyLoc);

        if (tableKey != null) {
            // Check if it's a custom drop key
            if (tableKey.getNamespace().equals("supplycrates") && tableKey.getKey().startsWith("custom_")) {
                // custom_ is seven characters long, so supplycrates:custom_rare selects the pool
                // rare.
                String poolName = tableKey.getKey().substring(7);
                List<ItemStack> drops = plugin.getCustomDropManager().getDrops(poolName);
                Location dropLoc = location.clone().add(0.5, 1.5, 0.5);
                for (ItemStack item : drops) {
                    if (item != null)
                        location.getWorld().dropItemNaturally(dropLoc, item);
                }
            } else if (tableKey.getNamespace().equals("fillloot")) {
                // Load FillLoot table manually
                try {
                    // Any exception from reading or parsing the table lands in the catch below and
                    // drops the fallback instead.
                    List<ItemStack> items = generateFromFillLootTable(tableKey.getKey());
                    if (items != null && !items.isEmpty()) {
                        plugin.getLogger().info("Generated " + items.size() + " items from FillLoot table: "
                                + tableKey.getKey());
                        Location dropLoc = location.clone().add(0.5, 1.5, 0.5);
                        for (ItemStack item : items) {
                            if (item != null)
                                location.getWorld().dropItemNaturally(dropLoc, item);
                        }
                    } else {
                        plugin.getLogger().warning("FillLoot table generated no items: " + tableKey.getKey());
                        dropFallbackLoot(location);
                    }
                } catch (Exception e) {
                    plugin.getLogger().warning("Failed to load FillLoot table " + tableKey.getKey() + ": " + e.getMessage());
                    e.printStackTrace();
                    dropFallbackLoot(location);
                }
            } else {
                // Vanilla Loot Table
                LootTable table = Bukkit.getLootTable(tableKey);
                if (table != null) {
                    // A 27-slot inventory with no holder only collects what the table generates;
                    // its contents are dropped as items and the inventory itself is discarded.
                    Inventory temp = Bukkit.createInventory(null, 27);
                    LootContext.Builder builder = new LootContext.Builder(location);
                    // Killer and luck are set only when there is an opener.
                    if (opener != null) {
                        builder.killer(opener);
                        builder.luck((float) opener.getAttribute(Attribute.GENERIC_LUCK).getValue());
                    }
                    // The collider, when still valid, is given as the looted entity; crates
                    // without a model have no collider and skip this.
                    Entity collider = crateColliders.get(keyLoc);
                    if (collider != null && collider.isValid())
                        builder.lootedEntity(collider);

                    try {
                        // A fresh Random is used for each fill; an IllegalArgumentException thrown
                        // by the fill is handled below.
                        table.fillInventory(temp, new Random(), builder.build());
                    } catch (IllegalArgumentException e) {
                        plugin.getLogger().warning("Loot Table " + tableKey
                                + " failed due to missing parameters (likely 'tool'). Dropping fallback loot.");
                        dropFallbackLoot(location);
                        // The early return also skips the explosion, firework and loot-key removal
                        // below; when openCrate removes the crate afterwards, removeCrate clears
                        // the key.
                        return; // Exit so we don't double drop
                    }

                    Location dropLoc = location.clone().add(0.5, 1.5, 0.5);
                    // Empty slots come back from getContents as null and are skipped.
                    for (ItemStack item : temp.getContents()) {
                        if (item != null)
                            location.getWorld().dropItemNaturally(dropLoc, item);
                    }
                } else {
                    plugin.getLogger().warning("Loot Table not found: " + tableKey);
                    dropFallbackLoot(location);
                }
            }
        } else {
            dropFallbackLoot(location);
        }

        location.getWorld().playSound(location, Sound.ENTITY_GENERIC_EXPLODE, 1.0f, 1.0f);
        location.getWorld().spawnParticle(Particle.EXPLOSION_EMITTER, location, 1);

        // Spawn fancy Fireworks
        org.bukkit.entity.Firework fw = location.getWorld()
                .spawn(location.clone().add(0, 1, 0), org.bukkit.entity.Firework.class);
        org.bukkit.inventory.meta.FireworkMeta fwm = fw.getFireworkMeta();
        fwm.addEffect(org.bukkit.FireworkEffect.builder()
                .with(org.bukkit.FireworkEffect.Type.BALL_LARGE)
                .withColor(org.bukkit.Color.ORANGE, org.bukkit.Color.YELLOW)
                .withFade(org.bukkit.Color.RED)
                .flicker(true)
                .build());
        // Power 1 sets how long the firework flies before it bursts.
        fwm.setPower(1);
        fw.setFireworkMeta(fwm);

        crateLootTables.remove(keyLoc);
    }

    /**
     * Fixed fallback: 3 diamonds, 5 golden apples and 1 netherite ingot, dropped at the same
     * offset as normal loot.
     */
    private void dropFallbackLoot(Location location) {
        Location dropLoc = location.clone().add(0.5, 1.5, 0.5);
        dropLoc.getWorld().dropItemNaturally(dropLoc, new ItemStack(Material.DIAMOND, 3));
        dropLoc.getWorld().dropItemNaturally(dropLoc, new ItemStack(Material.GOLDEN_APPLE, 5));
        dropLoc.getWorld().dropItemNaturally(dropLoc, new ItemStack(Material.NETHERITE_INGOT, 1));
    }

    /**
     * Keys whose opening has started; the lock blocks a second openCrate and stops the despawn
     * timer from rewriting the hologram, until the opening path calls removeCrate and then
     * releases the lock.
     */
    private final Set<Location> openingCrates = new HashSet<>();

    /**
     * Returns quietly for a non-crate, refuses an already locked key, fires a cancellable
     * CrateOpenEvent with the stored loot key, then takes the lock and cancels the beam rotation
     * and proximity sound tasks. Crates without a model drop loot and are removed at once; model
     * crates play an opening animation whose callback drops the loot and clears the extras, after
     * which a closing animation or a sinking motion removes the crate and releases the lock.
     */
    public void openCrate(Location location, Player opener) {
        Location keyLoc = location.getBlock().getLocation();
        if (!isCrate(keyLoc))
            return;

        // Prevent double-opening race condition
        if (openingCrates.contains(keyLoc)) {
            // A null opener gets no message.
            if (opener != null) {
                MessageUtil.send(opener, "<#FF4444>This crate is already opening!");
            }
            return;
        }

        NamespacedKey lootTable = crateLootTables.get(keyLoc);
        // The event gets the normalized key and the loot key as stored, which may be null.
        CrateOpenEvent event = new CrateOpenEvent(opener, keyLoc, lootTable);
        Bukkit.getPluginManager().callEvent(event);
        // A cancelled event returns before the lock is taken, so the crate can still be opened
        // later.
        if (event.isCancelled())
            return;

        // Lock this crate!
        openingCrates.add(keyLoc);
        plugin.getLogger().info("Locked crate at " + keyLoc);

        // UNCONDITIONALLY CANCEL TASKS (Teleports, Sounds, etc.)
        stopFeatureTasks(keyLoc);

        // Only crates spawned by spawnModelCrate have an instance here.
        ModelInstance instance = crateInstances.get(keyLoc);
        // Non-model crates (or missing model) open immediately
        if (instance == null) {
            // Loot drops before removal because removeCrate clears the loot key that dropLoot
            // reads.
            dropLoot(keyLoc, opener);
            removeCrate(keyLoc); // Removing crate also cleans tasks
            openingCrates.remove(keyLoc); // Clean up lock
            // removeCrate already turned a barrier, barrel or chest into air; this line also
            // clears any other block type found at the key.
            keyLoc.getBlock().setType(Material.AIR);
            return;
        }

        if (instance != null) {
            // The runnable scheduled next is a 1200-tick, 60-second backstop that removes the
            // crate and releases the lock if the animation path has not done so by then.
            location.getWorld().playSound(location, Sound.BLOCK_IRON_DOOR_OPEN, 1.0f, 0.5f);

            // Cleanup fallback: ensure lock is released after 60s
            new BukkitRunnable() {
                @Override
                public void run() {
                    // Does nothing when the crate was already removed by the animation path, even
                    // when a new crate with its own model stands at the key by now.
                    if (isCrate(keyLoc) && crateInstances.get(keyLoc) == instance) {
                        removeCrate(keyLoc);
                        openingCrates.remove(keyLoc);
                    }
                }
            }.runTaskLater(plugin, 1200L);

            String openAnim = plugin.getConfigManager().getCrateOpenAnimation();

            // Auto-Correct Animation Name
            // If the configured animation doesn't exist, fall back to the first available one
            if (instance.getData() != null && instance.getData().getAnimations() != null &&
                    !instance.getData().getAnimations().isEmpty()) {

                // When the configured name is missing, the first key the model's animation map
                // yields is used, e.g. open configured but only lid_open present selects lid_open;
                // a model with no animations keeps the configured name.
                if (!instance.getData().getAnimations().containsKey(openAnim)) {
                    // Try to pick the first available animation
                    openAnim = instance.getData().getAnimations().keySet().iterator().next();
                    plugin.getLogger()
                            .info("Auto-selected animation '" + openAnim + "' for model '"
                                    + instance.getData().getName()
                                    + "'");
                }
            }

            // Loot drops first, while the loot key still exists; the beam, collider, hologram and
            // barrier are then removed by hand so that only the model remains for the closing
            // step, and the key stays in activeCrates until removeCrate runs at the very end.
            instance.playAnimation(openAnim, (float) plugin.getConfigManager().getCrateOpenAnimationSpeed(), () -> {
                // After open animation, Drop Loot & Play Removal

                dropLoot(keyLoc, opener);

                // Explicitly remove extra visuals (Beacon, Holograms) and Barrier

                // Stop Beacons
                if (beaconParts.containsKey(keyLoc)) {
                    beaconParts.get(keyLoc).forEach(Entity::remove);
                    beaconParts.remove(keyLoc);
                }

                // Remove Collider
                if (crateColliders.containsKey(keyLoc)) {
                    crateColliders.get(keyLoc).remove();
                    crateColliders.remove(keyLoc);
                }

                // Remove Hologram
                removeHologram(keyLoc);

                // Clear Barrier
                if (keyLoc.getBlock().getType() == Material.BARRIER) {
                    keyLoc.getBlock().setType(Material.AIR);
                }

                // Logic for disappearing animation
                String disappearAnim = null;
                if (instance.getData() != null && instance.getData().getAnimations() != null) {
                    Map<String, Integer> anims = instance.getData().getAnimations();
                    // Names are tried in this fixed order, so a model having both close and
                    // destroy uses close.
                    if (anims.containsKey("close"))
                        disappearAnim = "close";
                    else if (anims.containsKey("disappear"))
                        disappearAnim = "disappear";
                    else if (anims.containsKey("despawn"))
                        disappearAnim = "despawn";
                    else if (anims.containsKey("destroy"))
                        disappearAnim = "destroy";
                }

                if (disappearAnim != null) {
                    // The closing animation runs at speed 1.0 whatever the configured opening
                    // speed, and its callback does the final removal and unlock.
                    instance.playAnimation(disappearAnim, 1.0f, () -> {
                        removeCrate(keyLoc);
                        openingCrates.remove(keyLoc);
                    });
                } else {
                    // Fallback: sink into the ground
                    new BukkitRunnable() {
                        int ticks = 0;

                        @Override
                        public void run() {
                            // The sinking motion runs every tick: ticks 0 to 40 each move the
                            // model down 0.05, 41 steps or 2.05 blocks in all, and the run at tick
                            // 41 removes the crate and releases the lock.
                            if (ticks > 40) {
                                removeCrate(keyLoc);
                                openingCrates.remove(keyLoc);
                                cancel();
                                return;
                            }
                            if (instance != null)
                                instance.translate(new Vector3f(0, -0.05f, 0));
                            ticks++;
                        }
                    }.runTaskTimer(plugin, 0L, 1L);
                }
            });
        }
    }

    /**
     * Resolves a model file in three steps: the exact name in the plugin data folder, then any
     * data-folder file whose name matches ignoring case, then a resource bundled in the plugin jar
     * under the given name or its lowercase form. A file in the data folder therefore takes
     * precedence over the bundled one. Returns null with a warning when none exists, and otherwise
     * whatever the loader returns.
     */
    public ModelData loadModelData(String filename) {
        // 1. Try Custom File in Plugin Folder (Priority)
        File dataFolder = plugin.getDataFolder();
        File customFile = new File(dataFolder, filename);
        if (customFile.exists()) {
            return modelLoader.loadModel(customFile);
        }

        // 2. Try Case-Insensitive match in Plugin Folder
        if (dataFolder.exists() && dataFolder.isDirectory()) {
            // listFiles returns null on an I/O error, in which case the scan is skipped.
            File[] files = dataFolder.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (f.getName().equalsIgnoreCase(filename)) {
                        return modelLoader.loadModel(f);
                    }
                }
            }
        }

        // 3. Try Embedded Resource (Fallback)
        InputStream stream = plugin.getResource(filename);
        // Only the all-lowercase form is tried as a second name, e.g. Crate.bdengine also tries
        // crate.bdengine.
        if (stream == null) {
            stream = plugin.getResource(filename.toLowerCase());
        }

        if (stream != null) {
            return modelLoader.loadModel(stream, filename);
        }

        plugin.getLogger().warning("Could not find model file (neither in plugin folder nor embedded): " + filename);
        return null;
    }

    /**
     * Loads all three models; each may end up null, which switches its feature to the fallback
     * noted at its field. The parachute file name is fixed, while the crate and plane names come
     * from config.
     */
    private void loadModel() {
        String modelFile = plugin.getConfigManager().getCrateModelFile();
        cachedModel = loadModelData(modelFile);

        String paraName = "parachute.bdengine";

        parachuteModel = loadModelData(paraName);

        // Load plane model
        String planeName = plugin.getConfigManager().getPlaneModelFile();
        planeModel = loadModelData(planeName);
    }

    /**
     * Only later spawns use the reloaded models; model instances already in the world keep the
     * ModelData they were built from.
     */
    public void reloadModels() {
        loadModel();
    }

    // Map to track loot tables for persistence
    private final Map<Location, NamespacedKey> crateLootTables = new HashMap<>();

    /**
     * Announces a drop, shows a per-second countdown to players within 50 blocks, then starts the
     * crate falling onto location with the given loot key. A cancelled CrateDropEvent stops
     * everything before the first message; the event gets the countdown in seconds and a plane
     * flag that is false here and true in startPlaneDrop.
     */
    public void spawnCrate(Location location, int dropTime, NamespacedKey lootTable) {
        CrateDropEvent event = new CrateDropEvent(location, lootTable, dropTime, false);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled())
            return;

        new BukkitRunnable() {
            int tick = 0;
            // The counter advances by 20 per run to match the 20-tick period, so dropTime 5 shows
            // 5s, 4s, 3s, 2s, 1s, and the run at tick 100 starts the fall.
            final int totalTicks = dropTime * 20;

            @Override
            public void run() {
                // The coordinate broadcast goes out once, on the first run and before the time
                // check, so even a zero-second drop is announced.
                if (tick == 0 && plugin.getConfigManager().isAnnounceCoordsEnabled()) {
                    String coords = String.format("<#FFFFFF>%d, %d, %d", location.getBlockX(), location.getBlockY(),
                            location.getBlockZ());
                    String world = location.getWorld().getName();
                    Bukkit.broadcast(MessageUtil.parse("<#D488FF>ꜱᴜᴘᴘʟʏ ᴄʀᴀᴛᴇ <#F0F0F0>ɪɴᴄᴏᴍɪɴɢ ᴀᴛ <#FFFFFF>" + coords
                            + " <#A0A0A0>(" + world + ")"));
                }

                // With dropTime 0 or below, totalTicks is at most 0 and the very first run starts
                // the fall.
                if (tick >= totalTicks) {
                    // Time is up! Start Falling behavior
                    startFallingCrate(location, lootTable);
                    this.cancel();

                    return;
                }

                // Send Action Bar to nearby players
                int remaining = (totalTicks - tick) / 20;
                Component msg = MessageUtil
                        .parse("<#D488FF>ꜱᴜᴘᴘʟʏ ᴄʀᴀᴛᴇ <#444444>» <#F0F0F0>ᴅʀᴏᴘᴘɪɴɢ ɪɴ <#D488FF>" + remaining + "ꜱ");

                // getPlayers lists only the crate's world, so the distance check never compares
                // across worlds.
                for (Player p : location.getWorld().getPlayers()) {
                    if (p.getLocation().distance(location) < 50) {
                        p.sendActionBar(msg);
                    }
                }

                tick += 20;
            }
        }.runTaskTimer(plugin, 0L, 20L);
    }

    /**
     * Passes no loot key, so dropLoot and fillContainer use their fixed fallback items.
     */
    public void spawnCrate(Location location, int dropTime) {
        spawnCrate(location, dropTime, null);
    }

    // Start Plane Drop sequence
    public void startPlaneDrop(Location originalTarget, NamespacedKey lootTable) {
        // Flies the plane model over the target and releases a falling crate near it: it fires a
        // CrateDropEvent with the plane flag set, centres the ground target, spawns the plane at
        // the configured height with a random heading and scale, plays its first animation, and
        // each tick trails particles and watches its 2D distance to the target to pick the release
        // moment.
        CrateDropEvent event = new CrateDropEvent(originalTarget, lootTable, 0, true);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled())
            return;

        // Without a plane model the drop becomes a standard drop with a zero countdown; that path
        // fires its own CrateDropEvent, with the plane flag false.
        if (planeModel == null) {
            plugin.getLogger().warning("Plane model is not loaded! Falling back to standard drop.");
            spawnCrate(originalTarget, 0, lootTable);
            return;
        }

        // 1. Calculate Fly Path
        Location target = originalTarget.clone();
        // X and Z are centred on the block so the distance check measures to the block centre.
        target.setX(target.getBlockX() + 0.5);
        target.setZ(target.getBlockZ() + 0.5);

        // In highest-block mode the target sits one above the column's top block, e.g. a top block
        // at 63 gives Y 64; otherwise the block Y of the given location is kept.
        if (plugin.getConfigManager().useHighestBlock()) {
            int highestY = target.getWorld().getHighestBlockYAt(target.getBlockX(), target.getBlockZ());
            target.setY(highestY + 1.0);
        } else {
            target.setY(target.getBlockY());
        }

        double heightAboveCrate = plugin.getConfigManager().getPlaneHeightAboveCrate();

        double scale = plugin.getConfigManager().getPlaneScale();

        // Random Entry Angle
        double angle = Math.random() * 2 * Math.PI;
        // The heading is a uniform random angle, and (dx, dz) is its unit vector on the ground,
        // reused below for the wing and trail particle offsets.
        double dx = Math.cos(angle);
        double dz = Math.sin(angle);
        // Yaw along the flight direction
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        // The yaw above is atan2(-dx, dz) in degrees, e.g. angle 0 gives dx 1, dz 0 and yaw -90;
        // the plane instance is later turned by yaw + 90, here 0.
        Location spawnLoc = target.clone().add(0, heightAboveCrate, 0);

        // The model instance and its spawned parts share a root half a block below spawnLoc.
        ModelInstance planeInstance = new ModelInstance(plugin, planeModel, spawnLoc.clone().add(0, -0.5, 0));

        // The scale sits in the root matrix, so every part's translation and size is scaled; it is
        // also set as the instance's base scale below.
        org.joml.Matrix4f worldTransform = new org.joml.Matrix4f().identity().scale((float) scale);
        spawnModelPartRecursive(planeModel.getRoot(), spawnLoc.clone().add(0, -0.5, 0), worldTransform,
                planeInstance);

        // Set rotation via the instance rotation
        planeInstance.setRotation(yaw + 90);
        planeInstance.setBaseScale((float) scale);

        // 3. Play Flying Animation
        String flyAnim = null;
        // The first key of the animation map is used as the flight animation, and its completion
        // callback removes the plane.
        if (planeModel.getAnimations() != null && !planeModel.getAnimations().isEmpty()) {
            flyAnim = planeModel.getAnimations().keySet().iterator().next();
        }
        float speed = (float) plugin.getConfigManager().getPlaneAnimationSpeed();

        if (flyAnim != null) {
            planeInstance.playAnimation(flyAnim, speed, () -> {
                planeInstance.remove();
            });
        }

        // Calculate animation duration in ticks
        // Fallback to 10 seconds if no animation
        float maxAnimTimeSeconds = (flyAnim != null) ? planeInstance.getAnimationLength(flyAnim) : 10.0f;

        // Seconds scaled by the animation speed, 0.05s per tick
        int totalTicks = (int) (maxAnimTimeSeconds / speed / 0.05f);
        // Animation seconds divided by speed give real seconds, and dividing by 0.05 turns them
        // into ticks: an 8-second animation at speed 2 runs 8 / 2 / 0.05 = 80 ticks. A result of
        // zero or below becomes 200 ticks.
        if (totalTicks <= 0)
            totalTicks = 200; // 10s fallback
        final int finalTicks = totalTicks;

        // 4. Flight Logic
        new BukkitRunnable() {
            // Per-flight state: ticks flown, whether the crate was released, the previous 2D
            // distance and the release countdown, where -1 means not yet armed.
            int ticks = 0;
            boolean crateDropped = false;
            double prevDist = Double.MAX_VALUE;
            int dropDelay = -1;

            @Override
            public void run() {
                // The plane is removed after the computed duration even if its animation callback
                // has not fired, and the task ends there.
                if (ticks >= finalTicks) {
                    planeInstance.remove();
                    this.cancel();
                    return;
                }

                ticks++;

                // The position is read from the model each tick, so the path comes from the
                // animated, rotated model rather than being computed here.
                Location currentLoc = planeInstance.getInterpolatedPrimaryLocation();

                // Particles & Sound, using hardcoded offsets from the plane position

                // Plane Particles
                currentLoc.getWorld().spawnParticle(Particle.CLOUD, currentLoc.clone().add(dz * 2.0, -0.5, -dx * 2.0),
                        2, 0.1, 0.1, 0.1, 0.02); // Left
                // (dz, -dx) is perpendicular to the heading and (-dx, -dz) points backwards: for
                // heading (1, 0) the left side sits at (0, -2), the right at (0, 2) and the trail
                // at (-2, 0), all half a block below the plane.
                currentLoc.getWorld().spawnParticle(Particle.FLAME, currentLoc.clone().add(dz * 2.0, -0.5, -dx * 2.0), 1,
                        0.05, 0.05, 0.05, 0.01); // Left Core

                currentLoc.getWorld()
                        .spawnParticle(Particle.CLOUD, currentLoc.clone().add(-dz * 2.0, -0.5, dx * 2.0), 1, 0.1, 0.1,
                                0.1, 0.02); // Right
                currentLoc.getWorld().spawnParticle(Particle.FLAME, currentLoc.clone().add(-dz * 2.0, -0.5, dx * 2.0), 1,
                        0.05, 0.05, 0.05, 0.01); // Right Core

                // Trail behind
                currentLoc.getWorld()
                        .spawnParticle(Particle.DUST, currentLoc.clone().add(-dx * 2.0, -0.5, -dz * 2.0), 1, 0, 0, 0, 0,
                                new Particle.DustOptions(Color.WHITE, 1.0f));

                // Every tenth tick, twice a second.
                if (ticks % 10 == 0)
                    currentLoc.getWorld().playSound(currentLoc, Sound.ENTITY_ENDER_DRAGON_FLAP, 2.0f, 0.5f);

                // Drop Logic
                double currentDx = target.getX() - currentLoc.getX();
                double currentDz = target.getZ() - currentLoc.getZ();
                // Only horizontal distance counts, since the plane flies well above the target.
                double dist2d = Math.sqrt(currentDx * currentDx + currentDz * currentDz);

                if (!crateDropped) {
                    // Release is armed on the first tick the distance grows while the previous
                    // distance was under 20 blocks, i.e. just after the closest approach; a pass
                    // that never comes within 20 blocks never releases a crate.
                    if (dropDelay == -1) {
                        // Drop when we start moving away from target
                        if (dist2d > prevDist && prevDist < 20) {
                            // The next branch counts this down over five ticks, so the release
                            // happens on the sixth tick after arming.
                            dropDelay = 5; // 1/4 second delay
                        }
                        prevDist = dist2d;
                    } else if (dropDelay > 0) {
                        dropDelay--;
                    } else {
                        crateDropped = true;

                        // DYNAMIC LANDING: Calculate where the crate lands
                        Location releaseLoc = planeInstance.getInterpolatedPrimaryLocation();
                        // The crate lands below where the plane is at release, not at the original
                        // target, so the landing point is offset along the flight path by the
                        // release delay.
                        Location landTarget = releaseLoc.clone();

                        // landTarget gets the column's top block plus one, or otherwise the
                        // original target's Y.
                        if (plugin.getConfigManager().useHighestBlock()) {
                            int highestY = landTarget.getWorld().getHighestBlockYAt(landTarget.getBlockX(),
                                    landTarget.getBlockZ());
                            landTarget.setY(highestY + 1.0);
                        } else {
                            landTarget.setY(target.getY());
                        }

                        // Ensure falling height is at least 1.0 so it actually falls
                        double crateHeightOffset = Math.max(1.0, releaseLoc.getY() - landTarget.getY() - 1.5);

                        // The sky check is off because landTarget's Y is already set. Fall height
                        // example: release at Y 100 over a landing Y of 65 gives max(1.0, 100 - 65
                        // - 1.5) = 33.5.
                        startFallingCrate(landTarget, crateHeightOffset, lootTable, false);
                    }
                }
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    // Falling Behavior
    private void startFallingCrate(Location target, NamespacedKey lootTable) {
        // Standard entry point: uses the configured fall height and lets the sky check place the
        // crate on the surface.
        double offset = plugin.getConfigManager().getFallingHeightOffset();
        startFallingCrate(target, offset, lootTable, true);
    }

    /**
     * Changes target in place: X and Z are centred, Y comes from the sky check when requested,
     * then Y rises one block at a time until the block is neither landed nor reserved. The block
     * is reserved in incomingCrates and its chunk force-loaded, and a model or barrel display plus
     * an optional parachute start heightOffset above target, moving down each tick until they
     * reach it, where they are replaced by a landed crate.
     */
    private void startFallingCrate(Location target, double heightOffset, NamespacedKey lootTable,
            boolean applySkyCheck) {
        // Force Center X/Z (Crate Center)
        target.setX(target.getBlockX() + 0.5);
        target.setZ(target.getBlockZ() + 0.5);

        // Adjust Y to be at the top of the surface + 1 ONLY if applying sky check
        if (applySkyCheck) {
            if (plugin.getConfigManager().useHighestBlock()) {
                int highestY = target.getWorld().getHighestBlockYAt(target.getBlockX(), target.getBlockZ());
                target.setY(highestY + 1.0);
            } else {
                // Without highest-block mode only the fractional part of Y is dropped, e.g. 64.7
                // becomes 64.
                target.setY(target.getBlockY());
            }
        }

        // Collision Check: If another crate is Active OR Incoming at this location, go
        // up!
        Location blockTarget = target.getBlock().getLocation();
        // blockTarget's Y follows target, so each pass tests the next block up: a crate landed at
        // Y 64 and another reserved at 65 push a third drop to 66.
        while (incomingCrates.contains(blockTarget) || activeCrates.contains(blockTarget)) {
            target.setY(target.getY() + 1.0);
            blockTarget.setY(target.getY());
        }

        // Add to Incoming
        incomingCrates.add(blockTarget);
        // The chunk is forced before any falling entity spawns.
        updateChunkLoading(blockTarget.getChunk());

        plugin.getLogger()
                .info("Falling crate at: " + target.getX() + ", " + target.getY() + ", " + target.getZ());

        // Spawn Falling Entity (ModelInstance in model mode, otherwise a BlockDisplay)
        Location spawnLoc = target.clone().add(0, heightOffset, 0);
        // Only model mode with a loaded model falls as a model; barrel and chest modes both fall
        // as a barrel display.
        String mode = plugin.getConfigManager().getMode();
        boolean parachuteEnabled = plugin.getConfigManager().isParachuteEnabled();

        ModelInstance modelInstance = null;
        BlockDisplay crateDisplay = null;

        if ("model".equalsIgnoreCase(mode) && cachedModel != null) {
            modelInstance = new ModelInstance(plugin, cachedModel, spawnLoc);
            org.joml.Matrix4f worldTransform = new org.joml.Matrix4f().identity().scale(1.0f);
            spawnModelPartRecursive(cachedModel.getRoot(), spawnLoc, worldTransform, modelInstance);
        } else {
            // The display stands at the centred position and its block is shifted by -0.5 on X and
            // Z, so the barrel is centred under spawnLoc.
            crateDisplay = spawnLoc.getWorld().spawn(spawnLoc, BlockDisplay.class, d -> {
                d.setBlock(Bukkit.createBlockData(Material.BARREL));
                Transformation t = d.getTransformation();
                t.getTranslation().set(-0.5f, 0.0f, -0.5f);
                d.setTransformation(t);
                // Ensure valid rotation object
                d.setRotation(0f, 0f);
                // Teleport duration 0 moves the display at once on each teleport the falling task
                // makes.
                d.setTeleportDuration(0); // Instant teleport
                d.setInterpolationDuration(1); // Minimal smoothing
                d.setInterpolationDelay(0);
                // Tagged so removeTaggedEntities and onEntitiesLoad can find a leftover falling
                // display.
                d.getPersistentDataContainer().set(entityTagKey, PersistentDataType.BYTE, (byte) 1);
            });
        }

        // Spawn Parachute slightly above the crate
        ModelInstance paraInstance = null;
        if (parachuteEnabled && parachuteModel != null) {
            // The parachute starts half a block above the crate, and the falling task keeps it at
            // that offset.
            Location paraLoc = spawnLoc.clone().add(0, 0.5, 0);
            paraInstance = new ModelInstance(plugin, parachuteModel, paraLoc);
            org.joml.Matrix4f worldTransform = new org.joml.Matrix4f().identity().scale(1.0f);
            spawnModelPartRecursive(parachuteModel.getRoot(), paraLoc, worldTransform, paraInstance);
        }

        // Effectively final copies for the anonymous runnable; exactly one of the two crate
        // visuals is non-null.
        final BlockDisplay fallbackDisplay = crateDisplay;
        final ModelInstance fallingModel = modelInstance;
        final ModelInstance finalParaInstance = paraInstance;

        // Simple Falling Logic
        new BukkitRunnable() {
            // Calculate speed based on configured drop time
            // Ensure at least 1 second to travel (prevents division by zero if time is 0)
            final double baseDuration = Math.max(1, plugin.getConfigManager().getCrateDropDuration());
            // Blocks per tick: heightOffset 40 with a 4-second duration moves 40 / 80 = 0.5 per
            // tick and lands after about 80 ticks; durations under 1 count as 1, so the divisor is
            // at least 20.
            final double speed = heightOffset / (baseDuration * 20);

            @Override
            public void run() {
                // Stop if the falling entities are gone
                if ((fallbackDisplay != null && (fallbackDisplay.isDead() || !fallbackDisplay.isValid())) ||
                        (fallingModel != null && fallingModel.getCurrentLocation() == null)) {
                    // A display or model removed elsewhere, as by the removeAll sweep, ends the
                    // fall without a landing.
                    this.cancel();
                    return;
                }

                Location current;
                if (fallbackDisplay != null)
                    current = fallbackDisplay.getLocation();
                else
                    current = fallingModel.getCurrentLocation();

                // The 0.1 tolerance counts a step that stops just above the target as arrival;
                // steps have a fixed size, so the last one can also end below the target Y.
                if (current.getY() <= target.getY() + 0.1) {
                    // Arrived!
                    if (fallingModel != null)
                        fallingModel.remove();
                    if (fallbackDisplay != null)
                        fallbackDisplay.remove();
                    if (finalParaInstance != null)
                        finalParaInstance.remove();

                    // 1. Prepare for Spawn
                    Location blockLoc = target.getBlock().getLocation();

                    // The reservation is released before the event, so a cancelled landing frees
                    // the block.
                    incomingCrates.remove(blockLoc);

                    // 2. Event Check with Loot Table
                    CrateSpawnEvent event = new CrateSpawnEvent(target, lootTable);
                    // CrateSpawnEvent gets the centred target, not the block key.
                    Bukkit.getPluginManager().callEvent(event);
                    if (event.isCancelled()) {
                        // A cancelled landing leaves no crate; the chunk check releases the chunk
                        // when nothing else holds it.
                        updateChunkLoading(blockLoc.getChunk());
                        this.cancel();
                        return;
                    }

                    // 3. Register Active
                    activeCrates.add(blockLoc);
                    // Registering as landed before doSpawn makes isCrate true for the beam
                    // rotator, proximity sound and despawn timer that doSpawn starts, which would
                    // otherwise cancel themselves on their first run.
                    updateChunkLoading(blockLoc.getChunk());

                    // 4. Spawn
                    doSpawn(target, lootTable); // doSpawn saves loot table
                    // doSpawn stored the loot key, so this save records both the new crate and its
                    // table.
                    saveCrates(); // Explicit save

                    // Smoke Ring on Landing
                    spawnSmokeRing(target.clone().add(0.5, 0.1, 0.5));
                    // Landing effect
                    target.getWorld().playSound(target, Sound.ENTITY_ZOMBIE_ATTACK_IRON_DOOR, 1.5f, 0.5f);
                    target.getWorld().playSound(target, Sound.ENTITY_GENERIC_EXPLODE, 1.0f, 1.0f);
                    target.getWorld().spawnParticle(Particle.EXPLOSION_EMITTER, target.clone().add(0.5, 0.5, 0.5), 1);
                    // doSpawn already placed the crate block, so these particles use its block
                    // data.
                    target.getWorld().spawnParticle(Particle.BLOCK, target.clone().add(0.5, 0.1, 0.5), 100, 0.7, 0.2,
                            0.7, 0.15, target.getBlock().getBlockData());

                    this.cancel();
                    return;
                }

                // next is cloned from the current position, so the display's or model's yaw and
                // pitch carry over.
                Location next = current.clone().subtract(0, speed, 0);

                if (fallbackDisplay != null) {
                    fallbackDisplay.teleport(next);
                } else if (fallingModel != null) {
                    fallingModel.teleport(next);
                }

                if (finalParaInstance != null) {
                    // Parachute moves with the crate
                    finalParaInstance.teleport(next.clone().add(0, 0.5, 0));
                    // Keep the parachute rotation fixed
                    finalParaInstance.setRotation(0);
                }

                // Descent Trail
                next.getWorld().spawnParticle(Particle.CLOUD, next.clone().add(0, 0.5, 0), 5, 0.3, 0.3, 0.3, 0.05);

                // Configurable Colored Trail
                Color color = plugin.getConfigManager().getParticleColor();
                Particle.DustOptions dust = new Particle.DustOptions(color, 2.0f);
                // The colour is read from config every tick, so a reload changes the trail of
                // crates already in the air.
                next.getWorld().spawnParticle(Particle.DUST, next.clone().add(0, 1.0, 0), 5, 0.3, 0.5, 0.3, 0,
                        dust);

                // Small smoldering trail
                next.getWorld().spawnParticle(Particle.FLAME, next.clone().add(0, 0.2, 0), 2, 0.1, 0.2, 0.1, 0.05);
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    // Overload for compatibility
    private void doSpawn(Location location) {
        // Used for restored crates; the null key leaves the stored table untouched.
        doSpawn(location, null);
    }

    /**
     * Places a landed crate's visuals at the block key and starts its per-crate features; callers
     * add the key to activeCrates first. Mode model with a loaded model gives a barrier, model and
     * collider; mode barrel gives a locked barrel; any other mode, including model without a
     * loaded model, gives a locked chest. Beam, proximity sound and hologram follow their config
     * switches, and a positive despawn time starts the timer.
     */
    private void doSpawn(Location location, NamespacedKey lootTable) {
        Location keyLoc = location.getBlock().getLocation();
        String mode = plugin.getConfigManager().getMode();

        if (lootTable != null) {
            crateLootTables.put(keyLoc, lootTable);
        }

        // An instance already at the key is removed first, so respawning a crate does not leave a
        // second model.
        if (crateInstances.containsKey(keyLoc)) {
            crateInstances.get(keyLoc).remove();
            crateInstances.remove(keyLoc);
        }

        if ("model".equalsIgnoreCase(mode) && cachedModel != null) {
            spawnModelCrate(keyLoc);
        } else if ("barrel".equalsIgnoreCase(mode)) {
            spawnBarrelCrate(keyLoc);
        } else {
            spawnChestCrate(keyLoc);
        }

        // Audio/Visual Feedback
        keyLoc.getWorld().playSound(keyLoc, Sound.ENTITY_GENERIC_EXPLODE, 1.0f, 1.0f);
        keyLoc.getWorld().spawnParticle(Particle.EXPLOSION_EMITTER, keyLoc, 1);
        keyLoc.getWorld().spawnParticle(Particle.LAVA, keyLoc, 10, 0.5, 0.5, 0.5, 1.0);

        if (plugin.getConfigManager().isBeaconEnabled()) {
            startBeaconBeam(keyLoc);
        }

        if (plugin.getConfigManager().isProximitySoundEnabled()) {
            startProximitySound(keyLoc);
        }

        spawnHologram(keyLoc);

        int despawnTime = plugin.getConfigManager().getDespawnTime();
        // A despawn time of zero or below keeps the crate until it is opened or removed.
        if (despawnTime > 0) {
            startDespawnTimer(keyLoc, despawnTime);
        }
    }

    /**
     * Spawns the hologram once per key and returns when holograms are disabled or one is already
     * tracked, which is why updateAllHolograms removes first to rebuild.
     */
    public void spawnHologram(Location location) {
        if (!plugin.getConfigManager().isHologramsEnabled())
            return;

        Location keyLoc = location.getBlock().getLocation();
        if (holograms.containsKey(keyLoc))
            return;

        // 2.7 blocks up puts the text inside the block two above the crate, which onEntitiesLoad
        // still counts as belonging to it.
        Location holoLoc = keyLoc.clone().add(0.5, 2.7, 0.5);

        TextDisplay display = holoLoc.getWorld().spawn(holoLoc, TextDisplay.class, d -> {
            String instruction = "Shift to Open";
            if (plugin.getConfigManager().isRightClickToOpenEnabled()) {
                instruction = "Right-click to Open";
            }
            d.text(MessageUtil.parse("<#F0F0F0>" + instruction));
            d.setBillboard(Display.Billboard.CENTER);
            // A fully transparent background, ARGB 0, 0, 0, 0.
            d.setBackgroundColor(Color.fromARGB(0, 0, 0, 0));
            d.getPersistentDataContainer().set(entityTagKey, PersistentDataType.BYTE, (byte) 1);
        });

        holograms.put(keyLoc, display);
    }

    /**
     * Changes text only on a tracked display that is still valid; untracked keys are ignored.
     */
    public void updateHologram(Location location, Component text) {
        Location keyLoc = location.getBlock().getLocation();
        TextDisplay display = holograms.get(keyLoc);
        if (display != null && display.isValid()) {
            display.text(text);
        }
    }

    /**
     * Rebuilds every hologram, e.g. after the open mode changed; the despawn timer replaces the
     * text again on its next second.
     */
    public void updateAllHolograms() {
        for (Location loc : activeCrates) {
            removeHologram(loc);
            spawnHologram(loc);
        }
    }

    /**
     * The map entry is always dropped, while the entity is removed only if it is still valid.
     */
    public void removeHologram(Location location) {
        Location keyLoc = location.getBlock().getLocation();
        TextDisplay display = holograms.remove(keyLoc);
        if (display != null && display.isValid()) {
            display.remove();
        }
    }

    /**
     * Sets the block first and then works on its state: getState is a snapshot, so the lock only
     * reaches the block through update.
     */
    private void spawnChestCrate(Location location) {
        Block block = location.getBlock();
        block.setType(Material.CHEST);
        if (block.getState() instanceof Container container) {
            // The lock holds the key name Locked, so the container opens only for a player holding
            // an item named that way.
            container.setLock("Locked");
            container.update();
        }
    }

    /**
     * Same as spawnChestCrate, with a barrel.
     */
    private void spawnBarrelCrate(Location location) {
        Block block = location.getBlock();
        block.setType(Material.BARREL);
        if (block.getState() instanceof Container container) {
            container.setLock("Locked");
            container.update();
        }
    }

    /**
     * Model-mode crate: a barrier gives the block solid collision, the model is spawned at the
     * block centre raised by the configured Y offset, and a 1 by 1 Interaction entity at the
     * bottom centre of the block gives the crate a hitbox; both are stored under the key.
     */
    private void spawnModelCrate(Location location) {
        // Set barrier block for physical collision/interaction
        location.getBlock().setType(Material.BARRIER);
        Location rootLoc = location.getBlock().getLocation().add(0.5, plugin.getConfigManager().getCrateOffsetY(), 0.5);

        // Use ModelInstance for generic spawning
        ModelInstance instance = new ModelInstance(plugin, cachedModel, rootLoc);

        // Spawn parts recursively using the custom logic
        org.joml.Matrix4f worldTransform = new org.joml.Matrix4f().identity().scale(1.0f);
        spawnModelPartRecursive(cachedModel.getRoot(), rootLoc, worldTransform, instance);

        crateInstances.put(location, instance);

        // Spawn Invisible Interaction Entity
        Location interactLoc = location.getBlock().getLocation().add(0.5, 0.0, 0.5);
        Interaction interaction = interactLoc.getWorld().spawn(interactLoc, Interaction.class, i -> {
            i.setInteractionWidth(1.0f);
            i.setInteractionHeight(1.0f);
            // The collider carries only the collider key, not entityTagKey, which is why the
            // cleanup code tests both keys.
            i.getPersistentDataContainer().set(new NamespacedKey(plugin, "supply_crate_collider"),
                    PersistentDataType.BYTE,
                    (byte) 1);
            i.setResponsive(true);
        });
        crateColliders.put(location, interaction);
    }

    /**
     * Outer ring: 72 points, every 5 degrees at radius 3.5; inner ring: 45 points, every 8 degrees
     * at radius 2.0; then a burst at the centre.
     */
    private void spawnSmokeRing(Location loc) {
        // Low-lying ring of smoke
        for (int i = 0; i < 360; i += 5) {
            double angle = Math.toRadians(i);
            double x = Math.cos(angle) * 3.5;
            double z = Math.sin(angle) * 3.5;
            loc.getWorld().spawnParticle(Particle.CAMPFIRE_COSY_SMOKE, loc.clone().add(x, 0.2, z), 3, 0.1, 0.1, 0.1,
                    0.03);
            loc.getWorld().spawnParticle(Particle.CLOUD, loc.clone().add(x, 0.1, z), 2, 0.2, 0.1, 0.2, 0.08);
        }

        // Inner brighter ring
        for (int i = 0; i < 360; i += 8) {
            double angle = Math.toRadians(i);
            double x = Math.cos(angle) * 2.0;
            double z = Math.sin(angle) * 2.0;
            loc.getWorld().spawnParticle(Particle.CAMPFIRE_COSY_SMOKE, loc.clone().add(x, 0.3, z), 2, 0.1, 0.1, 0.1,
                    0.02);
            loc.getWorld().spawnParticle(Particle.POOF, loc.clone().add(x, 0.2, z), 1, 0.1, 0.1, 0.1, 0.1);
        }

        // Explosion at center
        loc.getWorld().spawnParticle(Particle.EXPLOSION, loc.clone().add(0, 0.5, 0), 5, 0.5, 0.5, 0.5, 0.1);
    }

    /**
     * Tag set on every display this class spawns; removeTaggedEntities and onEntitiesLoad use it
     * to find leftovers.
     */
    private final NamespacedKey entityTagKey;

    /**
     * Walks the model tree depth-first. Each part's world matrix is its parent's times its local
     * matrix, so a child inherits the parent's translation, rotation and scale. Every display
     * spawns at rootLoc and the whole offset lives in its Transformation; a part with block data
     * becomes a BlockDisplay, else one with item data an ItemDisplay, and a part with neither
     * spawns nothing but still passes its matrix to its children.
     */
    private void spawnModelPartRecursive(ModelPart part, Location rootLoc, org.joml.Matrix4f parentTransform,
            ModelInstance instance) {
        Matrix4f local = part.getLocalTransform();
        Matrix4f world = new Matrix4f(parentTransform).mul(local);

        if (part.getBlockData() != null) {
            // BlockDisplay
            // Extract Transform components
            Vector3f t = world.getTranslation(new Vector3f());
            // The matrix is split into translation, an unnormalized rotation quaternion and scale,
            // which become the translation, left rotation and scale of the Transformation, with an
            // identity right rotation.
            Quaternionf r = world.getUnnormalizedRotation(new Quaternionf());
            Vector3f s = world.getScale(new Vector3f());

            BlockDisplay bd = rootLoc.getWorld().spawn(rootLoc, BlockDisplay.class, d -> {
                // Parse BlockData string if provided, else default
                // part.getBlockData() would be like
                // "minecraft:barrel[facing=up...]"
                String bData = part.getBlockData();
                Material mat = Material.BARREL;
                if (bData.contains("barrel"))
                    mat = Material.BARREL;

                try {
                    // If just material name
                    if (!bData.contains(":") && !bData.contains("[")) {
                        // A bare material name gets the minecraft namespace, e.g. oak_planks
                        // becomes minecraft:oak_planks; strings with a namespace or block states
                        // pass through unchanged.
                        bData = "minecraft:" + bData;
                    }
                    d.setBlock(Bukkit.createBlockData(bData));
                } catch (Exception e) {
                    // Block data that cannot be parsed falls back to a plain barrel.
                    d.setBlock(Bukkit.createBlockData(mat));
                }

                // Set Transformation
                Transformation tr = new Transformation(t, r, s, new Quaternionf());
                d.setTransformation(tr);

                d.getPersistentDataContainer().set(entityTagKey, PersistentDataType.BYTE, (byte) 1);
            });
            instance.addPart(part, bd);
        } else if (part.getItemData() != null) {
            // ItemDisplay
            Vector3f t = world.getTranslation(new Vector3f());
            Quaternionf r = world.getUnnormalizedRotation(new Quaternionf());
            Vector3f s = world.getScale(new Vector3f());

            ItemDisplay id = rootLoc.getWorld().spawn(rootLoc, ItemDisplay.class, d -> {
                // Item data is reduced to a material name, e.g. minecraft:player_head[...] becomes
                // player_head and is matched in upper case; an unknown name shows a player head.
                String iData = part.getItemData();
                // Clean material string
                if (iData.contains("["))
                    iData = iData.substring(0, iData.indexOf("["));
                if (iData.contains(":"))
                    iData = iData.substring(iData.indexOf(":") + 1);

                Material mat = Material.matchMaterial(iData.toUpperCase());
                if (mat == null)
                    mat = Material.PLAYER_HEAD; // Fallback

                ItemStack stack = new ItemStack(mat);

                // Handle Custom Heads
                if (mat == Material.PLAYER_HEAD && part.getItemTagHead() != null) {
                    org.bukkit.inventory.meta.SkullMeta meta = (org.bukkit.inventory.meta.SkullMeta) stack
                            .getItemMeta();
                    if (meta != null) {
                        try {
                            // A head texture is attached through a Paper profile with a random
                            // UUID and a textures property; any failure leaves a plain head.
                            com.destroystokyo.paper.profile.PlayerProfile profile = Bukkit.createProfile(UUID.randomUUID(),
                                    null);
                            profile.getProperties()
                                    .add(new com.destroystokyo.paper.profile.ProfileProperty("textures",
                                            part.getItemTagHead()));
                            meta.setPlayerProfile(profile);
                            stack.setItemMeta(meta);
                        } catch (Exception ignored) {
                        }
                    }
                }

                d.setItemStack(stack);
                // Display transform NONE applies no item-model display adjustment, so the matrix
                // alone places and sizes the item.
                d.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.NONE);
                // Translation handled by matrix.
                Transformation tr = new Transformation(t, r, s, new Quaternionf());
                d.setTransformation(tr);
                d.getPersistentDataContainer().set(entityTagKey, PersistentDataType.BYTE, (byte) 1);
            });
            instance.addPart(part, id);
        }

        for (ModelPart child : part.getChildren()) {
            spawnModelPartRecursive(child, rootLoc, world, instance);
        }
    }

    /**
     * Fills a real container at loc in chest and barrel modes only; any other mode returns with
     * nothing changed. The block is set to the mode's type, unlocked and emptied, then filled from
     * the same sources dropLoot uses, or with 3 diamonds and 5 golden apples when there is no key.
     * Unlike dropLoot, a missing vanilla table or a failed or empty YAML table leaves the
     * container empty.
     */
    public void fillContainer(Location loc, NamespacedKey tableKey) {
        // Set Block
        Block block = loc.getBlock();
        String mode = plugin.getConfigManager().getMode();

        if ("chest".equalsIgnoreCase(mode)) {
            block.setType(Material.CHEST);
        } else if ("barrel".equalsIgnoreCase(mode)) {
            block.setType(Material.BARREL);
        } else {
            return; // Not applicable
        }

        if (!(block.getState() instanceof Container))
            return;
        Container container = (Container) block.getState();
        // setLock(null) removes the lock that spawnChestCrate or spawnBarrelCrate set, and update
        // writes it back before the inventory is read.
        container.setLock(null); // Make sure unlocked
        container.update();
        Inventory inv = container.getInventory();
        inv.clear();

        if (tableKey != null) {
            // Check if it's a custom drop key
            if (tableKey.getNamespace().equals("supplycrates") && tableKey.getKey().startsWith("custom_")) {
                String poolName = tableKey.getKey().substring(7);
                List<ItemStack> drops = plugin.getCustomDropManager().getDrops(poolName);
                // addItem merges stacks and fills free slots; whatever does not fit is returned by
                // it and not used here, so surplus items are not kept.
                for (ItemStack item : drops) {
                    if (item != null)
                        inv.addItem(item);
                }
            } else if (tableKey.getNamespace().equals("fillloot")) {
                // Load FillLoot table manually
                try {
                    List<ItemStack> items = generateFromFillLootTable(tableKey.getKey());
                    if (items != null) {
                        for (ItemStack item : items) {
                            if (item != null)
                                inv.addItem(item);
                        }
                    }
                } catch (Exception e) {
                    // Silently ignored
                }
            } else {
                // Vanilla Loot Table
                LootTable table = Bukkit.getLootTable(tableKey);
                if (table != null) {
                    LootContext.Builder builder = new LootContext.Builder(loc);
                    // The context carries only the location: no killer, luck or looted entity.
                    table.fillInventory(inv, new Random(), builder.build());
                }
            }
        } else {
            // Default fallback
            inv.addItem(new ItemStack(Material.DIAMOND, 3));
            inv.addItem(new ItemStack(Material.GOLDEN_APPLE, 5));
        }
    }

    public void fillCrate(Block block, Inventory inventory) {
        // Intentionally empty
    }

    // --- Beacon Beam ---

    private void startBeaconBeam(Location loc) {
        // Spawn 3 layered beams for depth
        Location center = loc.clone().add(0.5, 0.5, 0.5); // Lowered to touch block

        // Spawns three stained-glass BlockDisplays as a vertical beam from the block centre,
        // stores them under the key and starts a rotator task; the layers are 0.15, 0.12 and 0.09
        // wide and 250 tall, centred on X and Z by a translation of minus half their width.
        List<BlockDisplay> parts = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            int index = i; // Capture index for lambda
            BlockDisplay beam = loc.getWorld().spawn(center, BlockDisplay.class, d -> {
                // Light blue stained glass to mimic a crisp beam
                d.setBlock(Bukkit.createBlockData(Material.LIGHT_BLUE_STAINED_GLASS));
                // Size reduces as depth increases for layered look
                float size = 0.15f - (index * 0.03f);
                float height = 250f;

                Transformation t = new Transformation(
                        new Vector3f(-size / 2, 0, -size / 2),
                        new Quaternionf(),
                        new Vector3f(size, height, size),
                        new Quaternionf());
                d.setTransformation(t);
                // Force high brightness so it looks flat and vibrant, not 3D/shaded
                d.setBrightness(new Display.Brightness(15, 15));
                d.setGlowing(false); // Reset glowing as brightness handles it
                d.getPersistentDataContainer().set(entityTagKey, PersistentDataType.BYTE, (byte) 1);
            });
            parts.add(beam);
        }
        beaconParts.put(loc.getBlock().getLocation(), parts);

        // Rotator Task
        BukkitRunnable task = new BukkitRunnable() {
            float rotation = 0f;

            @Override
            public void run() {
                Location keyLoc = loc.getBlock().getLocation();
                // When the crate is gone, the rotator removes its own parts and map entry before
                // stopping.
                if (!isCrate(loc)) {
                    parts.forEach(Entity::remove);
                    beaconParts.remove(keyLoc);
                    cancel();
                    return;
                }
                // Beacons turned off, or off and on again, leave this rotator's parts behind.
                if (beaconParts.get(keyLoc) != parts) {
                    cancel();
                    return;
                }

                // Rotation grows by 0.05 per tick and layer i turns at rotation * (i + 1) * 0.5,
                // so the layers advance 0.025, 0.05 and 0.075 radians per tick.
                rotation += 0.05f;
                // Rotate each layer at a slightly different speed for wavy effect
                for (int i = 0; i < parts.size(); i++) {
                    BlockDisplay beam = parts.get(i);
                    Transformation t = beam.getTransformation();
                    // rotationY replaces the left rotation with a pure Y rotation each time
                    // instead of adding to it.
                    t.getLeftRotation().rotationY(rotation * (i + 1) * 0.5f);
                    beam.setTransformation(t);
                }
            }
        };
        task.runTaskTimer(plugin, 0L, 1L);
        addFeatureTask(loc, task);
    }

    /**
     * Every 30 ticks, 1.5 seconds, plays a low-pitched beacon hum to players within 20 blocks of
     * the crate block's corner, and stops itself once the crate is gone.
     */
    private void startProximitySound(Location loc) {
        BukkitRunnable task = new BukkitRunnable() {
            @Override
            public void run() {
                if (!isCrate(loc)) {
                    this.cancel();
                    return;
                }

                // Play to anyone nearby
                for (Player p : loc.getWorld().getPlayers()) {
                    if (p.getLocation().distance(loc) < 20) {
                        p.playSound(loc, Sound.BLOCK_BEACON_AMBIENT, 2.0f, 0.5f);
                    }
                }
            }
        };
        task.runTaskTimer(plugin, 0L, 30L); // Every 1.5s
        addFeatureTask(loc, task);
    }

    /**
     * Repeating tasks per crate key, the beam rotator and the proximity sound, cancelled together
     * by stopFeatureTasks.
     */
    private final Map<Location, List<BukkitRunnable>> activeTasks = new HashMap<>();

    private void addFeatureTask(Location loc, BukkitRunnable task) {
        activeTasks.computeIfAbsent(loc, k -> new ArrayList<>()).add(task);
    }

    /**
     * Removes and cancels every task of the crate; beam entities stay until removeCrate or the
     * opening callback removes them.
     */
    private void stopFeatureTasks(Location loc) {
        Location keyLoc = loc.getBlock().getLocation();
        List<BukkitRunnable> tasks = activeTasks.remove(keyLoc);
        if (tasks != null) {
            for (BukkitRunnable t : tasks) {
                t.cancel();
            }
        }
    }

    /**
     * At most one opening session per crate key; a session drops its entry when it finishes, is
     * abandoned or decays to zero.
     */
    private final Map<Location, GlobalCrateSession> globalSessions = new HashMap<>();

    /**
     * Toggles the player's participation: a first interaction joins them, creating a session if
     * none exists, and a second one leaves.
     */
    public void handleInteract(Player player, Location location) {
        Location keyLoc = location.getBlock().getLocation();
        // The session's constructor already schedules it, so it first runs on the next tick, after
        // this player was added.
        GlobalCrateSession session = globalSessions.computeIfAbsent(keyLoc, k -> new GlobalCrateSession(keyLoc));

        if (session.contributors.contains(player.getUniqueId())) {
            session.removeContributor(player);
            player.sendActionBar(MessageUtil.parse("<#FF5555>❌ ᴏᴘᴇɴɪɴɢ ᴄᴀɴᴄᴇʟʟᴇᴅ"));
        } else {
            session.addContributor(player);
            player.sendActionBar(MessageUtil.parse("<#A5FF8A>✔ ᴏᴘᴇɴɪɴɢ ꜱᴛᴀʀᴛᴇᴅ"));
        }
    }

    /**
     * Per-crate task running every tick that accumulates progress from all qualifying
     * contributors; when progress reaches maxProgress it opens the crate through openCrate.
     */
    private class GlobalCrateSession extends BukkitRunnable {
        private final Location location;
        private final Set<UUID> contributors = new HashSet<>();
        /**
         * Progress counts contributor-ticks: each tick adds one per qualifying contributor.
         */
        private float progress = 0f;
        /**
         * Open time in seconds times 20; e.g. an open time of 5 gives 100, reached in 100 ticks by
         * one player or 50 by two.
         */
        private final float maxProgress;
        private boolean isOpen = false;

        public GlobalCrateSession(Location location) {
            this.location = location;
            this.maxProgress = plugin.getConfigManager().getOpenTime() * 20;
            // Scheduling inside the constructor starts the session before it is even stored in
            // globalSessions.
            this.runTaskTimer(plugin, 0L, 1L);
        }

        /**
         * Joining is ignored once the session has opened; the metadata flag is what run checks to
         * keep counting this player.
         */
        public void addContributor(Player player) {
            if (isOpen)
                return;
            contributors.add(player.getUniqueId());
            // Mark the player as opening a crate
            player.setMetadata("opening_crate",
                    new org.bukkit.metadata.FixedMetadataValue(plugin, true));
        }

        /**
         * Leaving clears the flag and the slowness at once instead of waiting for the next tick.
         */
        public void removeContributor(Player player) {
            contributors.remove(player.getUniqueId());
            player.removeMetadata("opening_crate", plugin);
            player.removePotionEffect(PotionEffectType.SLOWNESS);
        }

        @Override
        public void run() {
            // A removed crate or an already opened session only cleans up.
            if (!isCrate(location) || isOpen) {
                cleanup();
                return;
            }

            // Instant open if time is zero
            if (maxProgress <= 0) {
                // An open time of zero or below opens the crate on the first run.
                isOpen = true;
                // The player who interacted is the opener.
                openCrate(location, contributors.stream().map(Bukkit::getPlayer).findFirst().orElse(null));
                cleanup();
                return;
            }

            // Contribution check
            int speed = 0;
            // Each contributor is checked every tick, and the iterator removes those who no longer
            // qualify while the loop runs.
            Iterator<UUID> it = contributors.iterator();
            while (it.hasNext()) {
                UUID uuid = it.next();
                Player p = Bukkit.getPlayer(uuid);

                boolean rightClickMode = plugin.getConfigManager().isRightClickToOpenEnabled();
                // Qualifies when online, alive, in the crate's world and at most 5 blocks from the
                // block centre; in shift mode the player must also be sneaking, and in both modes
                // must still carry the opening flag.
                boolean shouldStillContribute = p != null && p.isOnline() && !p.isDead() &&
                        p.getWorld().equals(location.getWorld()) &&
                        p.getLocation().distance(location.clone().add(0.5, 0.5, 0.5)) <= 5;

                // In Shift-to-Open mode, they must still be sneaking to contribute
                if (!rightClickMode && shouldStillContribute && !p.isSneaking()) {
                    shouldStillContribute = false;
                }

                // Secondary check: the player must still be marked as opening
                if (shouldStillContribute && !p.hasMetadata("opening_crate")) {
                    shouldStillContribute = false;
                }

                // Dropped players lose the flag and the slowness and have to interact again to
                // rejoin.
                if (!shouldStillContribute) {
                    if (p != null) {
                        p.removeMetadata("opening_crate", plugin);
                        p.removePotionEffect(PotionEffectType.SLOWNESS);
                    }
                    // Safe removal through the iterator
                    it.remove();
                } else {
                    // Ensure metadata remains as long as they are in range/sneaking/interacted
                    if (!p.hasMetadata("opening_crate")) {
                        p.setMetadata("opening_crate", new org.bukkit.metadata.FixedMetadataValue(plugin, true));
                    }
                    // Slowness level III, amplifier 2, lasting 5 ticks with no particles, ambient
                    // look or icon; it is renewed every tick, so it ends shortly after the player
                    // stops qualifying.
                    p.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 5, 2, false, false, false));
                    speed++;
                }
            }

            // Update progress
            if (speed > 0) {
                progress += speed;
                // Bar example: progress 30 of 100 gives ratio 0.3 and 6 of 20 filled; the bounds
                // keep repeat from getting a negative or oversized count.
                float ratio = progress / maxProgress;

                // Safe bar calculation (capped at 20)
                int bars = (int) (ratio * 20);
                if (bars < 0)
                    bars = 0;
                if (bars > 20)
                    bars = 20;

                String bar = "<#D488FF>" + "■".repeat(bars) + "<#444444>" + "■".repeat(20 - bars);
                String speedSuffix = (speed > 1) ? " <#A0A0A0>(x<#D488FF>" + speed + "<#A0A0A0>)" : "";
                Component actionBarMsg = MessageUtil.parse("<#F0F0F0>ᴏᴘᴇɴɪɴɢ" + speedSuffix + " <#444444>» " + bar);

                for (UUID uuid : contributors) {
                    Player p = Bukkit.getPlayer(uuid);
                    if (p != null) {
                        p.sendActionBar(actionBarMsg);
                        // A pling sounds about every 20 progress, when progress modulo 20 falls
                        // below the step just added, e.g. speed 2 taking progress from 18 to 20;
                        // pitch rises from 0.5 toward 1.5 with the ratio.
                        if ((progress % 20) < speed) {
                            p.playSound(location, Sound.BLOCK_NOTE_BLOCK_PLING, 0.5f, 0.5f + ratio);
                        }
                    }
                }

                String holoTitle = (speed > 1 ? "<#FFFFFF>ᴏᴘᴇɴɪɴɢ <#A0A0A0>(x<#D488FF>" + speed + "<#A0A0A0>)"
                        : "<#D488FF>ᴏᴘᴇɴɪɴɢ...");
                updateHologram(location,
                        MessageUtil.parse(holoTitle).append(Component.newline()).append(MessageUtil.parse(bar)));

            } else {
                // Decay progress if no one is contributing
                progress -= 0.5f;
                // Without contributors progress falls by 0.5 per tick, so 100 progress takes 200
                // ticks to drain.
                if (progress <= 0) {
                    progress = 0;
                    // With no progress left, stop the session, but only if it is still the registered one
                    if (globalSessions.get(location) == this) {
                        // The identity check keeps a session from removing a newer session that
                        // took its place in the map.
                        globalSessions.remove(location);
                        this.cancel();
                    }
                }
                String instruction = plugin.getConfigManager().isRightClickToOpenEnabled() ? "ʀɪɢʜᴛ-ᴄʟɪᴄᴋ ᴛᴏ ᴏᴘᴇɴ"
                        : "ꜱʜɪꜰᴛ ᴛᴏ ᴏᴘᴇɴ";

                if (progress > 0) {
                    // While decaying the hologram shows a red bar, and at zero it returns to the
                    // open instruction.
                    float ratio = progress / maxProgress;
                    int bars = (int) (ratio * 20);
                    if (bars < 0)
                        bars = 0;
                    if (bars > 20)
                        bars = 20;
                    String bar = "<#FF5555>" + "■".repeat(bars) + "<#444444>" + "■".repeat(20 - bars);
                    updateHologram(location, MessageUtil.parse("<#FF5555>ᴅᴇᴄᴀʏɪɴɢ...\n" + bar));
                } else {
                    updateHologram(location, MessageUtil.parse("<#F0F0F0>" + instruction));
                }
            }

            // Check completion
            if (progress >= maxProgress) {
                // Completion is checked after either branch, so the tick that reaches maxProgress
                // opens the crate.
                isOpen = true;
                openCrate(location, contributors.stream().map(Bukkit::getPlayer).findFirst().orElse(null));
                cleanup();
            }
        }

        /**
         * Clears the flag and slowness from every contributor, plays a level-up sound only when
         * the crate was opened, empties the set, drops the session from the map and cancels the
         * task.
         */
        private void cleanup() {
            for (UUID uuid : contributors) {
                Player p = Bukkit.getPlayer(uuid);
                if (p != null) {
                    p.removeMetadata("opening_crate", plugin);
                    p.removePotionEffect(PotionEffectType.SLOWNESS);
                    if (isOpen) {
                        p.playSound(location, Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.0f);
                    }
                }
            }
            contributors.clear();
            globalSessions.remove(location);
            this.cancel();
        }
    }

    // --- FillLoot Table Support ---

    private List<ItemStack> generateFromFillLootTable(String tableName) {
        // Load the FillLoot table YAML file
        // Path: plugins/FillLoot/tables/{tableName}.yml
        File tableFile = new File("plugins/FillLoot/tables/" + tableName + ".yml");

        // Try case-insensitive search if direct file not found
        if (!tableFile.exists()) {
            // Builds a random item list from the YAML table tableName and returns null when the
            // file is missing, has no entries or fails to parse. The folder is resolved against
            // the server's working directory; when the exact file name is absent, the first file
            // listFiles returns whose name matches ignoring case is used.
            File dir = new File("plugins/FillLoot/tables/");
            if (dir.exists() && dir.isDirectory()) {
                File[] files = dir.listFiles((d, name) -> name.equalsIgnoreCase(tableName + ".yml"));
                if (files != null && files.length > 0) {
                    tableFile = files[0];
                }
            }
        }

        if (!tableFile.exists()) {
            plugin.getLogger().warning("FillLoot table file not found: plugins/FillLoot/tables/" + tableName + ".yml");
            return null;
        }

        try {
            // loadConfiguration does not throw for an unreadable or invalid file but returns an
            // empty configuration, which then fails the entries check below.
            YamlConfiguration config = YamlConfiguration.loadConfiguration(tableFile);

            // Get range settings
            int minRolls = config.getInt("min-rolls", 3);
            // Roll count defaults are 3 to 8.
            int maxRolls = config.getInt("max-rolls", 8);

            // Get entries section
            ConfigurationSection entriesSection = config.getConfigurationSection("entries");
            if (entriesSection == null || entriesSection.getKeys(false).isEmpty()) {
                plugin.getLogger().warning("FillLoot table has no entries: " + tableName);
                return null;
            }

            // Parse entries
            List<FillLootEntry> entries = new ArrayList<>();
            for (String key : entriesSection.getKeys(false)) {
                String entryPath = "entries." + key;
                // Each entry reads material, amount with default 1, chance with default 1.0, and
                // an optional meta string.
                String materialName = config.getString(entryPath + ".material");
                int amount = config.getInt(entryPath + ".amount", 1);
                double chance = config.getDouble(entryPath + ".chance", 1.0);
                String metaString = config.getString(entryPath + ".meta");

                // Entries whose material does not resolve are skipped without a warning.
                Material material = Material.matchMaterial(materialName);
                if (material != null) {
                    ItemStack item = new ItemStack(material, amount);

                    // Parse metadata if present
                    if (metaString != null && !metaString.isEmpty()) {
                        try {
                            // When the meta string cannot be applied, the plain stack built above
                            // is kept.
                            item = deserializeItemWithComponents(material, amount, metaString);
                        } catch (Exception e) {
                            plugin.getLogger().warning("Failed to parse metadata for " + materialName + ": " + e.getMessage());
                        }
                    }
                    
                    entries.add(new FillLootEntry(item, chance));
                }
            }

            // Generate items with roll-based system
            Random random = new Random();
            // Rolls are uniform between min and max inclusive: min 3 and max 8 give 3 +
            // nextInt(6), so 3 to 8.
            int rolls = minRolls + random.nextInt(maxRolls - minRolls + 1);
            List<ItemStack> items = new ArrayList<>();

            for (int i = 0; i < rolls && !entries.isEmpty(); i++) {
                // Shuffle for randomness
                List<FillLootEntry> shuffled = new ArrayList<>(entries);
                // Each roll shuffles a fresh copy, so the order in which entries are tested, and
                // therefore which one the roll takes, is random.
                Collections.shuffle(shuffled, random);

                // Pick first item that passes chance
                for (FillLootEntry entry : shuffled) {
                    // The first entry whose chance test passes is taken; a chance of 1.0 always
                    // passes because nextDouble stays below 1, a roll where every test fails adds
                    // nothing, and the same entry can be taken on several rolls.
                    if (random.nextDouble() <= entry.chance) {
                        ItemStack item = entry.item.clone();
                        // Randomize quantity within the item's range
                        int randomAmount = 1 + random.nextInt(item.getAmount());
                        // The configured amount is an upper bound: amount 4 gives 1 + nextInt(4),
                        // so 1 to 4.
                        item.setAmount(randomAmount);
                        items.add(item);
                        break; // Move to next roll
                    }
                }
            }

            // The list can be empty when no roll passes; dropLoot then drops the fallback and
            // fillContainer leaves the container empty.
            return items;
        } catch (Exception e) {
            plugin.getLogger().warning("Error parsing FillLoot table " + tableName + ": " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Manually deserializes the FillLoot metadata string.
     * The string is parsed as a JSON object keyed by data component names.
     */
    private ItemStack deserializeItemWithComponents(Material material, int amount, String components) throws Exception {
        // Applies a JSON object keyed by item component names to a new stack; custom name, lore,
        // custom model data, unbreakable, custom data, attribute modifiers, enchantments and
        // stored enchantments are read, and other keys are ignored. Meta is written to the stack
        // only at the end, so an exception outside the inner handlers returns the stack without
        // any of its components. Every meta string is also logged at info level.
        plugin.getLogger().info("DEBUG: Meta string for " + material + ": " + components);
        ItemStack item = new ItemStack(material, amount);
        org.bukkit.inventory.meta.ItemMeta meta = item.getItemMeta();
        // Materials that have no item meta, such as air, return the bare stack.
        if (meta == null) return item;

        try {
            com.google.gson.JsonObject json = com.google.gson.JsonParser.parseString(components).getAsJsonObject();
            
            // Display Name
            if (json.has("minecraft:custom_name")) {
                com.google.gson.JsonElement nameElement = json.get("minecraft:custom_name");
                // A string value is read as serialized JSON text; an object value is turned back
                // into its JSON and read the same way.
                String nameJson = nameElement.isJsonPrimitive() && nameElement.getAsJsonPrimitive().isString() 
                                ? nameElement.getAsString() : nameElement.toString();
                
                // Now deserialize this JSON string into a Component
                net.kyori.adventure.text.Component name = net.kyori.adventure.text.serializer.gson.GsonComponentSerializer.gson().deserialize(nameJson);
                meta.displayName(name);
            }

            // Lore
            if (json.has("minecraft:lore")) {
                com.google.gson.JsonArray loreArray = json.getAsJsonArray("minecraft:lore");
                java.util.List<net.kyori.adventure.text.Component> lore = new java.util.ArrayList<>();
                for (com.google.gson.JsonElement e : loreArray) {
                    // Each lore line follows the same rule as the custom name.
                    String lineJson = e.isJsonPrimitive() && e.getAsJsonPrimitive().isString() ? e.getAsString() : e.toString();
                    lore.add(net.kyori.adventure.text.serializer.gson.GsonComponentSerializer.gson().deserialize(lineJson));
                }
                meta.lore(lore);
            }

            // Custom Model Data
            if (json.has("minecraft:custom_model_data")) {
                com.google.gson.JsonElement cmdElement = json.get("minecraft:custom_model_data");
                // custom_model_data is accepted as a number, or as an object whose floats list or
                // value field supplies it; e.g. floats [3.7] gives 3 through the int cast.
                if (cmdElement.isJsonPrimitive()) {
                     meta.setCustomModelData(cmdElement.getAsInt());
                } else if (cmdElement.isJsonObject()) {
                     com.google.gson.JsonObject cmd = cmdElement.getAsJsonObject();
                     if (cmd.has("floats") && cmd.getAsJsonArray("floats").size() > 0) {
                         float val = cmd.getAsJsonArray("floats").get(0).getAsFloat();
                         meta.setCustomModelData((int) val); // Only the first float is used, as an int
                     } else if (cmd.has("value")) {
                         meta.setCustomModelData(cmd.get("value").getAsInt());
                     }
                }
            }
            
            // Unbreakable
            if (json.has("minecraft:unbreakable")) {
                 // Can be boolean true or object {show_in_tooltip: true}
                 com.google.gson.JsonElement unbElement = json.get("minecraft:unbreakable");
                 // A boolean sets the flag to its own value, so false stays breakable; any other
                 // present value makes the item unbreakable.
                 if (unbElement.isJsonPrimitive() && unbElement.getAsJsonPrimitive().isBoolean()) {
                      meta.setUnbreakable(unbElement.getAsBoolean());
                 } else if (unbElement.isJsonObject()) {
                      // If the object exists, it IS unbreakable.
                      meta.setUnbreakable(true); 
                 } else {
                      // Any other present value counts as unbreakable
                      meta.setUnbreakable(true); 
                 }
            }

            // Custom Data (NBT)
            if (json.has("minecraft:custom_data")) {
                com.google.gson.JsonElement customDataElement = json.get("minecraft:custom_data");
                com.google.gson.JsonObject customData = null;
                
                // custom_data may be an object or a string holding JSON; a string that does not
                // parse is ignored.
                if (customDataElement.isJsonObject()) {
                    customData = customDataElement.getAsJsonObject();
                } else if (customDataElement.isJsonPrimitive() && customDataElement.getAsJsonPrimitive().isString()) {
                    // Handle stringified JSON ("{...}")
                    try {
                        customData = com.google.gson.JsonParser.parseString(customDataElement.getAsString()).getAsJsonObject();
                    } catch (Exception ignored) {}
                }
                
                if (customData != null) {
                    // Only the PublicBukkitValues entry is used: its keys name persistent data
                    // entries, and keys that are not valid namespaced keys are skipped.
                    if (customData.has("PublicBukkitValues")) {
                        com.google.gson.JsonObject defaults = customData.getAsJsonObject("PublicBukkitValues");
                        for (java.util.Map.Entry<String, com.google.gson.JsonElement> entry : defaults.entrySet()) {
                            String key = entry.getKey(); // e.g. namespace:key
                            org.bukkit.NamespacedKey nsKey = org.bukkit.NamespacedKey.fromString(key);
                            if (nsKey != null) {
                                com.google.gson.JsonElement valElement = entry.getValue();
                                if (valElement.isJsonPrimitive()) {
                                    if (valElement.getAsJsonPrimitive().isNumber()) {
                                        Number num = valElement.getAsNumber();
                                        // Attempt to detect if it is double or int
                                        String rawValue = valElement.getAsString(); // crude check
                                        // The number type comes from its text: 2.5 is stored as
                                        // DOUBLE and 3 as INTEGER.
                                        if (rawValue.contains(".")) {
                                            meta.getPersistentDataContainer().set(nsKey, org.bukkit.persistence.PersistentDataType.DOUBLE, num.doubleValue());
                                        } else {
                                            meta.getPersistentDataContainer().set(nsKey, org.bukkit.persistence.PersistentDataType.INTEGER, num.intValue());
                                        }
                                    } else if (valElement.getAsJsonPrimitive().isBoolean()) {
                                        // Booleans become a BYTE of 1 or 0, strings a STRING, and
                                        // arrays or objects their JSON text as a STRING.
                                        meta.getPersistentDataContainer().set(nsKey, org.bukkit.persistence.PersistentDataType.BYTE, (byte) (valElement.getAsBoolean() ? 1 : 0));
                                    } else {
                                        meta.getPersistentDataContainer().set(nsKey, org.bukkit.persistence.PersistentDataType.STRING, valElement.getAsString());
                                    }
                                } else {
                                    // Arrays/Objects treated as string
                                    meta.getPersistentDataContainer().set(nsKey, org.bukkit.persistence.PersistentDataType.STRING, valElement.toString());
                                }
                            }
                        }
                    }
                }
            }
            
            // Attribute Modifiers
            if (json.has("minecraft:attribute_modifiers")) {
                 com.google.gson.JsonElement attrElement = json.get("minecraft:attribute_modifiers");
                 com.google.gson.JsonArray mods = null;
                 
                 // Modifiers may be a bare array or an object with a modifiers array; any other
                 // shape adds none.
                 if (attrElement.isJsonArray()) {
                     mods = attrElement.getAsJsonArray();
                 } else if (attrElement.isJsonObject()) {
                     if (attrElement.getAsJsonObject().has("modifiers")) {
                         mods = attrElement.getAsJsonObject().getAsJsonArray("modifiers");
                     }
                 }

                 if (mods != null) {
                     for (com.google.gson.JsonElement e : mods) {
                         com.google.gson.JsonObject mod = e.getAsJsonObject();
                         // A failure in one modifier is logged and the loop moves on to the next.
                         try {
                             // The id becomes the modifier UUID when it parses as one after
                             // removing minecraft:, and a random UUID otherwise; a missing id also
                             // ends up random.
                             String idStr = mod.has("id") ? mod.get("id").getAsString() : UUID.randomUUID().toString();
                             UUID uuid = UUID.randomUUID(); // Default random if unparseable
                             try {
                                 uuid = UUID.fromString(idStr.replace("minecraft:", ""));
                             } catch (Exception ignored) {}

                             double val = mod.has("amount") ? mod.get("amount").getAsDouble() : 0;
                             String opStr = mod.has("operation") ? mod.get("operation").getAsString() : "add_value";
                             // The type loses its minecraft: prefix and is upper-cased; a modifier
                             // without a type is skipped.
                             String typeStr = mod.has("type") ? mod.get("type").getAsString().replace("minecraft:", "").toUpperCase() : "";
                             
                             if (typeStr.isEmpty()) continue;

                             // Try to map common strings to Attribute enum
                             // Attempt 1: GENERIC_ prefix
                             org.bukkit.attribute.Attribute attribute = null;
                             try {
                                 // Lookup first tries the GENERIC_ form, e.g. attack_damage
                                 // becomes GENERIC_ATTACK_DAMAGE, then the name as given; a type
                                 // matching neither is skipped.
                                 attribute = org.bukkit.attribute.Attribute.valueOf("GENERIC_" + typeStr.replace("GENERIC_", ""));
                             } catch (Exception ignored) {}
                             
                             if (attribute == null) {
                                 // Attempt 2: Direct
                                 try {
                                     attribute = org.bukkit.attribute.Attribute.valueOf(typeStr);
                                 } catch (Exception ignored) {}
                             }

                             org.bukkit.attribute.AttributeModifier.Operation op = org.bukkit.attribute.AttributeModifier.Operation.ADD_NUMBER;
                             // Operations map by text: multiply_base and add_multiplied_base give
                             // ADD_SCALAR, multiply_total and add_multiplied_total give
                             // MULTIPLY_SCALAR_1, and anything else ADD_NUMBER.
                             if (opStr.contains("multiply_base") || opStr.equalsIgnoreCase("add_multiplied_base")) {
                                 op = org.bukkit.attribute.AttributeModifier.Operation.ADD_SCALAR;
                             } else if (opStr.contains("multiply_total") || opStr.equalsIgnoreCase("add_multiplied_total")) {
                                 op = org.bukkit.attribute.AttributeModifier.Operation.MULTIPLY_SCALAR_1;
                             }

                             org.bukkit.inventory.EquipmentSlot slot = null;
                             if (mod.has("slot")) {
                                 String slotStr = mod.get("slot").getAsString().toUpperCase();
                                 // ANY, a missing slot or an unknown slot name leaves the modifier
                                 // without a slot, so it applies in every slot.
                                 if (!slotStr.equals("ANY")) {
                                     try {
                                         slot = org.bukkit.inventory.EquipmentSlot.valueOf(slotStr);
                                     } catch (Exception ignored) {}
                                 }
                             }
                             
                             if (attribute != null) {
                                 org.bukkit.attribute.AttributeModifier modifier;
                                 if (slot != null) {
                                     modifier = new org.bukkit.attribute.AttributeModifier(uuid, "FillLoot Modifier", val, op, slot);
                                 } else {
                                     modifier = new org.bukkit.attribute.AttributeModifier(uuid, "FillLoot Modifier", val, op);
                                 }
                                 meta.addAttributeModifier(attribute, modifier);
                             }
                         } catch (Exception ex) {
                             plugin.getLogger().warning("Failed to parse attribute modifier: " + ex.getMessage());
                         }
                     }
                 }
            }

            // Enchantments
            if (json.has("minecraft:enchantments")) {
                com.google.gson.JsonElement enchElement = json.get("minecraft:enchantments");
                com.google.gson.JsonObject levels = null;
                
                // Enchantments are read from a levels map inside an object, or inside a string
                // holding that object.
                if (enchElement.isJsonObject()) {
                    com.google.gson.JsonObject enchants = enchElement.getAsJsonObject();
                    if (enchants.has("levels")) {
                        levels = enchants.getAsJsonObject("levels");
                    }
                } else if (enchElement.isJsonPrimitive() && enchElement.getAsJsonPrimitive().isString()) {
                     try {
                         com.google.gson.JsonObject enchants = com.google.gson.JsonParser.parseString(enchElement.getAsString()).getAsJsonObject();
                         if (enchants.has("levels")) {
                             levels = enchants.getAsJsonObject("levels");
                         }
                     } catch (Exception ignored) {}
                }
                
                if (levels != null) {
                    for (java.util.Map.Entry<String, com.google.gson.JsonElement> entry : levels.entrySet()) {
                        String enchantmentKey = entry.getKey(); // e.g. minecraft:unbreaking
                        // Levels are added with the level restriction ignored, so levels above an
                        // enchantment's normal maximum are kept; keys that resolve to no
                        // enchantment are skipped.
                        int level = entry.getValue().getAsInt();
                        
                        // Use Bukkit's registry to find the enchantment
                        org.bukkit.NamespacedKey key = org.bukkit.NamespacedKey.fromString(enchantmentKey);
                        if (key != null) {
                            org.bukkit.enchantments.Enchantment enchantment = org.bukkit.enchantments.Enchantment.getByKey(key);
                            if (enchantment != null) {
                                meta.addEnchant(enchantment, level, true);
                            }
                        }
                    }
                }
            }

            // Stored Enchantments (Books)
             if (json.has("minecraft:stored_enchantments")) {
                // Stored enchantments apply only to meta that can store them, such as enchanted
                // books, using the same formats as above; other items ignore this component.
                if (meta instanceof org.bukkit.inventory.meta.EnchantmentStorageMeta) {
                    org.bukkit.inventory.meta.EnchantmentStorageMeta storageMeta = (org.bukkit.inventory.meta.EnchantmentStorageMeta) meta;
                    com.google.gson.JsonElement enchElement = json.get("minecraft:stored_enchantments");
                    com.google.gson.JsonObject levels = null;

                    if (enchElement.isJsonObject()) {
                         com.google.gson.JsonObject enchants = enchElement.getAsJsonObject();
                         if (enchants.has("levels")) {
                             levels = enchants.getAsJsonObject("levels");
                         }
                    } else if (enchElement.isJsonPrimitive() && enchElement.getAsJsonPrimitive().isString()) {
                         try {
                             com.google.gson.JsonObject enchants = com.google.gson.JsonParser.parseString(enchElement.getAsString()).getAsJsonObject();
                             if (enchants.has("levels")) {
                                 levels = enchants.getAsJsonObject("levels");
                             }
                         } catch (Exception ignored) {}
                    }

                    if (levels != null) {
                        for (java.util.Map.Entry<String, com.google.gson.JsonElement> entry : levels.entrySet()) {
                            String enchantmentKey = entry.getKey();
                            int level = entry.getValue().getAsInt();
                            org.bukkit.NamespacedKey key = org.bukkit.NamespacedKey.fromString(enchantmentKey);
                            if (key != null) {
                                org.bukkit.enchantments.Enchantment enchantment = org.bukkit.enchantments.Enchantment.getByKey(key);
                                if (enchantment != null) {
                                    storageMeta.addStoredEnchant(enchantment, level, true);
                                }
                            }
                        }
                    }
                }
            }

            // Meta reaches the stack only here, after every component has been read without an
            // exception.
            item.setItemMeta(meta);
            return item;
            
        } catch (Exception e) {
             plugin.getLogger().warning("Failed to manually parse meta: " + e.getMessage());
             e.printStackTrace();
             return item; 
        }
    }

    /**
     * Inner class to represent a FillLoot item entry with chance.
     */
    private static class FillLootEntry {
        /**
         * Template stack whose amount is the upper bound for the randomized amount.
         */
        final ItemStack item;
        /**
         * Compared against nextDouble on each roll, so 1.0 or more always passes.
         */
        final double chance;

        FillLootEntry(ItemStack item, double chance) {
            this.item = item;
            this.chance = chance;
        }
    }

    /**
     * Runs whenever a chunk's entities load and removes tagged crate entities that no landed or
     * falling crate accounts for. An entity belongs to a crate when the crate's block key is its
     * own block or one or two blocks below it, which covers the hologram 2.7 blocks up; tagged
     * entities outside that range are removed.
     */
    @EventHandler
    public void onEntitiesLoad(org.bukkit.event.world.EntitiesLoadEvent event) {
        final NamespacedKey colliderKey = new NamespacedKey(plugin, "supply_crate_collider");

        for (Entity entity : event.getEntities()) {
            if (entity.getPersistentDataContainer().has(entityTagKey, PersistentDataType.BYTE) ||
                    entity.getPersistentDataContainer().has(colliderKey, PersistentDataType.BYTE)) {

                // If this entity is a supply crate part, verify it belongs to a tracked crate;
                // otherwise remove this orphan part.
                Location loc = entity.getLocation();
                Location blockLoc = loc.getBlock().getLocation();

                // Check this block and the two below it, since displays may sit above the crate block
                boolean belongsToActive = false;

                if (activeCrates.contains(blockLoc) ||
                        activeCrates.contains(blockLoc.clone().add(0, -1, 0)) ||
                        activeCrates.contains(blockLoc.clone().add(0, -2, 0))) {
                    belongsToActive = true;
                }

                // Also check incoming
                if (incomingCrates.contains(blockLoc) ||
                        incomingCrates.contains(blockLoc.clone().add(0, -1, 0)) ||
                        incomingCrates.contains(blockLoc.clone().add(0, -2, 0))) {
                    belongsToActive = true;
                }

                if (!belongsToActive) {
                    // ORPHAN DETECTED!
                    entity.remove();
                }
            }
        }
    }
}
