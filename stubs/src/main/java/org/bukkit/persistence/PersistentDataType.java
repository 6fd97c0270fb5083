// Stand-in for Paper's org.bukkit.persistence.PersistentDataType (the primitive types SupplyCrates uses).
package org.bukkit.persistence;

/**
 * Names four types whose primitive and complex classes match, without Bukkit's toPrimitive and
 * fromPrimitive conversions.
 */
public interface PersistentDataType<P, C> {
    PersistentDataType<Byte, Byte> BYTE = new PrimitivePersistentDataType<>(Byte.class);
    PersistentDataType<Integer, Integer> INTEGER = new PrimitivePersistentDataType<>(Integer.class);
    PersistentDataType<Double, Double> DOUBLE = new PrimitivePersistentDataType<>(Double.class);
    PersistentDataType<String, String> STRING = new PrimitivePersistentDataType<>(String.class);

    Class<P> getPrimitiveType();

    Class<C> getComplexType();

    class PrimitivePersistentDataType<P> implements PersistentDataType<P, P> {
        private final Class<P> type;

        protected PrimitivePersistentDataType(Class<P> type) {
            this.type = type;
        }

        @Override
        public Class<P> getPrimitiveType() {
            return type;
        }

        @Override
        public Class<P> getComplexType() {
            return type;
        }
    }
}
