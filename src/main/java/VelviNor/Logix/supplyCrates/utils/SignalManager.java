/*
 * Turns a configured flare-gun item into a supply-crate signal: getSignalItem writes the drop
 * time, radius and optional loot table into the item's persistent data, and onInteract recognises
 * that data, fires a snowball and copies the values onto it as entity metadata. onProjectileHit
 * reads the metadata back where the snowball lands, drops an unpickable tripwire-hook marker there
 * and hands it to activateSignal. activateSignal runs a per-tick countdown that announces the
 * remaining seconds to nearby players, then removes the marker and asks CrateManager for a plane
 * drop or a direct crate spawn. The constructor registers the listener itself, so creating the
 * object is enough to activate both handlers.
 */
package VelviNor.Logix.supplyCrates.utils;

import VelviNor.Logix.supplyCrates.CrateManager;
import VelviNor.Logix.supplyCrates.SupplyCrates;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Item;
import org.bukkit.entity.Snowball;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

/**
 * Per-player fire cooldown state lives in lastFlareTick, keyed by player UUID and holding the
 * world game time of the last accepted shot.
 */
public class SignalManager implements Listener {

    private final SupplyCrates plugin;
    private final CrateManager crateManager;
    private final NamespacedKey dropTimeKey;
    private final NamespacedKey lootTableKey;
    private final NamespacedKey radiusKey;
    private final java.util.Map<java.util.UUID, Long> lastFlareTick = new java.util.HashMap<>();

