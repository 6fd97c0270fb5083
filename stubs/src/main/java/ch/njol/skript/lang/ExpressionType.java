// Stand-in for Skript's ch.njol.skript.lang.ExpressionType (only the members SupplyCrates calls).
package ch.njol.skript.lang;

public enum ExpressionType {
    SIMPLE
}
