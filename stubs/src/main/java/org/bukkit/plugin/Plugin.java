// Stand-in for Paper's org.bukkit.plugin.Plugin API (only the members SupplyCrates and bStats call).
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

public interface Plugin {
    File getDataFolder();

    PluginDescriptionFile getDescription();

    Logger getLogger();

    String getName();

    boolean isEnabled();
}
