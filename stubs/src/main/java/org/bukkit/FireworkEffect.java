// Stand-in for Paper's org.bukkit.FireworkEffect (only the members SupplyCrates and the stand-in call).
package org.bukkit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lacks trails, equals and hashCode, unlike Bukkit's class, so effects with equal fields compare
 * unequal.
 */
public final class FireworkEffect {
    public enum Type {
        BALL,
        BALL_LARGE
    }

    private final Type type;
    private final List<Color> colors;
    private final List<Color> fadeColors;
    private final boolean flicker;

    private FireworkEffect(Type type, List<Color> colors, List<Color> fadeColors, boolean flicker) {
        this.type = type;
        this.colors = List.copyOf(colors);
        this.fadeColors = List.copyOf(fadeColors);
        this.flicker = flicker;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Type getType() {
        return type;
    }

    public List<Color> getColors() {
        return colors;
    }

    public List<Color> getFadeColors() {
        return fadeColors;
    }

    public boolean hasFlicker() {
        return flicker;
    }

    @Override
    public String toString() {
        return type + " colors=" + colors + " fade=" + fadeColors + (flicker ? " flicker" : "");
    }

    public static final class Builder {
        private Type type = Type.BALL;
        private final List<Color> colors = new ArrayList<>();
        private final List<Color> fadeColors = new ArrayList<>();
        private boolean flicker;

        Builder() {
        }

        public Builder with(Type type) {
            if (type == null) throw new IllegalArgumentException("Cannot have null type");
            this.type = type;
            return this;
        }

        public Builder withColor(Color... colors) {
            this.colors.addAll(Arrays.asList(colors));
            return this;
        }

        public Builder withFade(Color... colors) {
            this.fadeColors.addAll(Arrays.asList(colors));
            return this;
        }

        public Builder flicker(boolean flicker) {
            this.flicker = flicker;
            return this;
        }

        public FireworkEffect build() {
            if (colors.isEmpty()) throw new IllegalStateException("Cannot make FireworkEffect without any color");
            return new FireworkEffect(type, colors, fadeColors, flicker);
        }
    }
}
