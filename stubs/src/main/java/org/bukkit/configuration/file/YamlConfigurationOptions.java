// Stand-in for Bukkit's org.bukkit.configuration.file.YamlConfigurationOptions (the members bStats calls).
package org.bukkit.configuration.file;

public class YamlConfigurationOptions extends FileConfigurationOptions {
    protected YamlConfigurationOptions(YamlConfiguration configuration) {
        super(configuration);
    }

    @Override
    public YamlConfigurationOptions copyDefaults(boolean value) {
        super.copyDefaults(value);
        return this;
    }

    @Override
    public YamlConfigurationOptions header(String value) {
        super.header(value);
        return this;
    }
}