    public SignalManager(SupplyCrates plugin, CrateManager crateManager) {
        this.plugin = plugin;
        this.crateManager = crateManager;
        // These keys are the contract between getSignalItem, isSignalItem, getDropTime and
        // getRadius; renaming one makes existing flare guns unreadable.
        this.dropTimeKey = new NamespacedKey(plugin, "drop_time");
        this.lootTableKey = new NamespacedKey(plugin, "loot_table");
        this.radiusKey = new NamespacedKey(plugin, "drop_radius");
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    /**
     * Builds one flare gun whose behaviour comes entirely from its persistent data; the lore only
     * mirrors those values for players.
     */
    public ItemStack getSignalItem(int time, NamespacedKey lootTable, int radius) {
        ItemStack item = new ItemStack(plugin.getConfigManager().getFlareGunMaterial());
        item.editMeta(meta -> {
            meta.displayName(MessageUtil.parse("<#D488FF>ꜰʟᴀʀᴇ ɢᴜɴ"));
            meta.lore(java.util.List.of(
                    MessageUtil.parse("<#A0A0A0>Right-click to fire a supply signal!"),
                    net.kyori.adventure.text.Component.empty(),
                    MessageUtil.parse("<#D488FF>• <#F0F0F0>ᴅʀᴏᴘ ᴛɪᴍᴇ: <#FFFFFF>" + time + "ꜱ"),
                    MessageUtil.parse(
                            "<#D488FF>• <#F0F0F0>ʟᴏᴏᴛ ᴘᴏᴏʟ: <#FFFFFF>" + (lootTable != null ? lootTable.getKey() : "Default"))));
            // The presence of this INTEGER entry is what isSignalItem uses to recognise a flare
            // gun, so it must always be written.
            meta.getPersistentDataContainer().set(dropTimeKey, PersistentDataType.INTEGER, time);
            meta.getPersistentDataContainer().set(radiusKey, PersistentDataType.INTEGER, radius);
            meta.setCustomModelData(plugin.getConfigManager().getFlareGunCustomModelData());
            if (lootTable != null) {
                // Stored as "namespace:key" text so onInteract can copy it onto the projectile and
                // onProjectileHit can rebuild it with NamespacedKey.fromString.
                meta.getPersistentDataContainer().set(lootTableKey, PersistentDataType.STRING, lootTable.toString());
            }
            // The radius lore line is added only for a positive radius; 0 means the crate lands
            // exactly at the marker.
            if (radius > 0) {
                // lore() returns a copy, so the extended list is set back.
                java.util.List<net.kyori.adventure.text.Component> lore = meta.lore();
                lore.add(
                        MessageUtil.parse("<#D488FF>• <#F0F0F0>ʀᴀᴅɪᴜꜱ: <#FFFFFF>" + radius + " ʙʟᴏᴄᴋꜱ"));
                meta.lore(lore);
            }
        });
        return item;
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        // Interact events can arrive once per hand; only the main-hand one is handled so one click
        // fires once.
        if (event.getHand() != EquipmentSlot.HAND)
            return;
        if (!event.hasItem())
            return;
        // Only a right click fires, as the item's lore says; a left click is left alone.
        if (!event.getAction().isRightClick())
            return;

        ItemStack item = event.getItem();
        if (isSignalItem(item)) {
            // Cancelling stops the held item's own vanilla use from also happening.
            event.setCancelled(true);
            org.bukkit.entity.Player player = event.getPlayer();

            // --- RATE LIMITING ---
            long currentTick = player.getWorld().getGameTime();
            // The -100 default means a player with no recorded shot always passes the cooldown
            // check below.
            long lastTick = lastFlareTick.getOrDefault(player.getUniqueId(), -100L);

            // Example: a shot at game tick 1000 blocks further shots until tick 1010. Game time is
            // per world, so a time below the last shot's (another world) does not block.
            if (currentTick >= lastTick && currentTick - lastTick < 10) { // 10 ticks = 0.5 secondi
                return;
            }
            lastFlareTick.put(player.getUniqueId(), currentTick);
            // ---------------------

            // Lancia la palla di neve (flare) a volo
            Snowball flare = player.launchProjectile(Snowball.class);
            // All flare data is copied from the item onto the snowball here, before the stack is
            // reduced, because the hit handler sees only the projectile.
            flare.setMetadata("supply_flare", new FixedMetadataValue(plugin, true));
            flare.setMetadata("drop_time", new FixedMetadataValue(plugin, getDropTime(item)));
            flare.setMetadata("radius", new FixedMetadataValue(plugin, getRadius(item)));
            if (item.getItemMeta().getPersistentDataContainer().has(lootTableKey, PersistentDataType.STRING)) {
                flare.setMetadata("loot_table", new FixedMetadataValue(plugin,
                        item.getItemMeta().getPersistentDataContainer().get(lootTableKey, PersistentDataType.STRING)));
            }

            player.getWorld().playSound(player.getLocation(), Sound.ENTITY_FIREWORK_ROCKET_LAUNCH, 1.0f, 1.2f);

            // Consuma l'oggetto al lancio
            item.subtract(1);

            // Draws the trail every tick starting immediately, and stops itself once the snowball
            // has hit or been removed.
            new BukkitRunnable() {
                @Override
                public void run() {
                    if (flare.isDead() || !flare.isValid()) {
                        cancel();
                        return;
                    }

                    // Scia di particelle dietro al flare
                    flare.getWorld().spawnParticle(plugin.getConfigManager().getFlareTrailParticle(),
                            flare.getLocation(), 2, 0.02, 0.02, 0.02, 0.01);
                    flare.getWorld().spawnParticle(Particle.CAMPFIRE_COSY_SMOKE, flare.getLocation(), 1, 0, 0, 0, 0.02);
                }
            }.runTaskTimer(plugin, 0, 1L);
        }
    }

    @EventHandler
    public void onProjectileHit(ProjectileHitEvent event) {
        // Only snowballs tagged with supply_flare in onInteract are handled; ordinary snowballs
        // pass through untouched.
        if (event.getEntity() instanceof Snowball flare) {
            if (!flare.hasMetadata("supply_flare"))
                return;

            // A block hit places the marker at the top centre of that block (+0.5, +1, +0.5); an
            // entity hit uses the snowball's own position.
            Location hitLoc = event.getHitBlock() != null ? event.getHitBlock().getLocation().add(0.5, 1.0, 0.5)
                    : flare.getLocation();
            int dropTime = flare.getMetadata("drop_time").get(0).asInt();
            NamespacedKey lootTable = null;
            if (flare.hasMetadata("loot_table")) {
                lootTable = NamespacedKey.fromString(flare.getMetadata("loot_table").get(0).asString());
            }
            // A missing radius entry falls back to 0, which means no scatter.
            int radius = flare.hasMetadata("radius") ? flare.getMetadata("radius").get(0).asInt() : 0;

            // Spawniamo un TRIPWIRE_HOOK fisico nel mondo
            ItemStack visualMarker = new ItemStack(Material.TRIPWIRE_HOOK);
            Item itemMarker = hitLoc.getWorld().dropItem(hitLoc, visualMarker);

            // Proprietà per rendere l'item non raccoglibile e indistruttibile
            itemMarker.setPickupDelay(32767);
            itemMarker.setCanMobPickup(false);
            itemMarker.setInvulnerable(true);

            hitLoc.getWorld().playSound(hitLoc, Sound.ENTITY_FIREWORK_ROCKET_LARGE_BLAST, 1.0f, 0.8f);

            activateSignal(itemMarker, dropTime, lootTable, radius);
            return;
        }
    }

    /**
     * Identifies a flare gun only by its drop_time entry; the radius and loot-table entries are
     * optional.
     */
    private boolean isSignalItem(ItemStack item) {
        if (item == null || !item.hasItemMeta())
            return false;
        return item.getItemMeta().getPersistentDataContainer().has(dropTimeKey, PersistentDataType.INTEGER);
    }

    private int getDropTime(ItemStack item) {
        // An item that passed isSignalItem always has the entry, so the 15-second default applies
        // only if the item changes in between.
        return item.getItemMeta().getPersistentDataContainer().getOrDefault(dropTimeKey, PersistentDataType.INTEGER,
                15);
    }

    private int getRadius(ItemStack item) {
        if (item == null || !item.hasItemMeta())
            return 0;
        return item.getItemMeta().getPersistentDataContainer().getOrDefault(radiusKey, PersistentDataType.INTEGER, 0);
    }

    /**
     * Counts down in ticks, starting from timeSeconds * 20, so a 3-second signal runs through
     * ticksLeft 60, 59, ... down to 0.
     */
    private void activateSignal(Item item, int timeSeconds, NamespacedKey lootTable, int radius) {
        new BukkitRunnable() {
            // A value of 0 or below reaches the drop branch on the first run, one tick after the
            // hit.
            int ticksLeft = timeSeconds * 20;

            @Override
            public void run() {
                // If the marker disappears early, for example when its chunk unloads, the
                // countdown stops and no crate is dropped.
                if (item.isDead() || !item.isValid()) {
                    cancel();
                    return;
                }

                // Blocchiamo fisicamente l'item per evitare movimenti
                if (item.isOnGround()) {
                    item.setVelocity(new Vector(0, 0, 0));
                }

                // Particelle magiche su di esso
                item.getWorld().spawnParticle(plugin.getConfigManager().getFlareMarkerParticle(),
                        item.getLocation().add(0, 0.5, 0),
                        2, 0.05, 0.2, 0.05, 0.02);

                // With 3 seconds this fires at ticksLeft 60, 40, 20 and 0, showing 3s, 2s, 1s and
                // 0s to players within 20 blocks on each axis.
                if (ticksLeft % 20 == 0) { // Ogni secondo
                    net.kyori.adventure.text.Component msg = MessageUtil.parse(
                            "<#D488FF>ꜱᴜᴘᴘʟʏ ᴄʀᴀᴛᴇ <#444444>» <#F0F0F0>ᴅʀᴏᴘᴘɪɴɢ ɪɴ <#D488FF>" + (ticksLeft / 20) + "ꜱ");
                    item.getWorld().getNearbyEntities(item.getLocation(), 20, 20, 20).forEach(e -> {
                        if (e instanceof org.bukkit.entity.Player p) {
                            p.sendActionBar(msg);
                            p.playSound(p.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 0.5f, 1.5f);
                        }
                    });
                }

                if (ticksLeft <= 0) {
                    org.bukkit.Location loc = item.getLocation();

                    // Variazione casuale se presente il radius
                    if (radius > 0) {
                        // Each offset is uniform in [-radius, radius); with radius 5 and a random
                        // value of 0.3 the offset is 0.3 * 10 - 5 = -2 blocks.
                        double offsetX = (Math.random() * (radius * 2.0)) - radius;
                        double offsetZ = (Math.random() * (radius * 2.0)) - radius;
                        loc.add(offsetX, 0, offsetZ);
                    }

                    item.remove();

                    // Controlla se il lancio deve avvenire tramite aereo
                    if (plugin.getConfigManager().isPlaneDropEnabled()) {
                        // The countdown has already elapsed here, so the direct spawn below passes
                        // 0 where the Skript effect passes its drop time.
                        crateManager.startPlaneDrop(loc, lootTable);
                    } else {
                        crateManager.spawnCrate(loc, 0, lootTable);
                    }

                    cancel();
                }

                ticksLeft--;
            }
        }.runTaskTimer(plugin, 1L, 1L);
    }
}
