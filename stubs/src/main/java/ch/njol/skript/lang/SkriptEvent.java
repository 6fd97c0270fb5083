// Stand-in for Skript's ch.njol.skript.lang.SkriptEvent (only what SupplyCrates names).
package ch.njol.skript.lang;

public abstract class SkriptEvent {
}
