// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.util;

import java.util.UUID;

public class Mth {
    public static final float PI = (float) Math.PI;
    public static final float HALF_PI = (float) (Math.PI / 2.0D);
    public static final float DEG_TO_RAD = (float) (Math.PI / 180.0D);

    /**
     * Exact Math.sin; the game's sin and cos read a lookup table, so results differ slightly.
     */
    public static float sin(float radians) {
        return (float) Math.sin(radians);
    }

    public static float cos(float radians) {
        return (float) Math.cos(radians);
    }

    public static double atan2(double y, double x) {
        return Math.atan2(y, x);
    }

    public static int floor(double value) {
        return (int) Math.floor(value);
    }

    public static int ceil(double value) {
        return (int) Math.ceil(value);
    }

    public static int ceil(float value) {
        return (int) Math.ceil(value);
    }

    public static float abs(float value) {
        return Math.abs(value);
    }

    public static int clamp(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    public static float clamp(float value, float min, float max) {
        return value < min ? min : Math.min(value, max);
    }

    public static double clamp(double value, double min, double max) {
        return value < min ? min : Math.min(value, max);
    }

    public static float lerp(float delta, float start, float end) {
        return start + delta * (end - start);
    }

    public static double lerp(double delta, double start, double end) {
        return start + delta * (end - start);
    }

    public static float wrapDegrees(float degrees) {
        float wrapped = degrees % 360.0F;
        if (wrapped >= 180.0F) wrapped -= 360.0F;
        if (wrapped < -180.0F) wrapped += 360.0F;
        return wrapped;
    }

    public static float rotLerp(float delta, float start, float end) {
        return start + delta * wrapDegrees(end - start);
    }

    /**
     * Raw longs; the game also sets the version-4 and variant bits, which these UUIDs lack.
     */
    public static UUID createInsecureUUID(RandomSource random) {
        return new UUID(random.nextLong(), random.nextLong());
    }
}
