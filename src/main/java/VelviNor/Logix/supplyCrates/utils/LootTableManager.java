/*
 * Drives a chest-menu flow for picking a loot source and then spawning a supply crate or handing
 * out a signal item, plus an in-game editor for custom drop pools. Per-player session maps keyed
 * by UUID carry the choices given to openCategorySelector (mode, time, location, radius) through
 * the category, table and pool menus until handleDropSelection uses them. Menus are told apart by
 * their title text, and buttons by persistent data keys stored on their items. switchingInventory
 * makes onInventoryClose ignore the close that fires when one menu replaces another. Pool creation
 * and chance edits prompt in chat, with editingPool holding each player's prompt state and onChat
 * moving the work back onto the main thread.
 */
package VelviNor.Logix.supplyCrates.utils;

import VelviNor.Logix.supplyCrates.SupplyCrates;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.loot.LootTables;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/**
 * Registered as a listener by its own constructor, so one instance handles the click, close and
 * chat events for every menu it opens.
 */
public class LootTableManager implements Listener {

    private final SupplyCrates plugin;
    /**
     * Keys of every vanilla loot table, filled once and sorted by their full "namespace:key" text.
     */
    private final List<NamespacedKey> vanillaTables = new ArrayList<>();
    /**
     * Rebuilt from the FillLoot tables folder each time the FillLoot category is listed, so new
     * files show up without a restart.
     */
    private final List<NamespacedKey> fillLootTables = new ArrayList<>();
    
    /**
     * Holds a table's full key text on each table icon; processClick parses it back with
     * NamespacedKey.fromString.
     */
    private final NamespacedKey lootKey;
    /**
     * Holds the target page number on the previous and next arrows.
     */
    private final NamespacedKey pageKey;
    /**
     * Holds "vanilla", "custom", "fillloot" or "back" on category and back buttons.
     */
    private final NamespacedKey categoryKey;
    private final NamespacedKey filterKey;
    /**
     * Holds a pool name on pool icons, or the "__create__" sentinel on the create button.
     */
    private final NamespacedKey customPoolKey;

    /**
     * True means a signal item is given, false means a crate is spawned.
     */
    private final Map<UUID, Boolean> sessionMode = new HashMap<>();
    private final Map<UUID, String> sessionCategory = new HashMap<>();
    /**
     * A value of -1 means handleDropSelection falls back to the configured global drop time.
     */
    private final Map<UUID, Integer> sessionTime = new HashMap<>();
    private final Map<UUID, String> sessionFilter = new HashMap<>();
    /**
     * A null location means the crate spawns at the player's own position.
     */
    private final Map<UUID, Location> sessionLocation = new HashMap<>();
    /**
     * Zero or less skips the search for a safe spawn spot around the drop location.
     */
    private final Map<UUID, Integer> sessionRadius = new HashMap<>();
    
    // Editor session data
    private final Map<UUID, String> editingPool = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * The item taken out of the editor while its new chance is typed in chat; onChat removes it
     * once the chance is applied.
     */
    private final Map<UUID, ItemStack> editingItem = new HashMap<>();

    public LootTableManager(SupplyCrates plugin) {
        this.plugin = plugin;
        this.lootKey = new NamespacedKey(plugin, "selected_loot_table");
        this.pageKey = new NamespacedKey(plugin, "gui_page");
        this.categoryKey = new NamespacedKey(plugin, "gui_category");
        this.filterKey = new NamespacedKey(plugin, "gui_filter");
        this.customPoolKey = new NamespacedKey(plugin, "gui_custom_pool");
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        loadTables();
    }

    /**
     * Vanilla keys come from the LootTables enum, so the list follows the server's API version.
     */
    private void loadTables() {
        for (LootTables table : LootTables.values()) {
            vanillaTables.add(table.getKey());
        }
        vanillaTables.sort(Comparator.comparing(NamespacedKey::toString));
        refreshFillLootTables();
    }

    /**
     * Each .yml file in plugins/FillLoot/tables becomes a key, e.g. "Desert_Loot.yml" gives
     * fillloot:desert_loot. The path is relative to the server's working directory, and nothing is
     * listed unless FillLoot is loaded and enabled.
     */
    public void refreshFillLootTables() {
        fillLootTables.clear();
        Plugin fillPlugin = Bukkit.getPluginManager().getPlugin("FillLoot");
        if (fillPlugin != null && fillPlugin.isEnabled()) {
            try {
                File fillLootTablesDir = new File("plugins/FillLoot/tables");
                if (fillLootTablesDir.exists() && fillLootTablesDir.isDirectory()) {
                    File[] tableFiles = fillLootTablesDir.listFiles((dir, name) -> name.endsWith(".yml"));
                    if (tableFiles != null) {
                        for (File tableFile : tableFiles) {
                            String tableName = tableFile.getName().replace(".yml", "");
                            // NamespacedKey throws on characters it does not allow, which the
                            // catch below turns into a warning; keys added before that point stay
                            // in the list.
                            NamespacedKey key = new NamespacedKey("fillloot", tableName.toLowerCase(Locale.ROOT));
                            fillLootTables.add(key);
                        }
                    }
                }
            } catch (Exception e) {
                plugin.getLogger().warning("Could not load FillLoot tables: " + e.getMessage());
            }
        }
    }

