/*
 * Wraps the plugin's config.yml. loadConfig restores the file from the bundled copy if it is
 * missing, rereads it, registers a default for every known key, resets out-of-range plane values
 * and writes the result back. Drop time, mode, debug flag and smoke colour are cached in fields at
 * load time, so disk edits reach them only after another loadConfig. The other getters read the
 * live configuration on every call. Each setter writes its key and saves the file at once, and the
 * setters of cached values also update the field.
 */
package VelviNor.Logix.supplyCrates.utils;

import VelviNor.Logix.supplyCrates.SupplyCrates;

import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.configuration.file.FileConfiguration;

public class ConfigManager {

    private final SupplyCrates plugin;
    /**
     * Cached from global-drop-time at load and kept in step by setGlobalDropTime.
     */
    private int globalDropTime;
    private String mode;
    /**
     * Cached at load and never changed afterwards because it has no setter; a new debug value
     * takes effect only after loadConfig runs again.
     */
    private boolean debug;
    /**
     * Parsed form of smoke-color; set to gray whenever the text cannot be read as hex.
     */
    private Color particleColor;

    /**
     * Loads at once, so the cached fields already hold values when the constructor returns.
     */
    public ConfigManager(SupplyCrates plugin) {
        this.plugin = plugin;
        loadConfig();
    }

    /**
     * The order matters: restore the file, reread it, register defaults, migrate, save, then
     * cache. Caching last means the fields see migrated and defaulted values.
     */
    public void loadConfig() {
        // Writes the bundled config.yml only when no file exists on disk; an existing file is left
        // untouched.
        plugin.saveDefaultConfig();

        // Rereads from disk so that hand edits made since the last load are picked up when this
        // method is called again.
        plugin.reloadConfig();

        FileConfiguration config = plugin.getConfig();

        // Add defaults
        config.addDefault("global-drop-time", 60);
        config.addDefault("mode", "chest");
        config.addDefault("debug", false);
        config.addDefault("open-time", 30);
        // Six-digit RGB hex, with or without a leading '#', parsed into particleColor at the end
        // of this method.
        config.addDefault("smoke-color", "#FF70E0");
        config.addDefault("beacon-enabled", true);
        config.addDefault("holograms-enabled", true);
        config.addDefault("proximity-sound-enabled", true);

        config.addDefault("global-progress", false);
        config.addDefault("crate-drop-duration", 8.0);
        config.addDefault("parachute-enabled", true);

        // Flare Gun & Crate Defaults
        config.addDefault("right-click-to-open", true);
        config.addDefault("flare-gun.material", "CARROT_ON_A_STICK");
        config.addDefault("flare-gun.custom-model-data", 0);
        config.addDefault("flare-gun.particles.trail", "FLAME");
        config.addDefault("flare-gun.particles.marker", "CAMPFIRE_COSY_SMOKE");
        config.addDefault("announce-coords", false);

        // Despawn & Water Prevention
        config.addDefault("despawn-time", 0);
        config.addDefault("prevent-water-spawn", true);

        // Fall Distance & Highest Block
        config.addDefault("falling-height-offset", 50.0);
        config.addDefault("use-highest-block", true);

        // Model Animation Config
        config.addDefault("crate-model-file", "Loot Barrel.bdengine");
        config.addDefault("crate-open-animation", "open");

        // Animation speed setting
        config.addDefault("crate-open-animation-speed", 5.0);

        // Manual offset tuning for the crate model
        config.addDefault("crate-model-offset.x", 0.0);
        config.addDefault("crate-model-offset.y", 0.0);
        config.addDefault("crate-model-offset.z", 0.0);

        // Plane & Parachute Configuration
        config.addDefault("plane-drop.enabled", false);
        config.addDefault("plane-drop.model-file", "Plane.bdengine");
        config.addDefault("plane-drop.scale", 1.0);
        config.addDefault("plane-drop.fly-speed", 0.5);
        config.addDefault("plane-drop.height-above-crate", 30.0);
        config.addDefault("plane-drop.animation-speed", 2.0);
        config.addDefault("plane-drop.fly-distance", 350.0);

        // Discord Configuration
        config.addDefault("discord.mode", "DISCORDSRV");
        config.addDefault("discord.discordsrv.channel", "global");
        config.addDefault("discord.webhook.url", "");
        config.addDefault("discord.webhook.username", "SupplyCrates");
        config.addDefault("discord.webhook.avatar-url", "");

        // Auto Drop Announcements
        config.addDefault("discord.auto-drop-announcements.enabled", true);
        config.addDefault("discord.auto-drop-announcements.use-embed", true);
        config.addDefault("discord.auto-drop-announcements.embed.title", "📦 Supply Crate Drop Incoming!");
        config.addDefault("discord.auto-drop-announcements.embed.description",
                "An automated supply crate **%id%** is dropping into **%world%**!");
        config.addDefault("discord.auto-drop-announcements.embed.color", "#D488FF");
        config.addDefault("discord.auto-drop-announcements.embed.footer", "SupplyCrates Auto Drop System");
        config.addDefault("discord.auto-drop-announcements.embed.show-location", true);
        config.addDefault("discord.auto-drop-announcements.embed.show-loot-table", true);
        config.addDefault("discord.auto-drop-announcements.embed.show-drop-time", true);
        config.addDefault("discord.auto-drop-announcements.message",
                ":package: **Supply Crate Incoming!**\n**ID:** %id%\n**Location:** %world% (%x%, %y%, %z%)\n**Loot Table:** %loot_table%\n**Drop Time:** %drop_time%s");

        // With copyDefaults on, keys missing from the file are filled from the defaults above when
        // saveConfig runs. A user's file gains new keys and keeps the values already edited.
        config.options().copyDefaults(true);

        // Migration for old configs: reset out-of-range plane values
        if (config.getDouble("plane-drop.fly-speed") > 1.0) {
            config.set("plane-drop.fly-speed", 0.5);
        }

        // Example: a stored fly-distance of 150 becomes 350, while exactly 200 is kept.
        if (config.getDouble("plane-drop.fly-distance") < 200.0) {
            config.set("plane-drop.fly-distance", 350.0);
        }

        // Saving here writes both the corrected plane values and any newly filled defaults back to
        // disk.
        plugin.saveConfig();

        // These reads pass no fallback argument, so they rely on the defaults registered above
        // when a key is absent.
        this.globalDropTime = config.getInt("global-drop-time");
        this.mode = config.getString("mode");
        this.debug = config.getBoolean("debug");

        // The '#888888' argument applies only when getString finds nothing for the key.
        String hex = config.getString("smoke-color", "#888888");
        try {
            // Both '#FF70E0' and 'FF70E0' reach parseInt as 'FF70E0', which gives 0xFF70E0 =
            // 16740576.
            if (hex.startsWith("#")) hex = hex.substring(1);
            // Text that is not hex, such as 'red', makes parseInt throw NumberFormatException,
            // which the catch below handles.
            int rgb = Integer.parseInt(hex, 16);
            this.particleColor = Color.fromRGB(rgb);
        } catch (Exception e) {
            plugin.getLogger().warning("Invalid smoke-color in config! Using gray.");
            this.particleColor = Color.GRAY;
        }
    }

