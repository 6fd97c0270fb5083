// Stand-in server: a flat world (grass at y=63, dirt, stone, bedrock at -64), its blocks, chunks and entities. The server
// has two: "world", and "world_old", whose game time runs a day (24000 ticks) ahead.
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Consumer;
import net.kyori.adventure.text.Component;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.entity.Snowball;
import org.bukkit.entity.TextDisplay;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

final class StandInWorld implements World {
    final StandInServer server;
    private final String name;
    /** Game ticks the world had run before the server started. */
    private final long age;
    final Random random = new Random();
    private final Map<Long, Material> blocks = new HashMap<>();
    private final Map<Long, Box> containers = new HashMap<>();
    private final Map<Long, ChunkImpl> chunks = new HashMap<>();
    final List<StandInEntity> entities = new ArrayList<>();
    int nextEntityId = 1;

    /** A chest's or barrel's kept inventory and lock. */
    static final class Box {
        final StandInInventory inventory;
        String lock;

        Box(Material type) {
            inventory = new StandInInventory(27, Component.text(type == Material.BARREL ? "Barrel" : "Chest"));
        }
    }

    StandInWorld(StandInServer server, String name, long age) {
        this.server = server;
        this.name = name;
        this.age = age;
    }

    private static long key(int x, int y, int z) {
        return ((long) x & 0x3FFFFFF) << 38 | ((long) z & 0x3FFFFFF) << 12 | (y & 0xFFF);
    }

    Material type(int x, int y, int z) {
        Material m = blocks.get(key(x, y, z));
        if (m != null)
            return m;
        return y > 63 || y < -64 ? Material.AIR : y == 63 ? Material.GRASS_BLOCK : y >= 60 ? Material.DIRT
                : y == -64 ? Material.BEDROCK : Material.STONE;
    }

    void set(int x, int y, int z, Material m) {
        long k = key(x, y, z);
        blocks.put(k, m);
        containers.remove(k);
        if (m == Material.CHEST || m == Material.TRAPPED_CHEST || m == Material.BARREL)
            containers.put(k, new Box(m));
    }

    Box box(Block b) {
        return containers.get(key(b.getX(), b.getY(), b.getZ()));
    }

    /** Moves a block (with a container's contents) one step, leaving air. */
    void move(Block from, int dx, int dy, int dz) {
        Box box = box(from);
        set(from.getX() + dx, from.getY() + dy, from.getZ() + dz, from.getType());
        if (box != null)
            containers.put(key(from.getX() + dx, from.getY() + dy, from.getZ() + dz), box);
        from.setType(Material.AIR);
    }

    boolean solid(double x, double y, double z) {
        return type((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)).isSolid();
    }

    void tick() {
        for (StandInEntity e : new ArrayList<>(entities))
            if (e.valid)
                e.tick();
    }

    StandInEntity entity(int id) {
        return entities.stream().filter(e -> e.getEntityId() == id).findFirst()
                .orElseThrow(() -> new Console.Bad("no entity #" + id));
    }

    static BlockData data(String s) {
        // Only the material name before any bracket is checked here, and the bracketed properties
        // are kept as unparsed text; Bukkit parses them and rejects properties that are not valid.
        String name = s.replaceFirst("\\[.*", "");
        Material m = Material.matchMaterial(name);
        if (m == null || !m.isBlock())
            throw new IllegalArgumentException("Could not parse data: " + s);
        String text = s.contains(":") ? s : "minecraft:" + s;
        return () -> text;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "CraftWorld{name=" + name + "}";
    }