    /**
     * Only whether the UUID is present is checked. Each menu opener adds it before replacing the
     * open inventory and removes it five ticks later, so the close that the replacement fires is
     * ignored.
     */
    private final Map<UUID, Boolean> switchingInventory = new HashMap<>();

    /**
     * Starts a session: stores the drop parameters and resets the filter to "all" before showing
     * the three category buttons in slots 11, 13 and 15.
     */
    public void openCategorySelector(Player player, boolean isSignal, int timeOverride, Location customLoc, int radius) {
        switchingInventory.put(player.getUniqueId(), true);
        sessionMode.put(player.getUniqueId(), isSignal);
        sessionTime.put(player.getUniqueId(), timeOverride);
        sessionLocation.put(player.getUniqueId(), customLoc);
        sessionRadius.put(player.getUniqueId(), radius);
        sessionFilter.put(player.getUniqueId(), "all"); 
        
        Inventory inv = Bukkit.createInventory(null, 27, MessageUtil.parse("<#444444>ꜱᴇʟᴇᴄᴛ ᴄᴀᴛᴇɢᴏʀʏ"));

        ItemStack vanilla = new ItemStack(Material.CHEST);
        vanilla.editMeta(meta -> {
            meta.displayName(MessageUtil.parse("<#D488FF>ᴠᴀɴɪʟʟᴀ ʟᴏᴏᴛ ᴛᴀʙʟᴇꜱ"));
            meta.lore(List.of(
                MessageUtil.parse("<#A0A0A0>Standard Minecraft loot pools"),
                MessageUtil.parse("<#444444>» <#A5FF8A>ᴄʟɪᴄᴋ ᴛᴏ ꜱᴇʟᴇᴄᴛ")
            ));
            meta.getPersistentDataContainer().set(categoryKey, PersistentDataType.STRING, "vanilla");
        });
        inv.setItem(11, vanilla);

        ItemStack custom = new ItemStack(Material.ENDER_CHEST);
        custom.editMeta(meta -> {
            meta.displayName(MessageUtil.parse("<#D488FF>ᴄᴜꜱᴛᴏᴍ ᴅʀᴏᴘ ᴘᴏᴏʟꜱ"));
            meta.lore(List.of(
                MessageUtil.parse("<#A0A0A0>User-created item collections"),
                MessageUtil.parse("<#444444>» <#A5FF8A>ᴄʟɪᴄᴋ ᴛᴏ ᴍᴀɴᴀɢᴇ")
            ));
            meta.getPersistentDataContainer().set(categoryKey, PersistentDataType.STRING, "custom");
        });
        inv.setItem(13, custom);
        
        Plugin fillPlugin = Bukkit.getPluginManager().getPlugin("FillLoot");
        boolean fillEnabled = fillPlugin != null && fillPlugin.isEnabled();
        // When FillLoot is missing the barrier carries no category key, so processClick does
        // nothing when it is clicked.
        ItemStack fill = new ItemStack(fillEnabled ? Material.TRAPPED_CHEST : Material.BARRIER);
        fill.editMeta(meta -> {
            if (fillEnabled) {
                meta.displayName(MessageUtil.parse("<#D488FF>ꜰɪʟʟʟᴏᴏᴛ ᴛᴀʙʟᴇꜱ"));
                meta.lore(List.of(
                    MessageUtil.parse("<#A0A0A0>External tables via FillLoot"),
                    MessageUtil.parse("<#444444>» <#A5FF8A>ᴄʟɪᴄᴋ ᴛᴏ ꜱᴇʟᴇᴄᴛ")
                ));
                meta.getPersistentDataContainer().set(categoryKey, PersistentDataType.STRING, "fillloot");
            } else {
                meta.displayName(MessageUtil.parse("<#FF5555>ꜰɪʟʟʟᴏᴏᴛ (ʟᴏᴄᴋᴇᴅ)"));
                meta.lore(List.of(MessageUtil.parse("<#A0A0A0>Install FillLoot to unlock this.")));
            }
        });
        inv.setItem(15, fill);

        ItemStack glass = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        glass.editMeta(meta -> meta.displayName(Component.empty()));
        // Filler panes get an empty name, which gives them item meta; their clicks pass the meta
        // check in onInventoryClick and then match no key in processClick.
        for (int i = 0; i < 27; i++) if (inv.getItem(i) == null) inv.setItem(i, glass);

        player.openInventory(inv);
        Bukkit.getScheduler().runTaskLater(plugin, () -> switchingInventory.remove(player.getUniqueId()), 5L);
    }