    /**
     * Reads the live configuration on each call; the literal 50.0 is returned when the key yields
     * no number.
     */
    public double getFallingHeightOffset() {
        return plugin.getConfig().getDouble("falling-height-offset", 50.0);
    }

    /**
     * Like the other setters in this class, this writes one key and saves the whole file
     * immediately, so each call costs one disk write.
     */
    public void setFallingHeightOffset(double offset) {
        plugin.getConfig().set("falling-height-offset", offset);
        plugin.saveConfig();
    }

    public boolean useHighestBlock() {
        return plugin.getConfig().getBoolean("use-highest-block", true);
    }

    public void setUseHighestBlock(boolean enabled) {
        plugin.getConfig().set("use-highest-block", enabled);
        plugin.saveConfig();
    }

    public String getCrateModelFile() {
        return plugin.getConfig().getString("crate-model-file", "Loot Barrel.bdengine");
    }

    public void setCrateModelFile(String file) {
        plugin.getConfig().set("crate-model-file", file);
        plugin.saveConfig();
    }

    public String getCrateOpenAnimation() {
        return plugin.getConfig().getString("crate-open-animation", "open");
    }

    public void setCrateOpenAnimation(String anim) {
        plugin.getConfig().set("crate-open-animation", anim);
        plugin.saveConfig();
    }

    public double getCrateOffsetX() {
        return plugin.getConfig().getDouble("crate-model-offset.x", 0.0);
    }

    public double getCrateOffsetY() {
        return plugin.getConfig().getDouble("crate-model-offset.y", 0.0);
    }

    public double getCrateOffsetZ() {
        return plugin.getConfig().getDouble("crate-model-offset.z", 0.0);
    }

