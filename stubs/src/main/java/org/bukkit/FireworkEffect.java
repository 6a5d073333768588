// Stand-in of the Bukkit/Paper server API for building and running MinecraftAlarm without a game server; only what the plug-in calls.
package org.bukkit;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public final class FireworkEffect implements Serializable {

    public enum Type {
        BALL, BALL_LARGE, STAR, BURST, CREEPER
    }

    private final Type type;
    private final List<Color> colors;
    private final boolean flicker;
    private final boolean trail;

    private FireworkEffect(Type type, List<Color> colors, boolean flicker, boolean trail) {
        this.type = type;
        this.colors = List.copyOf(colors);
        this.flicker = flicker;
        this.trail = trail;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FireworkEffect e && e.type == type && e.colors.equals(colors) && e.flicker == flicker
                && e.trail == trail;
    }

    @Override
    public int hashCode() {
        return ((type.hashCode() * 31 + colors.hashCode()) * 31 + Boolean.hashCode(flicker)) * 31 + Boolean.hashCode(trail);
    }

    public static final class Builder {

        private Type type = Type.BALL;
        private final List<Color> colors = new ArrayList<>();
        private boolean flicker;
        private boolean trail;

        private Builder() {
        }

        public Builder with(Type type) {
            this.type = type;
            return this;
        }

        public Builder withColor(Color color) {
            // A null colour is taken here and only fails later in build() with
            // NullPointerException from List.copyOf; Bukkit rejects it at once with
            // IllegalArgumentException.
            colors.add(color);
            return this;
        }

        public Builder flicker(boolean flicker) {
            this.flicker = flicker;
            return this;
        }

        public Builder trail(boolean trail) {
            this.trail = trail;
            return this;
        }

        /** A firework effect needs at least one colour. */
        public FireworkEffect build() {
            if (colors.isEmpty()) {
                // Bukkit refuses a colourless effect with IllegalArgumentException instead.
                throw new IllegalStateException("No colour given");
            }
            return new FireworkEffect(type, colors, flicker, trail);
        }
    }
}
