// Stand-in for Paper's org.bukkit.event.Listener API.
package org.bukkit.event;

public interface Listener {
}
