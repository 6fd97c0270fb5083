// Stand-in for Paper's org.bukkit.persistence.PersistentDataContainer (only the members SupplyCrates calls).
package org.bukkit.persistence;

import org.bukkit.NamespacedKey;

/**
 * Declares typed keyed storage: set, has, get, getOrDefault.
 */
public interface PersistentDataContainer {
    <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value);

    <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type);

    <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type);

    <P, C> C getOrDefault(NamespacedKey key, PersistentDataType<P, C> type, C defaultValue);
}
