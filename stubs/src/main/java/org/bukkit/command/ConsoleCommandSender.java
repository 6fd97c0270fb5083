// Stand-in for Paper's org.bukkit.command.ConsoleCommandSender API.
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
