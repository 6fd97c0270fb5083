// Stand-in for Paper's org.bukkit.command.CommandSender API (only the members SupplyCrates calls; permissions are Permissible's).
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {
    String getName();

    void sendMessage(String message);

    boolean hasPermission(String name);
}
