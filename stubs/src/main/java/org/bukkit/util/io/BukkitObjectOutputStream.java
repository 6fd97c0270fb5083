// Stand-in for Bukkit's org.bukkit.util.io.BukkitObjectOutputStream: writes ItemStacks as their serializeAsBytes form.
package org.bukkit.util.io;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;

import org.bukkit.inventory.ItemStack;

public class BukkitObjectOutputStream extends ObjectOutputStream {
    public BukkitObjectOutputStream(OutputStream out) throws IOException {
        super(out);
        enableReplaceObject(true);
    }

    @Override
    protected Object replaceObject(Object obj) throws IOException {
        // Bukkit replaces any ConfigurationSerializable with its serialized map; this stub
        // replaces only ItemStacks.
        return obj instanceof ItemStack item ? new Wrapper(item.serializeAsBytes()) : super.replaceObject(obj);
    }

    record Wrapper(byte[] bytes) implements Serializable {
    }
}
