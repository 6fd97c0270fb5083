// Stand-in for Skript's ch.njol.skript.lang.util.SimpleEvent (only what SupplyCrates names).
package ch.njol.skript.lang.util;

import ch.njol.skript.lang.SkriptEvent;

public class SimpleEvent extends SkriptEvent {
}