    /**
     * All three axes are set before a single save, so the file is written once with the complete
     * offset.
     */
    public void setCrateOffset(double x, double y, double z) {
        plugin.getConfig().set("crate-model-offset.x", x);
        plugin.getConfig().set("crate-model-offset.y", y);
        plugin.getConfig().set("crate-model-offset.z", z);
        plugin.saveConfig();
    }

    // --- PLANE DROP GETTERS/SETTERS ---
    public boolean isPlaneDropEnabled() {
        return plugin.getConfig().getBoolean("plane-drop.enabled", false);
    }

    public void setPlaneDropEnabled(boolean enabled) {
        plugin.getConfig().set("plane-drop.enabled", enabled);
        plugin.saveConfig();
    }

    public String getPlaneModelFile() {
        return plugin.getConfig().getString("plane-drop.model-file", "Plane.bdengine");
    }

    public void setPlaneModelFile(String file) {
        plugin.getConfig().set("plane-drop.model-file", file);
        plugin.saveConfig();
    }

    public double getPlaneScale() {
        return plugin.getConfig().getDouble("plane-drop.scale", 1.0);
    }

    public void setPlaneScale(double scale) {
        plugin.getConfig().set("plane-drop.scale", scale);
        plugin.saveConfig();
    }

    public double getPlaneFlySpeed() {
        return plugin.getConfig().getDouble("plane-drop.fly-speed", 0.5);
    }

    /**
     * No range check is made here. A speed above 1.0 is kept and used until the next loadConfig,
     * whose migration resets it to 0.5.
     */
    public void setPlaneFlySpeed(double speed) {
        plugin.getConfig().set("plane-drop.fly-speed", speed);
        plugin.saveConfig();
    }

    public double getPlaneHeightAboveCrate() {
        return plugin.getConfig().getDouble("plane-drop.height-above-crate", 30.0);
    }

    public void setPlaneHeightAboveCrate(double height) {
        plugin.getConfig().set("plane-drop.height-above-crate", height);
        plugin.saveConfig();
    }

    public double getPlaneAnimationSpeed() {
        return plugin.getConfig().getDouble("plane-drop.animation-speed", 2.0);
    }

    public void setPlaneAnimationSpeed(double speed) {
        plugin.getConfig().set("plane-drop.animation-speed", speed);
        plugin.saveConfig();
    }

    public double getPlaneFlyDistance() {
        return plugin.getConfig().getDouble("plane-drop.fly-distance", 350.0);
    }

    /**
     * No lower bound is applied here. A distance below 200 stays in effect until the next
     * loadConfig replaces it with 350.
     */
    public void setPlaneFlyDistance(double distance) {
        plugin.getConfig().set("plane-drop.fly-distance", distance);
        plugin.saveConfig();
    }

    /**
     * Returns the colour cached by the last loadConfig or setSmokeColor; it does not reread the
     * file.
     */
    public Color getParticleColor() {
        return particleColor;
    }

    public int getGlobalDropTime() {
        return globalDropTime;
    }

    public String getMode() {
        return mode;
    }

    /**
     * Updates the cache and the file together, so getMode matches config.yml without a reload.
     */
    public void setMode(String mode) {
        this.mode = mode;
        plugin.getConfig().set("mode", mode);
        plugin.saveConfig();
    }

    public boolean isDebug() {
        return debug;
    }

    /**
     * Unlike getGlobalDropTime, this reads the live value on each call, so setOpenTime takes
     * effect without a cached field.
     */
    public int getOpenTime() {
        return plugin.getConfig().getInt("open-time", 30);
    }

    /**
     * Keeps the cached drop time and the file in step, mirroring setMode.
     */
    public void setGlobalDropTime(int time) {
        this.globalDropTime = time;
        plugin.getConfig().set("global-drop-time", time);
        plugin.saveConfig();
    }

    public void setOpenTime(int time) {
        plugin.getConfig().set("open-time", time);
        plugin.saveConfig();
    }

    public boolean isBeaconEnabled() {
        return plugin.getConfig().getBoolean("beacon-enabled", true);
    }

    public void setBeaconEnabled(boolean enabled) {
        plugin.getConfig().set("beacon-enabled", enabled);
        plugin.saveConfig();
    }

    public boolean isProximitySoundEnabled() {
        return plugin.getConfig().getBoolean("proximity-sound-enabled", true);
    }

    public void setProximitySoundEnabled(boolean enabled) {
        plugin.getConfig().set("proximity-sound-enabled", enabled);
        plugin.saveConfig();
    }

