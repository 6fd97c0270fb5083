// Stand-in for Skript's ch.njol.skript.SkriptAddon (only what SupplyCrates names).
package ch.njol.skript;

import org.bukkit.plugin.java.JavaPlugin;

public final class SkriptAddon {
    public final JavaPlugin plugin;

    SkriptAddon(JavaPlugin plugin) {
        this.plugin = plugin;
    }
}
