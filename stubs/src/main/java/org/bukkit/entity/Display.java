// Stand-in for Paper's org.bukkit.entity.Display API (only the members SupplyCrates calls).
package org.bukkit.entity;

import org.bukkit.util.Transformation;

public interface Display extends Entity {
    Transformation getTransformation();

    void setTransformation(Transformation transformation);

    void setInterpolationDuration(int duration);

    void setInterpolationDelay(int ticks);

    void setTeleportDuration(int duration);

    void setViewRange(float range);

    void setBillboard(Billboard billboard);

    void setBrightness(Brightness brightness);

    enum Billboard {
        /**
         * Only two of Bukkit's four billboard values are here; VERTICAL and HORIZONTAL are absent.
         */
        FIXED, CENTER
    }

    record Brightness(int blockLight, int skyLight) {
        public Brightness {
            if (blockLight < 0 || blockLight > 15 || skyLight < 0 || skyLight > 15)
                throw new IllegalArgumentException("light must be 0-15");
        }
    }
}
