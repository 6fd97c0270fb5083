// Stand-in for Paper's org.bukkit.entity.Interaction API (only the members SupplyCrates calls).
package org.bukkit.entity;

public interface Interaction extends Entity {
    void setInteractionWidth(float width);

    void setInteractionHeight(float height);

    void setResponsive(boolean response);
}
