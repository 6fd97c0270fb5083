/*
 * Persists active crate positions and their loot tables to crates.json in the plugin data folder
 * using Gson. saveCrates flattens each Location into a world name, coordinates and a loot-table
 * string. loadCrates turns those records back into a map from Location to loot-table key, and
 * every save replaces the file's previous contents.
 */
package VelviNor.Logix.supplyCrates.utils;

import VelviNor.Logix.supplyCrates.SupplyCrates;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;

public class CrateStorage {

    private final SupplyCrates plugin;
    private final File file;
    private final Gson gson = new Gson();

    public CrateStorage(SupplyCrates plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "crates.json");
    }

    public Map<Location, NamespacedKey> loadCrates() {
        Map<Location, NamespacedKey> locations = new HashMap<>();
        // No file yet means no crates, so an empty map is returned.
        if (!file.exists()) return locations;

        try (FileReader reader = new FileReader(file)) {
            Type type = new TypeToken<Set<SerializedLocation>>(){}.getType();
            Set<SerializedLocation> serialized = gson.fromJson(reader, type);

            // Gson returns null for an empty file, and that case also yields an empty map.
            if (serialized != null) {
                for (SerializedLocation sl : serialized) {
                    Location loc = sl.toLocation();
                    // Entries whose world is not currently loaded are skipped and do not appear in
                    // the result.
                    if (loc != null) {
                        NamespacedKey key = sl.getLootTable();
                        locations.put(loc, key);
                    }
                }
            }
            plugin.getLogger().info("Loaded " + locations.size() + " active crates.");
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not load crates.json", e);
        }
        return locations;
    }

    public void saveCrates(Set<Location> locations, Map<Location, NamespacedKey> lootTables) {
        Set<SerializedLocation> serialized = new HashSet<>();
        for (Location loc : locations) {
            // The loot table is looked up by block-aligned location. A crate at 10.5, 64, -3.2
            // finds the key stored for block 10, 64, -4; a location with no entry stores a null
            // key.
            NamespacedKey key = lootTables.get(loc.getBlock().getLocation());
            serialized.add(new SerializedLocation(loc, key));
        }

        // FileWriter truncates the file, so the set written here replaces everything saved before.
        try (FileWriter writer = new FileWriter(file)) {
            gson.toJson(serialized, writer);
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not save crates.json", e);
        }
    }

    // Helper class
    private static class SerializedLocation {
        private String world;
        private double x, y, z;
        private String lootTable;

        public SerializedLocation(Location loc, NamespacedKey lootTable) {
            this.world = loc.getWorld().getName();
            this.x = loc.getX();
            this.y = loc.getY();
            this.z = loc.getZ();
            // A crate without a loot table stores null. Gson leaves that field out of the JSON by
            // default, and it reads back as null.
            this.lootTable = (lootTable != null) ? lootTable.toString() : null;
        }

        public Location toLocation() {
            World w = Bukkit.getWorld(world);
            if (w == null) return null;
            return new Location(w, x, y, z);
        }

        public NamespacedKey getLootTable() {
            // NamespacedKey.fromString returns null for malformed text, so such a crate loads with
            // no loot table.
            return (lootTable != null) ? NamespacedKey.fromString(lootTable) : null;
        }
    }
}
