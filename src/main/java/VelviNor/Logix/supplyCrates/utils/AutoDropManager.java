/*
 * Keeps a set of timed supply drops keyed by id, loaded from and saved to autodrops.yml in the
 * plugin data folder. A repeating server task checks every enabled drop. Once a drop's interval
 * has passed, the task spawns a crate through the crate manager and optionally posts a Discord
 * announcement. A chest-style dashboard lists the drops, and its click handler toggles, runs or
 * deletes them, writing each change back to the file. Every change to the map is followed by a
 * full rewrite of the file.
 */
package VelviNor.Logix.supplyCrates.utils;

import VelviNor.Logix.supplyCrates.SupplyCrates;
import VelviNor.Logix.supplyCrates.model.AutoDrop;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitRunnable;

public class AutoDropManager implements Listener {

    private final SupplyCrates plugin;
    /**
     * Drops keyed by their id; the same id is the YAML section name under drops and the tag stored
     * on dashboard items.
     */
    private final Map<String, AutoDrop> autoDrops = new HashMap<>();
    private final File file;
    private FileConfiguration config;
    /**
     * Tags each dashboard item with its drop id so a click can be mapped back to the drop
     * regardless of slot.
     */
    private final NamespacedKey autoDropKey;

    /**
     * Loads entries before starting the timer so its first run already sees them. The constructor
     * also registers itself as a listener, so each instance adds its own timer and click handler.
     */
    public AutoDropManager(SupplyCrates plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "autodrops.yml");
        this.autoDropKey = new NamespacedKey(plugin, "autodrop_id");
        loadAutoDrops();
        startScheduler();
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    public synchronized void loadAutoDrops() {
        // Clearing first makes a reload replace the set, so drops removed from the file vanish
        // from memory too.
        autoDrops.clear();
        if (!file.exists()) {
            try {
                plugin.getDataFolder().mkdirs();
                file.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().severe("Could not create autodrops.yml: " + e.getMessage());
            }
        }
        // A missing or empty file yields an empty configuration, and numeric fields absent from an
        // entry read as 0.
        config = YamlConfiguration.loadConfiguration(file);
        if (config.contains("drops")) {
            for (String key : config.getConfigurationSection("drops").getKeys(false)) {
                String path = "drops." + key;
                int intervalSeconds = config.getInt(path + ".interval");
                String world = config.getString(path + ".world");
                double x = config.getDouble(path + ".x");
                double y = config.getDouble(path + ".y");
                double z = config.getDouble(path + ".z");
                int radius = config.getInt(path + ".radius");
                String tableStr = config.getString(path + ".loot-table");
                int dropTime = config.getInt(path + ".drop-time", -1); // Default: -1 (use global setting)
                boolean enabled = config.getBoolean(path + ".enabled", true); // Default: true
                boolean announceDiscord = config.getBoolean(path + ".announce-discord", true); // Default: true

                // Lowercased because namespaced keys only accept lowercase characters. An entry
                // without a valid key is skipped, so the other drops still load.
                NamespacedKey lootTable = tableStr == null || tableStr.isEmpty() ? null
                        : NamespacedKey.fromString(tableStr.toLowerCase());
                if (lootTable == null) {
                    plugin.getLogger().warning("Skipping auto drop '" + key + "': invalid loot-table " + tableStr);
                    continue;
                }
                AutoDrop autoDrop = new AutoDrop(key, intervalSeconds, world, x, y, z, radius, lootTable, dropTime,
                        enabled, announceDiscord);
                autoDrops.put(key, autoDrop);
            }
        }
    }

    public synchronized void saveAutoDrops() {
        // Builds a fresh configuration from the map rather than editing the loaded one. As a
        // result, removed drops, and entries skipped at load for a bad loot table, disappear from
        // the file.
        config = new YamlConfiguration();
        for (AutoDrop autoDrop : autoDrops.values()) {
            String path = "drops." + autoDrop.getId();
            config.set(path + ".interval", autoDrop.getIntervalSeconds());
            config.set(path + ".world", autoDrop.getWorld());
            config.set(path + ".x", autoDrop.getX());
            config.set(path + ".y", autoDrop.getY());
            config.set(path + ".z", autoDrop.getZ());
            config.set(path + ".radius", autoDrop.getRadius());
            config.set(path + ".loot-table", autoDrop.getLootTable().toString());
            config.set(path + ".drop-time", autoDrop.getDropTime());
            config.set(path + ".enabled", autoDrop.isEnabled());
            config.set(path + ".announce-discord", autoDrop.isAnnounceDiscord());
        }
        try {
            config.save(file);
        } catch (IOException e) {
            plugin.getLogger().severe("Could not save autodrops.yml: " + e.getMessage());
        }
    }

    /**
     * Registering an id that already exists replaces the old drop, then the whole file is
     * rewritten.
     */
    public synchronized void registerAutoDrop(AutoDrop autoDrop) {
        autoDrops.put(autoDrop.getId(), autoDrop);
        saveAutoDrops();
    }

    public synchronized void removeAutoDrop(String id) {
        autoDrops.remove(id);
        saveAutoDrops();
    }

