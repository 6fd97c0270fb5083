// Stand-in for Paper's org.bukkit.plugin.java.JavaPlugin API (only the members SupplyCrates, bStats and the stand-ins call).
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import standin.StandInServer;

/**
 * Holds plugin state given by init rather than by a plugin class loader as in Bukkit; resources
 * come from the given loader, and config.yml in the data folder is loaded lazily with the bundled
 * copy as defaults.
 */
public abstract class JavaPlugin implements Plugin {
    private PluginDescriptionFile description;
    private File dataFolder, configFile;
    private ClassLoader loader;
    private Logger logger;
    private FileConfiguration config;
    private boolean enabled;

    public JavaPlugin() {
    }

    /** Called by the stand-in server before onLoad: the loader gives getResource (null for stand-in plugins). */
    public final void init(PluginDescriptionFile description, File dataFolder, ClassLoader loader) {
        this.description = description;
        this.dataFolder = dataFolder;
        this.configFile = new File(dataFolder, "config.yml");
        this.loader = loader;
        this.logger = StandInServer.logger(description.getName());
    }

    public void onLoad() {
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    /** Runs onEnable or onDisable when the state changes, as Bukkit's does. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled)
            return;
        this.enabled = enabled;
        if (enabled)
            onEnable();
        else
            onDisable();
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    @Override
    public final String getName() {
        return description.getName();
    }

    @Override
    public final PluginDescriptionFile getDescription() {
        return description;
    }

    @Override
    public final File getDataFolder() {
        return dataFolder;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    public final Server getServer() {
        return StandInServer.get();
    }

    public PluginCommand getCommand(String name) {
        return StandInServer.get().getCommand(name, this);
    }

    public InputStream getResource(String filename) {
        URL url = loader == null ? null
                : loader instanceof URLClassLoader u ? u.findResource(filename) : loader.getResource(filename);
        try {
            return url == null ? null : url.openStream();
        } catch (IOException e) {
            return null;
        }
    }

    public void saveResource(String resourcePath, boolean replace) {
        // Unlike Bukkit, a null or empty path is not rejected up front and backslashes are not
        // turned into slashes.
        InputStream in = getResource(resourcePath);
        if (in == null)
            throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found");
        File out = new File(dataFolder, resourcePath);
        try (in) {
            if (out.exists() && !replace) {
                logger.warning("Could not save " + out.getName() + " to " + out + " because " + out.getName()
                        + " already exists.");
                return;
            }
            Files.createDirectories(out.getParentFile().toPath());
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save " + out.getName() + " to " + out, e);
        }
    }

    public void saveDefaultConfig() {
        if (!configFile.exists())
            saveResource("config.yml", false);
    }

    public FileConfiguration getConfig() {
        if (config == null)
            reloadConfig();
        return config;
    }

    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(configFile);
        InputStream defaults = getResource("config.yml");
        if (defaults != null)
            config.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(defaults, StandardCharsets.UTF_8)));
    }

    public void saveConfig() {
        try {
            getConfig().save(configFile);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save config to " + configFile, e);
        }
    }
}
