// Stand-in for Bukkit's org.bukkit.configuration.Configuration (only the members SupplyCrates and the stand-in call).
package org.bukkit.configuration;

public interface Configuration extends ConfigurationSection {
    void setDefaults(Configuration defaults);

    Configuration getDefaults();

    ConfigurationOptions options();
}