    /**
     * The title ends in " (ᴘɢ n)", and onInventoryClick and onInventoryClose use that text to
     * recognise this menu.
     */
    public void openTableSelector(Player player, int page) {
        switchingInventory.put(player.getUniqueId(), true);
        String cat = sessionCategory.getOrDefault(player.getUniqueId(), "vanilla");
        // A custom category is sent to the pool list, since custom pools are names rather than
        // loot table keys.
        if (cat.equals("custom")) {
            openCustomPoolSelector(player);
            return;
        }

        String filter = sessionFilter.getOrDefault(player.getUniqueId(), "all");
        
        List<NamespacedKey> pool = getFilteredPool(cat, filter);
        boolean isSignal = sessionMode.getOrDefault(player.getUniqueId(), false);
        String type = isSignal ? "ꜱɪɢɴᴀʟ" : "ᴅʀᴏᴘ";
        String catName = MessageUtil.toSmallCaps(cat);

        Component title = MessageUtil.parse("<#444444>" + type + ": " + catName + " <#A0A0A0>(ᴘɢ " + (page + 1) + ")");
        Inventory inv = Bukkit.createInventory(null, 54, title);

        setupSelectorGUI(inv, pool, page, filter);
        player.openInventory(inv);
        Bukkit.getScheduler().runTaskLater(plugin, () -> switchingInventory.remove(player.getUniqueId()), 5L);
    }

    /**
     * Pools are sorted by name and only the first 45 fit in slots 0 to 44; row six holds the back
     * button (45) and the create button (49).
     */
    private void openCustomPoolSelector(Player player) {
        switchingInventory.put(player.getUniqueId(), true);
        List<String> sortedPools = new ArrayList<>(plugin.getCustomDropManager().getPoolNames());
        Collections.sort(sortedPools);
        
        Inventory inv = Bukkit.createInventory(null, 54, MessageUtil.parse("<#444444>ᴄᴜꜱᴛᴏᴍ ᴅʀᴏᴘ ᴘᴏᴏʟꜱ"));
        for (int i = 0; i < sortedPools.size() && i < 45; i++) {
            final String pool = sortedPools.get(i);
            ItemStack item = new ItemStack(Material.CHEST);
            item.editMeta(meta -> {
                meta.displayName(MessageUtil.parse("<#F0F0F0>" + pool));
                meta.lore(List.of(
                    MessageUtil.parse("<#444444>• <#A5FF8A>ʟᴇꜰᴛ-ᴄʟɪᴄᴋ ᴛᴏ ᴅʀᴏᴘ"),
                    MessageUtil.parse("<#444444>• <#D0D0D0>ʀɪɢʜᴛ-ᴄʟɪᴄᴋ ᴛᴏ ᴇᴅɪᴛ"),
                    MessageUtil.parse("<#444444>• <#FF5555>ꜱʜɪꜰᴛ-ʟᴇꜰᴛ-ᴄʟɪᴄᴋ ᴛᴏ ᴅᴇʟᴇᴛᴇ")
                ));
                meta.getPersistentDataContainer().set(customPoolKey, PersistentDataType.STRING, pool);
            });
            inv.setItem(i, item);
        }

        ItemStack create = new ItemStack(Material.EMERALD);
        create.editMeta(meta -> {
            meta.displayName(MessageUtil.parse("<#A5FF8A>ᴄʀᴇᴀᴛᴇ ɴᴇᴡ ᴘᴏᴏʟ"));
            meta.lore(List.of(MessageUtil.parse("<#A0A0A0>✎ ᴄʟɪᴄᴋ ᴛᴏ ɴᴀᴍᴇ ᴀ ɴᴇᴡ ᴘᴏᴏʟ")));
            meta.getPersistentDataContainer().set(customPoolKey, PersistentDataType.STRING, "__create__");
        });
        inv.setItem(49, create);

        ItemStack back = new ItemStack(Material.BARRIER);
        back.editMeta(meta -> {
            meta.displayName(MessageUtil.parse("<#FF5555>← ʙᴀᴄᴋ ᴛᴏ ᴄᴀᴛᴇɢᴏʀɪᴇꜱ"));
            meta.getPersistentDataContainer().set(categoryKey, PersistentDataType.STRING, "back");
        });
        inv.setItem(45, back);

        player.openInventory(inv);
        Bukkit.getScheduler().runTaskLater(plugin, () -> switchingInventory.remove(player.getUniqueId()), 5L);
    }

