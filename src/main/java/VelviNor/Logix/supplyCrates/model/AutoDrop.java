/*
 * Holds one auto drop: a fixed point given by world name and coordinates, with its interval,
 * radius, loot table and drop time. Those values are final, while the enabled flag, the
 * announcement flag and the last-drop time can change after construction. The command's create
 * branch builds one with both flags true, and list and DiscordManager read it through the getters.
 */
package VelviNor.Logix.supplyCrates.model;

import org.bukkit.NamespacedKey;

/**
 * One timed drop point as kept in autodrops.yml. The last drop time starts when the object is
 * built, so the first drop fires one whole interval after creation or loading.
 */
public class AutoDrop {
    /**
     * The id names the drop in autodrops.yml and in the command; create refuses ids containing a
     * dot.
     */
    private final String id;
    private final int intervalSeconds;
    /**
     * The world is kept by name, so an AutoDrop can exist even when that world is not loaded.
     */
    private final String world;
    private final double x;
    private final double y;
    private final double z;
    private final int radius;
    private final NamespacedKey lootTable;
    private final int dropTime;
    /**
     * Only these three fields have setters; all other fields are fixed at construction.
     */
    private boolean enabled;
    private boolean announceDiscord;
    private long lastDropTimeMillis = System.currentTimeMillis();

    public AutoDrop(String id, int intervalSeconds, String world, double x, double y, double z, int radius,
            NamespacedKey lootTable, int dropTime, boolean enabled, boolean announceDiscord) {
        this.id = id;
        this.intervalSeconds = intervalSeconds;
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.radius = radius;
        this.lootTable = lootTable;
        this.dropTime = dropTime;
        this.enabled = enabled;
        this.announceDiscord = announceDiscord;
    }

    public String getId() { return id; }
    public int getIntervalSeconds() { return intervalSeconds; }
    public String getWorld() { return world; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public int getRadius() { return radius; }
    public NamespacedKey getLootTable() { return lootTable; }
    public int getDropTime() { return dropTime; }
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public boolean isAnnounceDiscord() { return announceDiscord; }
    public void setAnnounceDiscord(boolean announceDiscord) { this.announceDiscord = announceDiscord; }
    public long getLastDropTimeMillis() { return lastDropTimeMillis; }
    /**
     * Replaces the creation-time value with the time of an actual drop, in epoch milliseconds.
     */
    public void setLastDropTimeMillis(long lastDropTimeMillis) { this.lastDropTimeMillis = lastDropTimeMillis; }
}