    public boolean isGlobalProgressEnabled() {
        return plugin.getConfig().getBoolean("global-progress", false);
    }

    public void setGlobalProgressEnabled(boolean enabled) {
        plugin.getConfig().set("global-progress", enabled);
        plugin.saveConfig();
    }

    public double getCrateDropDuration() {
        return plugin.getConfig().getDouble("crate-drop-duration", 8.0);
    }

    public void setCrateDropDuration(double duration) {
        plugin.getConfig().set("crate-drop-duration", duration);
        plugin.saveConfig();
    }

    /**
     * Stores the text exactly as given, even when it is not valid hex. Parsing then follows the
     * same rule as loadConfig, but a bad value falls back to gray without logging a warning.
     */
    public void setSmokeColor(String hex) {
        plugin.getConfig().set("smoke-color", hex);
        plugin.saveConfig();
        try {
            String h = hex.startsWith("#") ? hex.substring(1) : hex;
            int rgb = Integer.parseInt(h, 16);
            this.particleColor = Color.fromRGB(rgb);
        } catch (Exception e) {
            this.particleColor = Color.GRAY;
        }
    }

    public boolean isHologramsEnabled() {
        return plugin.getConfig().getBoolean("holograms-enabled", true);
    }

    public void setHologramsEnabled(boolean enabled) {
        plugin.getConfig().set("holograms-enabled", enabled);
        plugin.saveConfig();
    }

    public boolean isParachuteEnabled() {
        return plugin.getConfig().getBoolean("parachute-enabled", true);
    }

    public void setParachuteEnabled(boolean enabled) {
        plugin.getConfig().set("parachute-enabled", enabled);
        plugin.saveConfig();
    }

    // --- Flare Gun Getters ---

    public Material getFlareGunMaterial() {
        String matStr = plugin.getConfig().getString("flare-gun.material", "CARROT_ON_A_STICK");
        // matchMaterial returns null for an unknown name; the next line turns that null into
        // carrot on a stick.
        Material mat = Material.matchMaterial(matStr);
        return mat != null ? mat : Material.CARROT_ON_A_STICK;
    }

    public int getFlareGunCustomModelData() {
        return plugin.getConfig().getInt("flare-gun.custom-model-data", 0);
    }

    public Particle getFlareTrailParticle() {
        String pStr = plugin.getConfig().getString("flare-gun.particles.trail", "FLAME");
        try {
            // Upper-casing lets 'flame' match FLAME. An unknown name makes valueOf throw
            // IllegalArgumentException, and the catch returns the default particle.
            return Particle.valueOf(pStr.toUpperCase());
        } catch (Exception e) {
            return Particle.FLAME;
        }
    }

    public Particle getFlareMarkerParticle() {
        String pStr = plugin.getConfig().getString("flare-gun.particles.marker", "CAMPFIRE_COSY_SMOKE");
        try {
            // Same rule as the trail particle: the name is upper-cased, and an unknown name falls
            // back to campfire smoke.
            return Particle.valueOf(pStr.toUpperCase());
        } catch (Exception e) {
            return Particle.CAMPFIRE_COSY_SMOKE;
        }
    }

    public boolean isRightClickToOpenEnabled() {
        return plugin.getConfig().getBoolean("right-click-to-open", true);
    }

    public void setRightClickToOpenEnabled(boolean enabled) {
        plugin.getConfig().set("right-click-to-open", enabled);
        plugin.saveConfig();
    }

    public boolean isAnnounceCoordsEnabled() {
        return plugin.getConfig().getBoolean("announce-coords", false);
    }

    public void setAnnounceCoordsEnabled(boolean enabled) {
        plugin.getConfig().set("announce-coords", enabled);
        plugin.saveConfig();
    }

    public double getCrateOpenAnimationSpeed() {
        return plugin.getConfig().getDouble("crate-open-animation-speed", 5.0);
    }

    public void setCrateOpenAnimationSpeed(double speed) {
        plugin.getConfig().set("crate-open-animation-speed", speed);
        plugin.saveConfig();
    }

    public int getDespawnTime() {
        return plugin.getConfig().getInt("despawn-time", 0);
    }

    public void setDespawnTime(int time) {
        plugin.getConfig().set("despawn-time", time);
        plugin.saveConfig();
    }

    public boolean isPreventWaterSpawn() {
        return plugin.getConfig().getBoolean("prevent-water-spawn", true);
    }

    public void setPreventWaterSpawn(boolean enabled) {
        plugin.getConfig().set("prevent-water-spawn", enabled);
        plugin.saveConfig();
    }
}
