// Stand-in server: entities (displays, interaction, dropped item, snowball, firework) with ids, data and simple physics.
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Snowball;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Transformation;
import org.bukkit.util.Vector;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import standin.item.ItemText;
import standin.item.StandInDataContainer;

abstract class StandInEntity implements Entity {
    StandInWorld world;
    private final int id;
    private final UUID uuid;
    double x, y, z, vx, vy, vz;
    float yaw, pitch;
    boolean valid = true, onGround, invulnerable, glowing;
    final StandInDataContainer data = new StandInDataContainer();
    private final Map<String, List<MetadataValue>> metadata = new HashMap<>();

    StandInEntity(StandInWorld world, Location l, UUID uuid) {
        this.world = world;
        // Ids come from a counter on the entity's world, so two worlds can hand out the same id,
        // whereas Paper numbers entities from one counter for the whole server.
        this.id = world.nextEntityId++;
        this.uuid = uuid;
        teleport(l);
    }

    StandInEntity(StandInWorld world, Location l) {
        this(world, l, UUID.randomUUID());
    }

    /** The entity type name the console prints. */
    abstract String type();

    /** What the entity shows (block, item, text), for the console. */
    String shows() {
        return "";
    }

    void tick() {
    }

    public int getEntityId() { return id; }

    public UUID getUniqueId() { return uuid; }

    public Location getLocation() { return new Location(world, x, y, z, yaw, pitch); }

    public World getWorld() { return world; }

    /**
     * Always returns true and moves even a removed entity, whereas Paper's teleport returns false
     * for a removed entity or one carrying passengers.
     */
    public boolean teleport(Location l) {
        if (l.getWorld() instanceof StandInWorld to && to != world) {
            world.entities.remove(this);
            (world = to).entities.add(this);
        }
        x = l.getX();
        y = l.getY();
        z = l.getZ();
        setRotation(l.getYaw(), l.getPitch());
        return true;
    }

