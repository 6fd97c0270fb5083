// Stand-in for Skript's ch.njol.util.Kleenean (only the members SupplyCrates calls).
package ch.njol.util;

public enum Kleenean {
    FALSE, UNKNOWN, TRUE
}
