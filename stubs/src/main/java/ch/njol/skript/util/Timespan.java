// Stand-in for Skript's ch.njol.skript.util.Timespan (only the members SupplyCrates calls).
package ch.njol.skript.util;

public class Timespan {
    private final long millis;

    public Timespan(long millis) {
        this.millis = millis;
    }

    public long getMilliSeconds() {
        return millis;
    }
}
