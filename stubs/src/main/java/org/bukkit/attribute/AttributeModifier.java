// Stand-in for Paper's org.bukkit.attribute.AttributeModifier (the constructors SupplyCrates calls).
package org.bukkit.attribute;

import java.util.UUID;

import org.bukkit.inventory.EquipmentSlot;

/**
 * Lacks equals and hashCode, unlike Bukkit's class, so modifiers with equal fields compare
 * unequal.
 */
public class AttributeModifier {
    public enum Operation {
        ADD_NUMBER, ADD_SCALAR, MULTIPLY_SCALAR_1
    }

    private final UUID uuid;
    private final String name;
    private final double amount;
    private final Operation operation;
    private final EquipmentSlot slot;

    public AttributeModifier(UUID uuid, String name, double amount, Operation operation) {
        this(uuid, name, amount, operation, null);
    }

    public AttributeModifier(UUID uuid, String name, double amount, Operation operation, EquipmentSlot slot) {
        if (uuid == null || name == null || operation == null) throw new IllegalArgumentException("uuid, name and operation cannot be null");
        this.uuid = uuid;
        this.name = name;
        this.amount = amount;
        this.operation = operation;
        this.slot = slot;
    }

    public UUID getUniqueId() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public double getAmount() {
        return amount;
    }

    public Operation getOperation() {
        return operation;
    }

    public EquipmentSlot getSlot() {
        return slot;
    }

    @Override
    public String toString() {
        return operation + " " + amount + (slot != null ? " " + slot : "");
    }
}