    public synchronized AutoDrop getAutoDrop(String id) {
        return autoDrops.get(id);
    }

    public synchronized Collection<AutoDrop> getAutoDrops() {
        // Returns a copy so callers can iterate or sort it without seeing later changes to the
        // map.
        return new ArrayList<>(autoDrops.values());
    }

    private void startScheduler() {
        // Runs first after 40 ticks and then every 20 ticks, about once per second at normal
        // server speed, so a drop fires up to a second after its interval ends.
        new BukkitRunnable() {
            @Override
            public void run() {
                long now = System.currentTimeMillis();
                synchronized (autoDrops) {
                    for (AutoDrop drop : autoDrops.values()) {
                        if (!drop.isEnabled())
                            continue;
                        long elapsed = now - drop.getLastDropTimeMillis();
                        // The interval is in seconds and is compared in milliseconds: an interval
                        // of 300 fires once elapsed reaches 300000. The last-drop time is reset
                        // before spawning so the next check starts a new wait. The long literal
                        // keeps the multiplication in long arithmetic for large intervals.
                        if (elapsed >= (drop.getIntervalSeconds() * 1000L)) {
                            drop.setLastDropTimeMillis(now);
                            triggerDrop(drop);
                        }
                    }
                }
            }
        }.runTaskTimer(plugin, 40L, 20L);
    }

    public void triggerDrop(AutoDrop autoDrop) {
        // Returns without spawning if the named world is not loaded. When called from the timer,
        // the last-drop time has already been reset, so that cycle is skipped rather than retried.
        org.bukkit.World w = Bukkit.getWorld(autoDrop.getWorld());
        if (w == null)
            return;
        org.bukkit.Location loc = new org.bukkit.Location(w, autoDrop.getX(), autoDrop.getY(), autoDrop.getZ());

        // A radius of 0 or less spawns exactly at the stored centre; otherwise
        // getSafeSpawnLocation chooses a spot from the centre and radius.
        if (autoDrop.getRadius() > 0) {
            loc = plugin.getCrateManager().getSafeSpawnLocation(loc, autoDrop.getRadius());
        }

        int dropTime = autoDrop.getDropTime();
        // A stored drop time of -1 defers to the global drop time from the config manager, and the
        // resolved value is also what the announcement reports.
        if (dropTime == -1) {
            dropTime = plugin.getConfigManager().getGlobalDropTime();
        }

        plugin.getCrateManager().spawnCrate(loc, dropTime, autoDrop.getLootTable());

        // Send Discord announcement if configured
        if (autoDrop.isAnnounceDiscord() && plugin.getDiscordManager() != null) {
            // The announcement receives the adjusted location, not the stored centre.
            plugin.getDiscordManager().sendAutoDropAnnouncement(autoDrop, loc, dropTime);
        }
    }