    /**
     * Shows at most 54 drops, one per slot, each a copy of its item with four lines appended: a
     * blank line, the chance, and the two click hints. withoutEditorLore relies on that layout.
     */
    public void openPoolEditor(Player player, String poolName) {
        switchingInventory.put(player.getUniqueId(), true);
        editingPool.put(player.getUniqueId(), poolName);
        Inventory inv = Bukkit.createInventory(null, 54, MessageUtil.parse("<#444444>ᴇᴅɪᴛɪɴɢ: <#A0A0A0>" + poolName));
        
        List<CustomDropManager.CustomDrop> drops = plugin.getCustomDropManager().getPool(poolName);
        for (int i = 0; i < drops.size() && i < 54; i++) {
            CustomDropManager.CustomDrop drop = drops.get(i);
            ItemStack item = drop.item.clone();
            item.editMeta(meta -> {
                List<Component> lore = meta.lore() == null ? new ArrayList<>() : meta.lore();
                lore.add(Component.empty());
                lore.add(MessageUtil.parse("<#F0F0F0>Drop Chance: <#91FF1C>" + drop.chance + "%"));
                lore.add(MessageUtil.parse("<#2C2C2C>• <#D0D0D0>Left-Click to Edit Chance"));
                lore.add(MessageUtil.parse("<#2C2C2C>• <#FF4444>Right-Click to Remove"));
                meta.lore(lore);
            });
            inv.setItem(i, item);
        }
        
        player.openInventory(inv);
        Bukkit.getScheduler().runTaskLater(plugin, () -> switchingInventory.remove(player.getUniqueId()), 5L);
    }

    /**
     * Rows one and six form a border and controls, leaving slots 9 to 44 (36 icons) for tables.
     * Example with 100 tables on page 2: start is 72, end is min(108, 100) = 100, so 28 icons fill
     * slots 9 to 36; there is no next arrow and the previous arrow points to page 1.
     */
    private void setupSelectorGUI(Inventory inv, List<NamespacedKey> pool, int page, String filter) {
        ItemStack border = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
        border.editMeta(meta -> meta.displayName(Component.empty()));
        int[] borderSlots = {0,1,2,3,4,5,6,7,8, 45,46,47,48,49,50,51,52,53};
        for (int slot : borderSlots) inv.setItem(slot, border);

        // Filter and navigation buttons are placed after the border, so they overwrite panes in
        // row six.
        addFilterButton(inv, 46, "all", Material.COMPASS, "All Pools", filter);
        addFilterButton(inv, 47, "chests", Material.CHEST, "Chests", filter);
        addFilterButton(inv, 51, "gameplay", Material.FISHING_ROD, "Gameplay", filter);
        addFilterButton(inv, 52, "entities", Material.ZOMBIE_HEAD, "Entities", filter);

        int itemsPerPage = 36;
        int start = page * itemsPerPage;
        int end = Math.min(start + itemsPerPage, pool.size());
        int slot = 9;
        
        for (int i = start; i < end; i++) {
            NamespacedKey key = pool.get(i);
            ItemStack icon = new ItemStack(Material.CHEST);
            icon.editMeta(meta -> {
                meta.displayName(MessageUtil.parse("<#F0F0F0>" + key.getKey())); 
                meta.lore(List.of(MessageUtil.parse("<#A0A0A0>" + key.getNamespace() + ":" + key.getKey())));
                meta.getPersistentDataContainer().set(lootKey, PersistentDataType.STRING, key.toString());
            });
            inv.setItem(slot++, icon);
        }

        if (page > 0) {
            ItemStack prev = new ItemStack(Material.ARROW);
            prev.editMeta(meta -> {
                meta.displayName(MessageUtil.parse("<#91FF1C>« Previous Page"));
                meta.getPersistentDataContainer().set(pageKey, PersistentDataType.INTEGER, page - 1);
            });
            inv.setItem(45, prev);
        }

        if (end < pool.size()) {
            ItemStack next = new ItemStack(Material.ARROW);
            next.editMeta(meta -> {
                meta.displayName(MessageUtil.parse("<#91FF1C>Next Page »"));
                meta.getPersistentDataContainer().set(pageKey, PersistentDataType.INTEGER, page + 1);
            });
            inv.setItem(53, next);
        }

        ItemStack back = new ItemStack(Material.BARRIER);
        back.editMeta(meta -> {
            meta.displayName(MessageUtil.parse("<#FF4444>← Back to Categories"));
            meta.getPersistentDataContainer().set(categoryKey, PersistentDataType.STRING, "back");
        });
        inv.setItem(49, back);
    }

