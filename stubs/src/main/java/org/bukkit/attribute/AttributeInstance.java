// Stand-in for Paper's org.bukkit.attribute.AttributeInstance (only the members SupplyCrates calls).
package org.bukkit.attribute;

public interface AttributeInstance {
    double getValue();
}
