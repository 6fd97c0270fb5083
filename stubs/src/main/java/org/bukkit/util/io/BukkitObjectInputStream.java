// Stand-in for Bukkit's org.bukkit.util.io.BukkitObjectInputStream: reads what BukkitObjectOutputStream wrote.
package org.bukkit.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

import org.bukkit.inventory.ItemStack;

public class BukkitObjectInputStream extends ObjectInputStream {
    public BukkitObjectInputStream(InputStream in) throws IOException {
        super(in);
        enableResolveObject(true);
    }

    @Override
    protected Object resolveObject(Object obj) throws IOException {
        // Bukkit restores any ConfigurationSerializable here; this stub restores only ItemStacks,
        // from their bytes.
        return obj instanceof BukkitObjectOutputStream.Wrapper w ? ItemStack.deserializeBytes(w.bytes()) : super.resolveObject(obj);
    }
}
