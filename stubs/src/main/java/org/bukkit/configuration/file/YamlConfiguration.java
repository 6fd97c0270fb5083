// Stand-in for Bukkit's org.bukkit.configuration.file.YamlConfiguration, backed by SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.NoSuchFileException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends FileConfiguration {
    public YamlConfiguration() {
    }

    private static Yaml yaml() {
        LoaderOptions lo = new LoaderOptions();
        lo.setMaxAliasesForCollections(Integer.MAX_VALUE);
        lo.setCodePointLimit(Integer.MAX_VALUE);
        DumperOptions dump = new DumperOptions();
        dump.setIndent(2);
        dump.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dump.setSplitLines(false);
        // SafeConstructor leaves maps with a "==" key as plain maps, whereas Bukkit's own YAML
        // constructor rebuilds ConfigurationSerializable objects from them.
        return new Yaml(new SafeConstructor(lo), new Representer(dump), dump, lo);
    }

    private static Map<String, Object> plain(ConfigurationSection section) {
        Map<String, Object> out = new LinkedHashMap<>();
        section.getValues(false).forEach((k, v) -> out.put(k, v instanceof ConfigurationSection s ? plain(s) : v));
        return out;
    }

    @Override
    public String saveToString() {
        StringBuilder sb = new StringBuilder();
        String header = options().header();
        if (header != null && !header.isEmpty()) {
            for (String line : header.split("\n", -1)) sb.append(line.isEmpty() ? "#" : "# " + line).append('\n');
            sb.append('\n');
        }
        Map<String, Object> values = plain(this);
        if (!values.isEmpty()) sb.append(yaml().dump(values));
        return sb.toString();
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object loaded;
        try {
            loaded = yaml().load(contents);
        } catch (RuntimeException e) {
            throw new InvalidConfigurationException("Invalid YAML: " + e.getMessage(), e);
        }
        // Comment lines at the top of the text are not copied into options().header() here,
        // whereas Bukkit's loader reads them back as the header.
        map.clear();
        if (loaded == null) return;
        if (!(loaded instanceof Map<?, ?> m)) throw new InvalidConfigurationException("Top level is not a Map.", null);
        fill(this, m);
    }

    private static void fill(ConfigurationSection section, Map<?, ?> values) {
        values.forEach((k, v) -> {
            String key = String.valueOf(k);
            if (v instanceof Map<?, ?> m) fill(section.createSection(key), m);
            else section.set(key, v);
        });
    }

    @Override
    public YamlConfigurationOptions options() {
        if (options == null) options = new YamlConfigurationOptions(this);
        return (YamlConfigurationOptions) options;
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException | NoSuchFileException ignored) {
            // a missing file gives an empty configuration
        } catch (IOException | InvalidConfigurationException e) {
            // Failures are printed to standard error, while Bukkit logs them at SEVERE through the
            // server logger.
            System.err.println("Cannot load " + file + ": " + e.getMessage());
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException e) {
            System.err.println("Cannot load configuration from stream: " + e.getMessage());
        }
        return config;
    }
}