    @Override
    public long getGameTime() {
        return age + server.ticks;
    }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        return new BlockImpl(x, y, z);
    }

    @Override
    public Block getBlockAt(Location l) {
        return getBlockAt(l.getBlockX(), l.getBlockY(), l.getBlockZ());
    }

    @Override
    public Block getHighestBlockAt(int x, int z) {
        return getBlockAt(x, getHighestBlockYAt(x, z), z);
    }

    @Override
    public int getHighestBlockYAt(int x, int z) {
        // This scans down from a fixed height of 319 and counts any non-air block, so a column
        // with nothing above bedrock gives -64. Paper reads the world's motion-blocking heightmap,
        // which skips blocks such as flowers.
        int y = 319;
        while (y > -64 && type(x, y, z).isAir())
            y--;
        return y;
    }

    @Override
    public Chunk getChunkAt(int x, int z) {
        return chunks.computeIfAbsent(key(x, 0, z), k -> new ChunkImpl(x, z));
    }

    @Override
    public Chunk getChunkAt(Location l) {
        return getChunkAt(l.getBlockX() >> 4, l.getBlockZ() >> 4);
    }

    @Override
    public List<Player> getPlayers() {
        return entities.stream().filter(e -> e instanceof Player).map(e -> (Player) e).toList();
    }

    @Override
    public List<Entity> getEntities() {
        return new ArrayList<>(entities);
    }

    @Override
    public Collection<Entity> getNearbyEntities(Location l, double x, double y, double z) {
        // Each entity counts when its position lies in the box; Bukkit instead tests the entity's
        // bounding box against it.
        return entities.stream().filter(e -> Math.abs(e.x - l.getX()) <= x && Math.abs(e.y - l.getY()) <= y
                && Math.abs(e.z - l.getZ()) <= z).map(e -> (Entity) e).toList();
    }

    @Override
    public <T extends Entity> T spawn(Location location, Class<T> clazz) {
        return spawn(location, clazz, null);
    }

    @Override
    public <T extends Entity> T spawn(Location l, Class<T> clazz, Consumer<? super T> function) {
        // Only block, item and text displays, interactions, snowballs and fireworks can be spawned
        // in this stub; any other class throws, even one Bukkit could spawn.
        StandInEntity e = clazz == BlockDisplay.class ? new StandInEntity.BlockDisplayImpl(this, l)
                : clazz == ItemDisplay.class ? new StandInEntity.ItemDisplayImpl(this, l)
                : clazz == TextDisplay.class ? new StandInEntity.TextDisplayImpl(this, l)
                : clazz == Interaction.class ? new StandInEntity.InteractionImpl(this, l)
                : clazz == Snowball.class ? new StandInEntity.SnowballImpl(this, l)
                : clazz == Firework.class ? new StandInEntity.FireworkImpl(this, l) : null;
        if (e == null)
            throw new IllegalArgumentException("Cannot spawn an entity for " + clazz.getName());
        T t = clazz.cast(e);
        if (function != null)
            function.accept(t);
        entities.add(e);
        return t;
    }

    @Override
    public Item dropItem(Location l, ItemStack item) {
        StandInEntity.ItemImpl e = new StandInEntity.ItemImpl(this, l, item.clone());
        entities.add(e);
        return e;
    }

    @Override
    public Item dropItemNaturally(Location l, ItemStack item) {
        Item e = dropItem(l.clone().add(random.nextDouble() * 0.5 - 0.25, 0, random.nextDouble() * 0.5 - 0.25), item);
        e.setVelocity(new org.bukkit.util.Vector(0, 0.2, 0));
        return e;
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        // nobody hears it
    }

    @Override
    public void spawnParticle(Particle particle, Location location, int count) {
        // nobody sees it
    }

    @Override
    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
            double offsetZ, double extra) {
        // nobody sees it
    }

    @Override
    public <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
            double offsetZ, double extra, T data) {
        // nobody sees it
    }

    final class BlockImpl implements Block {
        private final int x, y, z;

        BlockImpl(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        public World getWorld() { return StandInWorld.this; }

        public int getX() { return x; }

        public int getY() { return y; }

        public int getZ() { return z; }

        public Location getLocation() { return new Location(StandInWorld.this, x, y, z); }

        public Material getType() { return type(x, y, z); }

        public void setType(Material type) { set(x, y, z, type); }

        public BlockData getBlockData() { return data(getType().getKey().toString()); }

        public boolean isLiquid() { return getType() == Material.WATER || getType() == Material.LAVA; }

        public BlockState getState() {
            Box box = box(this);
            if (box == null)
                return () -> true;
            return new Container() {
                private String lock = box.lock;

                public Inventory getInventory() { return box.inventory; }

                public void setLock(String key) { lock = key; }

                public boolean update() {
                    if (box(BlockImpl.this) != box)
                        return false;
                    box.lock = lock;
                    return true;
                }
            };
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof BlockImpl b && b.x == x && b.y == y && b.z == z;
        }

        @Override
        public int hashCode() {
            return Long.hashCode(key(x, y, z));
        }

        @Override
        public String toString() {
            return "Block{" + x + "," + y + "," + z + "," + getType() + "}";
        }
    }

    final class ChunkImpl implements Chunk {
        private final int x, z;
        private boolean forced;

        ChunkImpl(int x, int z) {
            this.x = x;
            this.z = z;
        }

        public int getX() { return x; }

        public int getZ() { return z; }

        public World getWorld() { return StandInWorld.this; }

        public boolean isForceLoaded() { return forced; }

        public void setForceLoaded(boolean forced) { this.forced = forced; }

        public Entity[] getEntities() {
            return entities.stream().filter(e -> (int) Math.floor(e.x) >> 4 == x && (int) Math.floor(e.z) >> 4 == z)
                    .toArray(Entity[]::new);
        }
    }
}