    public void openDashboard(Player player) {
        // Builds a 54-slot view. The first 45 slots hold drops sorted by id, so any drop past the
        // 45th is not shown, and the bottom row of 9 holds filler panes.
        Inventory inv = Bukkit
                .createInventory(null, 54, MessageUtil.parse("<#444444>ᴀᴜᴛᴏ ᴅʀᴏᴘꜱ ᴅᴀꜱʜʙᴏᴀʀᴅ"));

        List<AutoDrop> list = new ArrayList<>(getAutoDrops());
        list.sort(Comparator.comparing(AutoDrop::getId));

        for (int i = 0; i < list.size() && i < 45; i++) {
            AutoDrop drop = list.get(i);
            ItemStack item = new ItemStack(drop.isEnabled() ? Material.DISPENSER : Material.DROPPER);
            item.editMeta(meta -> {
                meta.displayName(MessageUtil.parse("<#D488FF>Auto Drop: <#FFFFFF>" + drop.getId()));
                List<net.kyori.adventure.text.Component> lore = new ArrayList<>();
                lore.add(MessageUtil
                        .parse("<#A0A0A0>Interval: <#F0F0F0>" + TimeUtil.formatSeconds(drop.getIntervalSeconds())));
                lore.add(MessageUtil.parse("<#A0A0A0>Loot Table: <#F0F0F0>" + drop.getLootTable().toString()));
                lore.add(MessageUtil.parse("<#A0A0A0>Center: <#F0F0F0>" + drop.getWorld() + " (" +
                        (int) drop.getX() + ", " + (int) drop.getY() + ", " + (int) drop.getZ() + ")"));
                lore.add(MessageUtil.parse("<#A0A0A0>Radius: <#F0F0F0>" + drop.getRadius()));
                lore.add(
                        MessageUtil.parse("<#A0A0A0>Status: "
                                + (drop.isEnabled() ? "<#A5FF8A>Enabled" : "<#FF5555>Disabled")));
                lore.add(MessageUtil
                        .parse("<#A0A0A0>Discord Announce: "
                                + (drop.isAnnounceDiscord() ? "<#A5FF8A>Enabled" : "<#FF5555>Disabled")));
                lore.add(net.kyori.adventure.text.Component.empty());
                lore.add(MessageUtil.parse("<#444444>» <#A5FF8A>ʟᴇꜰᴛ-ᴄʟɪᴄᴋ ᴛᴏ ᴛᴏɢɢʟᴇ"));
                lore.add(MessageUtil
                        .parse("<#444444>» <#3897F0>ꜱʜɪꜰᴛ-ʀɪɢʜᴛ-ᴄʟɪᴄᴋ ᴛᴏ ᴛᴏɢɢʟᴇ ᴅɪꜱᴄᴏʀᴅ"));
                lore.add(MessageUtil.parse("<#444444>» <#D488FF>ʀɪɢʜᴛ-ᴄʟɪᴄᴋ ᴛᴏ ʀᴜɴ ɴᴏᴡ"));
                lore.add(MessageUtil
                        .parse("<#444444>» <#FF5555>ꜱʜɪꜰᴛ-ʟᴇꜰᴛ-ᴄʟɪᴄᴋ ᴛᴏ ᴅᴇʟᴇᴛᴇ"));
                meta.lore(lore);
                // Stores the id on the item so onInventoryClick can look the drop up without
                // depending on slot order.
                meta.getPersistentDataContainer().set(autoDropKey, PersistentDataType.STRING,
                        drop.getId());
            });
            inv.setItem(i, item);
        }

        // Filler items
        ItemStack filler = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        filler.editMeta(meta -> meta.displayName(net.kyori.adventure.text.Component.empty()));
        for (int i = 45; i < 54; i++) {
            inv.setItem(i, filler);
        }

        player.openInventory(inv);
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        String title = net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer
                .plainText().serialize(event.getView().title());
        // The view is recognised by its plain-text title, so colours do not matter, but any
        // inventory whose title contains this text is handled the same way.
        if (!title.contains("ᴀᴜᴛᴏ ᴅʀᴏᴘꜱ ᴅᴀꜱʜʙᴏᴀʀᴅ"))
            return;
        // Cancels every click in the view, including in the player's own inventory, before
        // checking what was clicked, so no items can be moved.
        event.setCancelled(true);

        ItemStack clicked = event.getCurrentItem();
        if (clicked == null || !clicked.hasItemMeta())
            return;

        Player player = (Player) event.getWhoClicked();
        String id = clicked.getItemMeta().getPersistentDataContainer()
                .get(autoDropKey, PersistentDataType.STRING);
        if (id == null)
            return;

        AutoDrop drop = getAutoDrop(id);
        // The drop may have been deleted since this dashboard was opened, for example by another
        // viewer.
        if (drop == null)
            return;

        // Shift cases are tested first because a shift-right-click also counts as a right-click
        // and a shift-left-click as a left-click. Swapping the order would run or toggle a drop
        // instead of deleting it.
        if (event.getClick().isShiftClick() && event.getClick().isLeftClick()) {
            // Shift-left-click: Delete
            removeAutoDrop(id);
            player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 0.5f, 0.5f);
            MessageUtil.send(player, "<#FF5555>Deleted Auto Drop: " + id);
            openDashboard(player);
        } else if (event.getClick().isShiftClick() && event.getClick().isRightClick()) {
            // Shift-right-click: Toggle Discord Announcement
            drop.setAnnounceDiscord(!drop.isAnnounceDiscord());
            saveAutoDrops();
            player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_CHIME, 0.5f,
                    drop.isAnnounceDiscord() ? 1.5f : 0.8f);
            MessageUtil.send(player, "<#A5FF8A>Discord announcements for '<#FFFFFF>" + id
                    + "<#A5FF8A>' set to: "
                    + (drop.isAnnounceDiscord() ? "<#A5FF8A>Enabled" : "<#FF5555>Disabled"));
            openDashboard(player);
        } else if (event.isRightClick()) {
            // Regular Right-click: Run Now
            triggerDrop(drop);
            // Running a drop now leaves the timer's last-drop time untouched, so the scheduled
            // cycle is unchanged. The dashboard is not redrawn because nothing it shows has
            // changed.
            player.playSound(player.getLocation(), Sound.ENTITY_ENDER_DRAGON_SHOOT, 0.4f, 1.2f);
            MessageUtil.send(player, "<#A5FF8A>Triggered drop for: " + id);
        } else if (event.isLeftClick()) {
            // Left-click: Toggle enabled
            drop.setEnabled(!drop.isEnabled());
            saveAutoDrops();
            player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 0.5f,
                    drop.isEnabled() ? 1.5f : 0.8f);
            openDashboard(player);
        }
    }

    // Helper class for time formatting
    private static class TimeUtil {
        /**
         * Truncates to the largest whole unit: 45 gives 45s, 90 gives 1m, 3599 gives 59m and 7300
         * gives 2h.
         */
        public static String formatSeconds(int totalSecs) {
            if (totalSecs < 60) {
                return totalSecs + "s";
            } else {
                int mins = totalSecs / 60;
                if (mins < 60) {
                    return mins + "m";
                } else {
                    int hrs = mins / 60;
                    return hrs + "h";
                }
            }
        }
    }
}