    /**
     * FillLoot lists ignore the filter and are rescanned on each call. Vanilla filters match part
     * of the key path, e.g. "chests" keeps chests/simple_dungeon. The shared lists themselves are
     * returned for "all" and for FillLoot.
     */
    private List<NamespacedKey> getFilteredPool(String cat, String filter) {
        if (cat.equals("fillloot")) {
            refreshFillLootTables();
            return fillLootTables;
        }
        if (filter.equals("all")) return vanillaTables;
        return vanillaTables.stream().filter(k -> k.getKey().contains(filter)).collect(Collectors.toList());
    }

    private void addFilterButton(Inventory inv, int slot, String filterKeyStr, Material mat, String name, String current) {
        ItemStack item = new ItemStack(mat);
        item.editMeta(meta -> {
            // The active filter gets a hidden enchantment so it glows without showing an
            // enchantment line.
            boolean active = filterKeyStr.equals(current);
            if (active) {
                meta.displayName(MessageUtil.parse("<#91FF1C>⚖ " + name));
                meta.addEnchant(Enchantment.UNBREAKING, 1, true);
                meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            } else {
                meta.displayName(MessageUtil.parse("<#A0A0A0>" + name));
            }
            meta.getPersistentDataContainer().set(filterKey, PersistentDataType.STRING, filterKeyStr);
        });
        inv.setItem(slot, item);
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Menus are identified by these title substrings, so changing a title's text breaks click
        // and close routing.
        String plainTitle = PlainTextComponentSerializer.plainText().serialize(event.getView().title());
        Player player = (Player) event.getWhoClicked();

        // Checked first because editor clicks follow their own rules; the pool name is everything
        // after the first ": " in the title.
        if (plainTitle.contains("ᴇᴅɪᴛɪɴɢ: ")) {
            String poolName = plainTitle.substring(plainTitle.indexOf(": ") + 2);
            handleEditorClick(event, player, poolName);
            return;
        }

        // Clicks in the three selector menus are cancelled so no item can be taken out of them.
        if (!plainTitle.contains("ꜱᴇʟᴇᴄᴛ ᴄᴀᴛᴇɢᴏʀʏ") && !plainTitle.contains("ᴄᴜꜱᴛᴏᴍ ᴅʀᴏᴘ ᴘᴏᴏʟꜱ") && !plainTitle.contains(" (ᴘɢ ")) return;
        ItemStack clicked = event.getCurrentItem();
        if (clicked == null || !clicked.hasItemMeta()) return;
        event.setCancelled(true);
        processClick(player, event, clicked);
    }

    /**
     * Keys are tested in order, and the first match decides the action. Back buttons carry
     * categoryKey, so they are handled before any other key.
     */
    private void processClick(Player player, InventoryClickEvent event, ItemStack clicked) {
        if (clicked.getItemMeta().getPersistentDataContainer().has(categoryKey, PersistentDataType.STRING)) {
            String cat = clicked.getItemMeta().getPersistentDataContainer().get(categoryKey, PersistentDataType.STRING);
            if ("back".equals(cat)) {
                // Reopening the category menu rewrites the same session values, so only the filter
                // is reset.
                openCategorySelector(player, sessionMode.getOrDefault(player.getUniqueId(), false), sessionTime.getOrDefault(player.getUniqueId(), -1), sessionLocation.get(player.getUniqueId()), sessionRadius.getOrDefault(player.getUniqueId(), 0));
            } else if ("custom".equals(cat)) {
                openCustomPoolSelector(player);
            } else {
                sessionCategory.put(player.getUniqueId(), cat);
                openTableSelector(player, 0);
            }
            playPling(player);
            return;
        }

        if (clicked.getItemMeta().getPersistentDataContainer().has(customPoolKey, PersistentDataType.STRING)) {
            String val = clicked.getItemMeta().getPersistentDataContainer().get(customPoolKey, PersistentDataType.STRING);
            if ("__create__".equals(val)) {
                // The create prompt is answered in onChat, which checks this state before any
                // other.
                editingPool.put(player.getUniqueId(), "__creating__");
                // Closed through the switching flag, so the name can be typed without the category
                // menu reopening.
                switchingInventory.put(player.getUniqueId(), true);
                player.closeInventory();
                Bukkit.getScheduler().runTaskLater(plugin, () -> switchingInventory.remove(player.getUniqueId()), 5L);
                MessageUtil.send(player, "<#F0F0F0>ᴛʏᴘᴇ ᴛʜᴇ ɴᴀᴍᴇ ᴏꜰ ᴛʜᴇ ɴᴇᴡ ᴘᴏᴏʟ ɪɴ ᴄʜᴀᴛ:");
                return;
            }
            
            // Shift-left-click deletes the pool straight away and redraws the list.
            if (event.getClick().isShiftClick() && event.getClick().isLeftClick()) {
                plugin.getCustomDropManager().deletePool(val);
                player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 0.5f, 0.5f);
                MessageUtil.send(player, "<#FF5555>Deleted custom pool: " + val);
                openCustomPoolSelector(player);
                return;
            }

            if (event.isRightClick()) {
                openPoolEditor(player, val);
            } else {
                // Custom pools are passed on as supplycrates:custom_ plus the lower-cased name,
                // e.g. pool "Rare_Loot" becomes supplycrates:custom_rare_loot.
                handleDropSelection(player, new NamespacedKey("supplycrates", ("custom_" + val).toLowerCase(Locale.ROOT)), sessionMode.getOrDefault(player.getUniqueId(), false));
            }
            playPling(player);
            return;
        }

