// Stand-in for Bukkit's org.bukkit.configuration.ConfigurationOptions (only the members SupplyCrates and bStats call).
package org.bukkit.configuration;

public class ConfigurationOptions {
    private boolean copyDefaults;

    protected ConfigurationOptions(Configuration configuration) {
    }

    public boolean copyDefaults() {
        return copyDefaults;
    }

    public ConfigurationOptions copyDefaults(boolean value) {
        copyDefaults = value;
        return this;
    }
}