    public void setRotation(float yaw, float pitch) {
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public void setVelocity(Vector v) {
        vx = v.getX();
        vy = v.getY();
        vz = v.getZ();
    }

    public boolean isOnGround() { return onGround; }

    public void setInvulnerable(boolean flag) { invulnerable = flag; }

    public void setGlowing(boolean flag) { glowing = flag; }

    public void remove() {
        valid = false;
        world.entities.remove(this);
    }

    public boolean isValid() { return valid; }

    public boolean isDead() { return !valid; }

    public PersistentDataContainer getPersistentDataContainer() { return data; }

    public void setMetadata(String key, MetadataValue value) {
        List<MetadataValue> l = metadata.computeIfAbsent(key, k -> new ArrayList<>());
        l.removeIf(v -> v.getOwningPlugin() == value.getOwningPlugin());
        l.add(value);
    }

    public List<MetadataValue> getMetadata(String key) {
        return List.copyOf(metadata.getOrDefault(key, List.of()));
    }

    public boolean hasMetadata(String key) {
        return !metadata.getOrDefault(key, List.of()).isEmpty();
    }

    public void removeMetadata(String key, Plugin owningPlugin) {
        List<MetadataValue> l = metadata.get(key);
        if (l != null)
            l.removeIf(v -> v.getOwningPlugin() == owningPlugin);
    }

    /** Moves by the velocity; a step into a solid block returns that block's corner (and stops there). */
    int[] move() {
        double len = Math.sqrt(vx * vx + vy * vy + vz * vz);
        int steps = Math.max(1, (int) Math.ceil(len / 0.1));
        for (int i = 1; i <= steps; i++) {
            double px = x + vx / steps, py = y + vy / steps, pz = z + vz / steps;
            if (world.solid(px, py, pz))
                return new int[] {(int) Math.floor(px), (int) Math.floor(py), (int) Math.floor(pz)};
            x = px;
            y = py;
            z = pz;
        }
        return null;
    }

    abstract static class DisplayImpl extends StandInEntity implements Display {
        private Transformation transformation = new Transformation(new Vector3f(), new Quaternionf(), new Vector3f(1, 1, 1),
                new Quaternionf());
        int interpolationDuration, interpolationDelay, teleportDuration;
        float viewRange = 1;
        Billboard billboard = Billboard.FIXED;
        Brightness brightness;

        DisplayImpl(StandInWorld world, Location l) {
            super(world, l);
        }

        /** A copy, as Paper builds a new one from the entity each time. */
        public Transformation getTransformation() {
            Transformation t = transformation;
            return new Transformation(new Vector3f(t.getTranslation()), new Quaternionf(t.getLeftRotation()),
                    new Vector3f(t.getScale()), new Quaternionf(t.getRightRotation()));
        }

        public void setTransformation(Transformation t) {
            transformation = t;
            transformation = getTransformation();
        }

        public void setInterpolationDuration(int duration) { interpolationDuration = duration; }

        public void setInterpolationDelay(int ticks) { interpolationDelay = ticks; }

        public void setTeleportDuration(int duration) { teleportDuration = duration; }

        public void setViewRange(float range) { viewRange = range; }

        public void setBillboard(Billboard billboard) { this.billboard = billboard; }

        public void setBrightness(Brightness brightness) { this.brightness = brightness; }
    }

    static final class BlockDisplayImpl extends DisplayImpl implements BlockDisplay {
        private BlockData block = StandInWorld.data("air");

        BlockDisplayImpl(StandInWorld world, Location l) {
            super(world, l);
        }

        String type() { return "BLOCK_DISPLAY"; }

        String shows() { return block.getAsString(); }

        public BlockData getBlock() { return block; }

        public void setBlock(BlockData block) { this.block = block; }
    }

    static final class ItemDisplayImpl extends DisplayImpl implements ItemDisplay {
        private ItemStack item;
        ItemDisplayTransform transform = ItemDisplayTransform.NONE;

        ItemDisplayImpl(StandInWorld world, Location l) {
            super(world, l);
        }

        String type() { return "ITEM_DISPLAY"; }

        String shows() { return item == null ? "" : ItemText.describe(item); }

        public void setItemStack(ItemStack item) { this.item = item == null ? null : item.clone(); }

        public void setItemDisplayTransform(ItemDisplayTransform display) { transform = display; }
    }

    static final class TextDisplayImpl extends DisplayImpl implements TextDisplay {
        private Component text = Component.empty();
        Color background;

        TextDisplayImpl(StandInWorld world, Location l) {
            super(world, l);
        }

        String type() { return "TEXT_DISPLAY"; }

        String shows() { return '"' + ItemText.plain(text).replace("\n", "\\n") + '"'; }

        public Component text() { return text; }

        public void text(Component text) { this.text = text == null ? Component.empty() : text; }

        public void setBackgroundColor(Color color) { background = color; }
    }

    static final class InteractionImpl extends StandInEntity implements Interaction {
        float width = 1, height = 1;
        boolean responsive;

        InteractionImpl(StandInWorld world, Location l) {
            super(world, l);
        }

        String type() { return "INTERACTION"; }

        String shows() { return width + "x" + height; }

        public void setInteractionWidth(float width) { this.width = width; }

        public void setInteractionHeight(float height) { this.height = height; }

        public void setResponsive(boolean response) { responsive = response; }
    }

    /** A dropped item: falls with gravity and rests on the first solid block below it. */
    static final class ItemImpl extends StandInEntity implements Item {
        private final ItemStack item;
        int pickupDelay = 10;
        boolean canMobPickup = true;

        ItemImpl(StandInWorld world, Location l, ItemStack item) {
            super(world, l);
            this.item = item;
        }

        String type() { return "ITEM"; }

        String shows() { return ItemText.describe(item); }

        public void setPickupDelay(int delay) { pickupDelay = delay; }

        public void setCanMobPickup(boolean canMobPickup) { this.canMobPickup = canMobPickup; }

        /**
         * No age is kept, so unlike Paper's items, which despawn after 6000 ticks by default,
         * these stay until removed or until they fall below y -128.
         */
        void tick() {
            if (pickupDelay > 0 && pickupDelay < 32767)
                pickupDelay--;
            onGround = vy <= 0 && world.solid(x, y - 0.01, z);
            if (onGround) {
                vx *= 0.6;
                vy = 0;
                vz *= 0.6;
            } else {
                vy -= 0.04;
            }
            if (move() != null) {
                if (vy < 0) {
                    y = Math.floor(y - 0.01) + (world.solid(x, y - 0.01, z) ? 1 : 0);
                    onGround = true;
                }
                vx = vy = vz = 0;
            }
            vx *= 0.98;
            vy *= 0.98;
            vz *= 0.98;
            if (y < -128)
                remove();
        }
    }

    /** A thrown snowball: gravity and drag; entering a solid block raises ProjectileHitEvent and ends it. */
    static final class SnowballImpl extends StandInEntity implements Snowball {
        SnowballImpl(StandInWorld world, Location l) {
            super(world, l);
        }

        String type() { return "SNOWBALL"; }

        /**
         * Only solid blocks stop the snowball; entities in its path are passed through, whereas
         * Paper snowballs also hit entities and report them in ProjectileHitEvent.
         */
        void tick() {
            int[] hit = move();
            if (hit != null) {
                world.server.getPluginManager().callEvent(new ProjectileHitEvent(this, world.getBlockAt(hit[0], hit[1], hit[2])));
                remove();
                return;
            }
            vx *= 0.99;
            vy = vy * 0.99 - 0.03;
            vz *= 0.99;
            if (y < -128)
                remove();
        }
    }

    /** A firework rocket: rises and bursts after a flight time set by its power. */
    static final class FireworkImpl extends StandInEntity implements Firework {
        private FireworkMeta meta = (FireworkMeta) new ItemStack(Material.FIREWORK_ROCKET).getItemMeta();
        private int life;

        FireworkImpl(StandInWorld world, Location l) {
            super(world, l);
        }

        String type() { return "FIREWORK_ROCKET"; }

        String shows() { return "power=" + meta.getPower() + " effects=" + meta.getEffects(); }

        public FireworkMeta getFireworkMeta() { return meta; }

        public void setFireworkMeta(FireworkMeta meta) { this.meta = meta; }

        void tick() {
            y += 0.5;
            // Flight time is fixed at 10 x (1 + power) + 6 ticks, where Paper adds a random 0 to
            // 11; power 1 gives removal on the 27th tick. At the end the rocket is only removed,
            // with no FireworkExplodeEvent as Paper fires.
            if (++life > 10 * (1 + meta.getPower()) + 6)
                remove();
        }
    }
}
