// Stand-in for Paper's org.bukkit.entity.Player API (only the members SupplyCrates calls).
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;

public interface Player extends HumanEntity, CommandSender {
    @Override
    String getName();

    boolean isOnline();

    boolean isSneaking();

    void playSound(Location location, Sound sound, float volume, float pitch);
}