        if (clicked.getItemMeta().getPersistentDataContainer().has(pageKey, PersistentDataType.INTEGER)) {
            openTableSelector(player, clicked.getItemMeta().getPersistentDataContainer().get(pageKey, PersistentDataType.INTEGER));
            playPling(player);
            return;
        }

        if (clicked.getItemMeta().getPersistentDataContainer().has(filterKey, PersistentDataType.STRING)) {
            // A new filter always restarts at page 0, since the old page may not exist in the
            // shorter list.
            sessionFilter.put(player.getUniqueId(), clicked.getItemMeta().getPersistentDataContainer().get(filterKey, PersistentDataType.STRING));
            openTableSelector(player, 0);
            playPling(player);
            return;
        }

        if (clicked.getItemMeta().getPersistentDataContainer().has(lootKey, PersistentDataType.STRING)) {
            handleDropSelection(player, NamespacedKey.fromString(clicked.getItemMeta().getPersistentDataContainer().get(lootKey, PersistentDataType.STRING)), sessionMode.getOrDefault(player.getUniqueId(), false));
            playPling(player);
        }
    }

    /**
     * Clicks in the player's own inventory and left-clicks on empty slots are not cancelled, so
     * items can be placed into the editor; on close they are saved with a 100% chance because they
     * lack a chance line.
     */
    private void handleEditorClick(InventoryClickEvent event, Player player, String poolName) {
        if (event.getClickedInventory() == event.getView().getTopInventory()) {
            ItemStack clicked = event.getCurrentItem();
            if (clicked == null || clicked.getType() == Material.AIR) return;

            if (event.isRightClick()) {
                event.setCancelled(true);
                // Removal only changes the open inventory; the pool on file changes when the
                // editor closes and savePoolFromInventory runs.
                event.getClickedInventory().setItem(event.getSlot(), null);
                MessageUtil.send(player, "<#FF5555>ɪᴛᴇᴍ ʀᴇᴍᴏᴠᴇᴅ ꜰʀᴏᴍ ᴘᴏᴏʟ.");
            } else if (event.isLeftClick()) {
                event.setCancelled(true);
                
                // Copy the item without the 4 editor lore lines appended in openPoolEditor
                ItemStack toEdit = withoutEditorLore(clicked);
                
                // Take the item out of the editor while its chance is entered in chat
                event.getClickedInventory().setItem(event.getSlot(), null);
                
                // Save the remaining items so the chat edit can append to the pool
                savePoolFromInventory(event.getInventory(), poolName);
                
                // Set before closeInventory, so onInventoryClose sees this state and returns
                // without saving again or reopening the pool list.
                editingPool.put(player.getUniqueId(), "EDITING_CHANCE:" + poolName);
                editingItem.put(player.getUniqueId(), toEdit);
                player.closeInventory();
                MessageUtil.send(player, "<#F0F0F0>ᴇɴᴛᴇʀ ᴅʀᴏᴘ ᴄʜᴀɴᴄᴇ (<#D488FF>0-100<#F0F0F0>) ɪɴ ᴄʜᴀᴛ:");
            }
        }
    }

    /**
     * The stored time of -1 is replaced by the global drop time here, so both the crate and the
     * signal item get a real duration.
     */
    private void handleDropSelection(Player player, NamespacedKey key, boolean isSignal) {
        int time = sessionTime.getOrDefault(player.getUniqueId(), -1);
        if (time == -1) time = plugin.getConfigManager().getGlobalDropTime();
        // The flag stops onInventoryClose from reopening the category menu after the selection
        // closes it.
        switchingInventory.put(player.getUniqueId(), true);
        player.closeInventory();
        Bukkit.getScheduler().runTaskLater(plugin, () -> switchingInventory.remove(player.getUniqueId()), 5L);

        if (!isSignal) {
            Location dropLoc = sessionLocation.get(player.getUniqueId());
            if (dropLoc == null) dropLoc = player.getLocation();
            int radius = sessionRadius.getOrDefault(player.getUniqueId(), 0);
            // With radius 0 the crate spawns exactly at the stored location or the player's feet.
            if (radius > 0) dropLoc = plugin.getCrateManager().getSafeSpawnLocation(dropLoc, radius);
            plugin.getCrateManager().spawnCrate(dropLoc, time, key);
            MessageUtil.send(player, "<#A5FF8A>ꜱᴘᴀᴡɴɪɴɢ ᴄʀᴀᴛᴇ ᴡɪᴛʜ ʟᴏᴏᴛ ᴘᴏᴏʟ <#FFFFFF>" + key.getKey());
        } else {
            int radius = sessionRadius.getOrDefault(player.getUniqueId(), 0);
            ItemStack signal = plugin.getSignalManager().getSignalItem(time, key, radius);
            // addItem returns the stacks that did not fit; a non-empty result means the signal is
            // dropped on the ground instead.
            if (!player.getInventory().addItem(signal).isEmpty()) {
                player.getWorld().dropItemNaturally(player.getLocation(), signal);
                MessageUtil.send(player, "<#FF5555>ɪɴᴠᴇɴᴛᴏʀʏ ꜰᴜʟʟ! ꜱɪɢɴᴀʟ ᴅʀᴏᴘᴘᴇᴅ ᴀᴛ ʏᴏᴜʀ ꜰᴇᴇᴛ.");
            } else {
                MessageUtil.send(player, "<#F0F0F0>ʀᴇᴄᴇɪᴠᴇᴅ ꜰʟᴀʀᴇ ɢᴜɴ ꜰᴏʀ ᴘᴏᴏʟ <#FFFFFF>" + key.getKey());
            }
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        // Closes caused by menu switching end here, before any title check.
        if (switchingInventory.containsKey(event.getPlayer().getUniqueId())) return;
        String plainTitle = PlainTextComponentSerializer.plainText().serialize(event.getView().title());
        Player player = (Player) event.getPlayer();

        if (plainTitle.contains("ᴇᴅɪᴛɪɴɢ: ")) {
            // A close started by a left-click chance edit must not save, because handleEditorClick
            // has already saved the pool without the item being edited.
            if (editingPool.containsKey(player.getUniqueId()) && editingPool.get(player.getUniqueId()).startsWith("EDITING_CHANCE")) return;
            savePoolFromInventory(event.getInventory(), plainTitle.substring(plainTitle.indexOf(": ") + 2));
            editingPool.remove(player.getUniqueId());
            // Reopening is delayed one tick so it runs after the current close has finished.
            Bukkit.getScheduler().runTaskLater(plugin, () -> openCustomPoolSelector(player), 1L);
        } else if (plainTitle.contains("ᴄᴜꜱᴛᴏᴍ ᴅʀᴏᴘ ᴘᴏᴏʟꜱ") || plainTitle.contains(" (ᴘɢ ")) {
            // Closing the pool list or a table page returns to the category menu; closing the
            // category menu ends the flow.
            Bukkit.getScheduler().runTaskLater(plugin, () -> openCategorySelector(player, sessionMode.getOrDefault(player.getUniqueId(), false), sessionTime.getOrDefault(player.getUniqueId(), -1), sessionLocation.get(player.getUniqueId()), sessionRadius.getOrDefault(player.getUniqueId(), 0)), 1L);
        }
    }

    /**
     * Rebuilds the whole pool from the slots in order, replacing the saved list, so slot order
     * becomes drop order.
     */
    private void savePoolFromInventory(Inventory inv, String poolName) {
        List<CustomDropManager.CustomDrop> drops = new ArrayList<>();
        for (ItemStack item : inv.getContents()) {
            if (item != null && item.getType() != Material.AIR) {
                // Default to 100% unless the lore carries a chance line
                double chance = 100.0;
                if (item.hasItemMeta() && item.getItemMeta().hasLore()) {
                    for (Component c : item.getItemMeta().lore()) {
                        String t = PlainTextComponentSerializer.plainText().serialize(c);
                        if (t.contains("Chance: ")) {
                            // Every character other than digits and dots is dropped before
                            // parsing, e.g. "Drop Chance: 12.5%" gives 12.5. A later matching line
                            // overrides an earlier one, and a failed parse keeps the earlier
                            // value.
                            try { chance = Double.parseDouble(t.replaceAll("[^0-9.]", "")); } catch (Exception ignored) {}
                        }
                    }
                }
                
                drops.add(new CustomDropManager.CustomDrop(withoutEditorLore(item), chance));
            }
        }
        plugin.getCustomDropManager().savePool(poolName, drops);
    }

    /**
     * Works on a clone, so the item shown in the menu keeps its editor lines.
     */
    private ItemStack withoutEditorLore(ItemStack item) {
        ItemStack clean = item.clone();
        clean.editMeta(meta -> {
            List<Component> lore = meta.lore();
            // The last four lore lines are removed only when they are the four appended in
            // openPoolEditor, whose "Drop Chance: " line stands third from the end; any other lore
            // is the item's own and is kept.
            if (lore != null && lore.size() >= 4 && PlainTextComponentSerializer.plainText().serialize(lore.get(lore.size() - 3)).startsWith("Drop Chance: ")) {
                // Example: six lines, two of the item's own plus four appended, leave the first
                // two; when nothing is left the lore is cleared instead of set to an empty list.
                lore = new ArrayList<>(lore.subList(0, lore.size() - 4));
                meta.lore(lore.isEmpty() ? null : lore);
            }
        });
        return clean;
    }

    @EventHandler
    public void onChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        if (editingPool.containsKey(player.getUniqueId())) {
            String state = editingPool.get(player.getUniqueId());
            // Cancelled so the reply is not shown in public chat while any prompt state is set.
            event.setCancelled(true);
            
            if (state.equals("__creating__")) {
                // Everything other than letters, digits and underscores is removed, e.g. "My
                // Pool!" becomes "MyPool". On an empty result the state stays set, so the next
                // message is tried again.
                String name = event.getMessage().replaceAll("[^a-zA-Z0-9_]", "");
                if (name.isEmpty()) {
                    MessageUtil.send(player, "<#FF4444>Invalid name. Please use only letters and numbers.");
                    return;
                }
                // The chat event runs off the main thread, so the pool, inventory and message calls
                // are moved back onto it.
                Bukkit.getScheduler().runTask(plugin, () -> {
                    // An existing name, in any letter case, is refused like an invalid one, so its
                    // drops are not replaced by an empty pool.
                    if (plugin.getCustomDropManager().getPoolNames().contains(name)) {
                        MessageUtil.send(player, "<#FF4444>A pool with that name already exists.");
                        return;
                    }
                    plugin.getCustomDropManager().savePool(name, new ArrayList<>());
                    editingPool.remove(player.getUniqueId());
                    openCustomPoolSelector(player);
                    MessageUtil.send(player, "<#A5FF8A>ᴘᴏᴏʟ '<#FFFFFF>" + name + "<#A5FF8A>' ᴄʀᴇᴀᴛᴇᴅ ꜱᴜᴄᴄᴇꜱꜱꜰᴜʟʟʏ.");
                });
            } else if (state.startsWith("EDITING_CHANCE:")) {
                // Skips the 15-character "EDITING_CHANCE:" prefix to get the pool name.
                String poolName = state.substring(15);
                try {
                    double chance = Double.parseDouble(event.getMessage());
                    // Values outside 0 to 100 go to the same message as unreadable text, and the
                    // state stays set so the player can answer again.
                    if (chance < 0 || chance > 100) throw new NumberFormatException();
                    
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        ItemStack item = editingItem.remove(player.getUniqueId());
                        List<CustomDropManager.CustomDrop> current = plugin.getCustomDropManager().getPool(poolName);
                        // The edited item is appended, so it moves to the end of the pool; e.g.
                        // changing the first of three drops makes it the third.
                        current.add(new CustomDropManager.CustomDrop(item, chance));
                        plugin.getCustomDropManager().savePool(poolName, current);
                        editingPool.remove(player.getUniqueId());
                        // openPoolEditor sets editingPool back to the pool name, so the editor
                        // state starts again after the removal just above.
                        openPoolEditor(player, poolName);
                        MessageUtil.send(player, "<#A5FF8A>ᴄʜᴀɴᴄᴇ ꜱᴇᴛ ᴛᴏ <#FFFFFF>" + chance + "%");
                    });
                } catch (NumberFormatException e) {
                    MessageUtil.send(player, "<#FF5555>ɪɴᴠᴀʟɪᴅ ɪɴᴘᴜᴛ. ᴘʟᴇᴀꜱᴇ ᴇɴᴛᴇʀ ᴀ ᴘᴇʀᴄᴇɴᴛᴀɢᴇ (<#D488FF>0-100<#FF5555>).");
                }
            }
        }
    }

    /**
     * Played after each successful menu action in processClick.
     */
    private void playPling(Player player) {
        player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 0.4f, 1.5f);
    }
}
