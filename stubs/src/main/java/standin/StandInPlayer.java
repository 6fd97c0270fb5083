// Stand-in server: a player typed in at the console; messages and action bars go to the output.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Snowball;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;
import standin.item.ItemText;

final class StandInPlayer extends StandInEntity implements Player {
    private final String name;
    final boolean op;
    boolean sneaking, online = true;
    private final StandInInventory.Players inventory;
    StandInInventory.View view;
    private String actionBar;
    /** Each effect with the tick it ends. */
    private final Map<PotionEffectType, Long> effects = new HashMap<>();

    StandInPlayer(StandInWorld world, String name, boolean op) {
        super(world, new Location(world, 0.5, 64, 0.5),
                UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
        this.name = name;
        this.op = op;
        this.inventory = new StandInInventory.Players(this);
    }

    String type() { return "PLAYER"; }

    String shows() {
        return name + (op ? " op" : "") + (sneaking ? " sneaking" : "") + (effects.isEmpty() ? "" : " effects=" + effects.keySet());
    }

    void tick() {
        effects.values().removeIf(end -> end <= world.server.ticks);
    }

    public String getName() { return name; }

    public boolean isOnline() { return online; }

    public boolean isSneaking() { return sneaking; }

    public boolean hasPermission(String perm) { return world.server.hasPermission(perm, op); }

    public void sendMessage(String message) {
        for (String line : message.split("\n", -1))
            world.server.print("[-> " + name + "] " + line);
    }

    @Override
    public void sendMessage(Component message) {
        sendMessage(ItemText.plain(message));
    }

    @Override
    public void sendActionBar(Component message) {
        String text = ItemText.plain(message);
        // A server sends every action bar; here one repeating the last text is not printed.
        if (!text.equals(actionBar))
            world.server.print("[action bar -> " + name + "] " + text);
        actionBar = text;
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        // nobody hears it
    }

    public PlayerInventory getInventory() { return inventory; }

    /** Closes the open view first (InventoryCloseEvent), as opening another does on a server. */
    public InventoryView openInventory(Inventory inv) {
        closeInventory();
        return view = new StandInInventory.View(this, inv);
    }

    public void closeInventory() {
        InventoryView v = view;
        if (v == null)
            return;
        view = null;
        world.server.getPluginManager().callEvent(new InventoryCloseEvent(v));
    }

    /** The first non-air, non-liquid block along the look ray from the eyes. */
    public Block getTargetBlockExact(int maxDistance) {
        Vector d = getLocation().getDirection();
        for (double t = 0; t <= maxDistance; t += 0.05) {
            // The eyes stay 1.62 above the feet even while sneaking, and the ray is sampled every
            // 0.05 blocks rather than traced exactly.
            Block b = world.getBlockAt((int) Math.floor(x + d.getX() * t), (int) Math.floor(y + 1.62 + d.getY() * t),
                    (int) Math.floor(z + d.getZ() * t));
            if (!b.getType().isAir() && !b.isLiquid())
                return b;
        }
        return null;
    }

    /** Thrown from the eyes along the look direction at 1.5 blocks a tick. */
    @SuppressWarnings("unchecked")
    public <T extends Projectile> T launchProjectile(Class<? extends T> projectile) {
        if (!projectile.isAssignableFrom(Snowball.class))
            throw new IllegalArgumentException("The stand-in launches snowballs only, not " + projectile.getName());
        Location eye = getLocation().add(0, 1.62, 0);
        T p = (T) world.spawn(eye, Snowball.class);
        // No random spread is added, unlike a thrown snowball on a server.
        p.setVelocity(eye.getDirection().multiply(1.5));
        return p;
    }

    public boolean addPotionEffect(PotionEffect effect) {
        // Replaces any effect of this type outright; a duration of -1, infinite on Paper, expires
        // at the first tick here.
        effects.put(effect.getType(), world.server.ticks + effect.getDuration());
        return true;
    }

    public void removePotionEffect(PotionEffectType type) {
        effects.remove(type);
    }

    /** A player's base values: health 20, speed 0.1, attack damage 1, attack speed 4, the rest (luck too) 0. */
    public AttributeInstance getAttribute(Attribute attribute) {
        double v = switch (attribute) {
            case GENERIC_MAX_HEALTH -> 20;
            case GENERIC_MOVEMENT_SPEED -> 0.1;
            case GENERIC_ATTACK_DAMAGE -> 1;
            case GENERIC_ATTACK_SPEED -> 4;
            default -> 0;
        };
        return () -> v;
    }

    @Override
    public void remove() {
        online = false;
        super.remove();
    }
}
