// Stand-in for Bukkit's org.bukkit.configuration.MemorySection: dotted paths into nested sections, defaults, typed getters.
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final Configuration root;
    private final String fullPath;

    /** Root constructor: only for Configuration implementations. */
    protected MemorySection() {
        // A subclass that is not a Configuration fails here with ClassCastException, where
        // Bukkit's root constructor throws IllegalStateException.
        this.root = (Configuration) this;
        this.fullPath = "";
    }

    protected MemorySection(MemorySection parent, String name) {
        this.root = parent.root;
        this.fullPath = parent.fullPath.isEmpty() ? name : parent.fullPath + "." + name;
    }

    private String childPath(String path) {
        return fullPath.isEmpty() ? path : fullPath + "." + path;
    }

    private boolean copyDefaults() {
        return root.options().copyDefaults();
    }

    private Object getDefault(String path) {
        Configuration d = root.getDefaults();
        return d == null ? null : d.get(childPath(path));
    }

    private ConfigurationSection getDefaultSection() {
        Configuration d = root.getDefaults();
        if (d == null) return null;
        Object o = fullPath.isEmpty() ? d : d.get(fullPath, null);
        return o instanceof ConfigurationSection s ? s : null;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> out = new LinkedHashSet<>();
        ConfigurationSection d = copyDefaults() ? getDefaultSection() : null;
        if (d != null) out.addAll(d.getKeys(deep));
        for (Map.Entry<String, Object> e : map.entrySet()) {
            out.add(e.getKey());
            if (deep && e.getValue() instanceof ConfigurationSection s) {
                for (String k : s.getKeys(true)) out.add(e.getKey() + "." + k);
            }
        }
        return out;
    }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> out = new LinkedHashMap<>();
        ConfigurationSection d = copyDefaults() ? getDefaultSection() : null;
        if (d != null) out.putAll(d.getValues(deep));
        for (Map.Entry<String, Object> e : map.entrySet()) {
            out.put(e.getKey(), e.getValue());
            if (deep && e.getValue() instanceof ConfigurationSection s) {
                for (Map.Entry<String, Object> c : s.getValues(true).entrySet()) out.put(e.getKey() + "." + c.getKey(), c.getValue());
            }
        }
        return out;
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    @Override
    public boolean isSet(String path) {
        return copyDefaults() ? contains(path) : get(path, null) != null;
    }

    @Override
    public Object get(String path) {
        return get(path, getDefault(path));
    }

    /** The section holding the last segment of path (created on the way when create), or null. */
    private MemorySection parentOf(String path, boolean create) {
        MemorySection s = this;
        int i;
        // The separator is fixed at '.' in this stub, while Bukkit reads it from
        // options().pathSeparator().
        while ((i = path.indexOf('.')) >= 0) {
            String node = path.substring(0, i);
            if (s.map.get(node) instanceof MemorySection next) {
                s = next;
            } else {
                if (!create) return null;
                MemorySection created = new MemorySection(s, node);
                s.map.put(node, created);
                s = created;
            }
            path = path.substring(i + 1);
        }
        return s;
    }

    private static String last(String path) {
        return path.substring(path.lastIndexOf('.') + 1);
    }

    @Override
    public Object get(String path, Object def) {
        if (path.isEmpty()) return this;
        // A missing intermediate section makes this return def without creating anything, whereas
        // Bukkit's get walks through getConfigurationSection, which creates a section when only
        // the defaults hold one.
        MemorySection s = parentOf(path, false);
        Object v = s == null ? null : s.map.get(last(path));
        return v == null ? def : v;
    }

    @Override
    public void set(String path, Object value) {
        MemorySection s = parentOf(path, value != null);
        if (s == null) return;
        if (value == null) s.map.remove(last(path));
        else s.map.put(last(path), value);
    }

    @Override
    public ConfigurationSection createSection(String path) {
        MemorySection s = parentOf(path, true);
        MemorySection created = new MemorySection(s, last(path));
        s.map.put(last(path), created);
        return created;
    }

    @Override
    public String getString(String path) {
        Object d = getDefault(path);
        return getString(path, d != null ? d.toString() : null);
    }

    @Override
    public String getString(String path, String def) {
        Object v = get(path, def);
        return v != null ? v.toString() : def;
    }

    @Override
    public int getInt(String path) {
        return getInt(path, getDefault(path) instanceof Number n ? n.intValue() : 0);
    }

    @Override
    public int getInt(String path, int def) {
        return get(path, def) instanceof Number n ? n.intValue() : def;
    }

    @Override
    public boolean getBoolean(String path) {
        return getBoolean(path, getDefault(path) instanceof Boolean b && b);
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean b ? b : def;
    }

    @Override
    public double getDouble(String path) {
        return getDouble(path, getDefault(path) instanceof Number n ? n.doubleValue() : 0);
    }

    @Override
    public double getDouble(String path, double def) {
        return get(path, def) instanceof Number n ? n.doubleValue() : def;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object v = get(path, null);
        if (v != null) return v instanceof ConfigurationSection s ? s : null;
        return getDefault(path) instanceof ConfigurationSection ? createSection(path) : null;
    }

    @Override
    public void addDefault(String path, Object value) {
        root.addDefault(childPath(path), value);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[path='" + fullPath + "']";
    }
}
