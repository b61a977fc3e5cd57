// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package com.mojang.math;

/** A rotation axis; building and applying rotations does nothing beyond holding the values. */
public final class Axis {
    public static final Axis XP = new Axis();
    public static final Axis YP = new Axis();

    private Axis() {
    }

    public Rotation rotationDegrees(float degrees) {
        return new Rotation(this, degrees);
    }

    /** A rotation by some degrees about an axis. */
    public record Rotation(Axis axis, float degrees) {
    }
}

