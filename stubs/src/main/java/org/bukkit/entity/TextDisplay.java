// Stand-in for Paper's org.bukkit.entity.TextDisplay API (only the members SupplyCrates calls).
package org.bukkit.entity;

import net.kyori.adventure.text.Component;
import org.bukkit.Color;

public interface TextDisplay extends Display {
    Component text();

    void text(Component text);

    void setBackgroundColor(Color color);
}
