// Stand-in for Paper's org.bukkit.util.Vector API (only the members SupplyCrates and the stand-in use).
package org.bukkit.util;

public class Vector {
    protected double x, y, z;

    public Vector(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public Vector multiply(double m) {
        x *= m;
        y *= m;
        z *= m;
        return this;
    }
}
