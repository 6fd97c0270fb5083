// Stand-in for Paper's org.bukkit.plugin.PluginDescriptionFile API (only the members SupplyCrates and bStats call).
package org.bukkit.plugin;

public final class PluginDescriptionFile {
    private final String name, version;

    public PluginDescriptionFile(String pluginName, String pluginVersion, String mainClass) {
        this.name = pluginName;
        this.version = pluginVersion;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }
}
