/*
 * Keeps named pools of item drops in custom_drops.yml, each item paired with a percent chance.
 * loadPools reads the whole file into the in-memory map, which getPool, getPoolNames and getDrops
 * serve from. savePool and deletePool update both that map and the loaded YAML, then rewrite the
 * file. Items are stored as Base64 text of serialized bytes, written in a native byte format with
 * Bukkit object streams as fallback. When reading, plain ItemStack entries are accepted as well.
 * Pool names are matched without regard to letter case.
 */
package VelviNor.Logix.supplyCrates.utils;

import VelviNor.Logix.supplyCrates.SupplyCrates;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;

public class CustomDropManager {

    private final SupplyCrates plugin;
    private final File file;
    private YamlConfiguration config;
    /**
     * Case-insensitive ordering makes 'Rare' and 'rare' the same pool and lists names
     * alphabetically.
     */
    private final Map<String, List<CustomDrop>> pools = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public CustomDropManager(SupplyCrates plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "custom_drops.yml");
        loadPools();
    }

    public void loadPools() {
        if (!plugin.getDataFolder().exists()) plugin.getDataFolder().mkdirs();
        // An empty file is created so that the load below has a file to read; a failure to create
        // it is only logged.
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().severe("Could not create custom_drops.yml!");
                e.printStackTrace();
            }
        }

        config = YamlConfiguration.loadConfiguration(file);
        // Clearing first drops any pool that was removed from the file since the last load.
        pools.clear();

        for (String key : config.getKeys(false)) {
            List<CustomDrop> drops = new ArrayList<>();
            ConfigurationSection section = config.getConfigurationSection(key);
            if (section != null) {
                for (String itemKey : section.getKeys(false)) {
                    ItemStack item = null;
                    // An item may be a YAML-serialized ItemStack or a Base64 string as written by
                    // savePool; any other value leaves item null.
                    Object obj = section.get(itemKey + ".item");

                    if (obj instanceof ItemStack) {
                        item = (ItemStack) obj;
                    } else if (obj instanceof String) {
                        try {
                            item = itemStackFromBase64((String) obj);
                        } catch (Exception e) {
                            plugin.getLogger().warning("Failed to load item from custom_drops.yml: " + e.getMessage());
                        }
                    }

                    // Chance is a percentage and defaults to 100, which means the item always
                    // drops.
                    double chance = section.getDouble(itemKey + ".chance", 100.0);
                    // Items that failed to load are skipped, so a pool may come out shorter or
                    // empty but is still registered.
                    if (item != null) {
                        drops.add(new CustomDrop(item, chance));
                    }
                }
            }
            pools.put(key, drops);
        }
    }

    public void savePool(String name, List<CustomDrop> drops) {
        // The caller's list is stored as given, so later changes the caller makes to it show up in
        // the pool.
        pools.put(name, drops);

        // The section is cleared first, under any letter case, so entries from a longer previous
        // list or an old spelling do not linger. Items are then written under index keys 0, 1, 2,
        // and so on.
        for (String key : config.getKeys(false)) if (key.equalsIgnoreCase(name)) config.set(key, null);
        for (int i = 0; i < drops.size(); i++) {
            CustomDrop drop = drops.get(i);
            String path = name + "." + i;
            try {
                config.set(path + ".item", itemStackToBase64(drop.item));
                config.set(path + ".chance", drop.chance);
            } catch (IllegalStateException e) {
                plugin.getLogger().warning("Failed to save item to custom_drops.yml: " + e.getMessage());
            }
        }

        try {
            // A save failure is only printed; the in-memory pool keeps the new list either way.
            config.save(file);
            plugin.getLogger().info("Saved pool '" + name + "' with " + drops.size() + " drops.");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void deletePool(String name) {
        pools.remove(name);
        // The map removes the name case-insensitively, while the YAML keys are scanned because the
        // section may be stored under a different spelling.
        for (String key : config.getKeys(false)) if (key.equalsIgnoreCase(name)) config.set(key, null);
        try {
            config.save(file);
        } catch (IOException e) { e.printStackTrace(); }
    }

    public Set<String> getPoolNames() {
        return pools.keySet();
    }

    public List<CustomDrop> getPool(String name) {
        // A missing pool yields a new empty list that is not stored, so adding to it creates no
        // pool.
        return pools.getOrDefault(name, new ArrayList<>());
    }

    public List<ItemStack> getDrops(String poolName) {
        List<ItemStack> results = new ArrayList<>();
        List<CustomDrop> pool = pools.get(poolName);
        if (pool == null) return results;

        Random random = new Random();
        for (CustomDrop drop : pool) {
            // Each drop rolls on its own: a value in [0, 100) is compared with chance. A chance of
            // 25 passes about a quarter of the time and 100 or more always passes, so one call can
            // return none, some or all items.
            if ((random.nextDouble() * 100.0) <= drop.chance) {
                // Clones each item so callers can change or hand out the stacks without altering
                // the pool's stored template.
                results.add(drop.item.clone());
            }
        }
        return results;
    }

    public static class CustomDrop {
        public ItemStack item;
        public double chance;

        public CustomDrop(ItemStack item, double chance) {
            this.item = item;
            this.chance = chance;
        }
    }

    // --- Serialization Helper Methods ---

    private String itemStackToBase64(ItemStack item) throws IllegalStateException {
        try {
            // Try native byte serialization first
            byte[] bytes = item.serializeAsBytes();
            return Base64.getEncoder().encodeToString(bytes);
        } catch (Throwable t) {
            // Fallback to Bukkit object streams
            try {
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                BukkitObjectOutputStream dataOutput = new BukkitObjectOutputStream(outputStream);
                dataOutput.writeObject(item);
                dataOutput.close();
                return Base64.getEncoder().encodeToString(outputStream.toByteArray());
            } catch (Exception ex) {
                // Wrapped as IllegalStateException, which savePool catches for each item
                // separately.
                throw new IllegalStateException("Unable to save item stack.", ex);
            }
        }
    }

    private ItemStack itemStackFromBase64(String data) throws IOException, ClassNotFoundException {
        byte[] bytes;
        try {
            // Bad Base64 becomes an IOException, which loadPools logs as a warning for that item.
            bytes = Base64.getDecoder().decode(data);
        } catch (IllegalArgumentException e) {
            throw new IOException("Invalid base64 string", e);
        }

        try {
            // Try native byte deserialization
            return ItemStack.deserializeBytes(bytes);
        } catch (Throwable t) {
            // Fallback to Bukkit object streams
            ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes);
            BukkitObjectInputStream dataInput = new BukkitObjectInputStream(inputStream);
            ItemStack item = (ItemStack) dataInput.readObject();
            dataInput.close();
            return item;
        }
    }
}
