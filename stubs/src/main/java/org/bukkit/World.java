// Stand-in for Paper's org.bukkit.World API (only the members SupplyCrates calls).
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public interface World {
    String getName();

    long getGameTime();

    Block getBlockAt(int x, int y, int z);

    Block getBlockAt(Location location);

    Block getHighestBlockAt(int x, int z);

    int getHighestBlockYAt(int x, int z);

    Chunk getChunkAt(int x, int z);

    Chunk getChunkAt(Location location);

    List<Player> getPlayers();

    List<Entity> getEntities();

    Collection<Entity> getNearbyEntities(Location location, double x, double y, double z);

    <T extends Entity> T spawn(Location location, Class<T> clazz);

    <T extends Entity> T spawn(Location location, Class<T> clazz, Consumer<? super T> function);

    Item dropItem(Location location, ItemStack item);

    Item dropItemNaturally(Location location, ItemStack item);

    void playSound(Location location, Sound sound, float volume, float pitch);

    void spawnParticle(Particle particle, Location location, int count);

    void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
            double offsetZ, double extra);

    <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
            double offsetZ, double extra, T data);
}
