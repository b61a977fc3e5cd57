/*
 * Pure helpers that turn a horizontal offset to a waypoint into HUD values: a position clamped to
 * a square edge, an eight-way compass label, a whole-degree bearing and a short distance string.
 * Every method treats non-finite input as no offset.
 */
package com.jalvilix.martialarts.client;

/** Pure screen-edge navigation mathematics for waypoint HUD indicators. */
public final class WaypointHudNavigation {
    private static final String[] CARDINALS = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};

    private WaypointHudNavigation() {}

    public static EdgeOffset clampToEdge(double deltaX, double deltaZ, double maximumOffset) {
        if (!Double.isFinite(deltaX) || !Double.isFinite(deltaZ)) {
            return new EdgeOffset(0, 0, false);
        }
        double limit = Math.max(0.0, maximumOffset);
        double greatestAxis = Math.max(Math.abs(deltaX), Math.abs(deltaZ));
        if (greatestAxis <= limit || greatestAxis == 0.0) {
            return new EdgeOffset(deltaX, deltaZ, false);
        }
        // Both axes are scaled by the same factor, so the direction is kept and the larger axis
        // lands exactly on the limit. Example: offset (300, -150) with limit 100 scales by 1/3 to
        // (100, -50) and is marked clamped.
        double scale = limit / greatestAxis;
        return new EdgeOffset(deltaX * scale, deltaZ * scale, true);
    }

    public static String cardinalDirection(double deltaX, double deltaZ) {
        if (!Double.isFinite(deltaX) || !Double.isFinite(deltaZ)
                || (Math.abs(deltaX) < 0.001 && Math.abs(deltaZ) < 0.001)) {
            return "HERE";
        }
        // Bearing runs clockwise from north (negative Z), so east (positive X) is 90 degrees.
        double bearing = Math.toDegrees(Math.atan2(deltaX, -deltaZ));
        if (bearing < 0) bearing += 360.0;
        // Adding 22.5 centres each 45-degree sector on its direction. A bearing of 350 gives
        // octant 8, which floorMod wraps back to N.
        int octant = (int) Math.floor((bearing + 22.5) / 45.0);
        return CARDINALS[Math.floorMod(octant, CARDINALS.length)];
    }

    public static int bearingDegrees(double deltaX, double deltaZ) {
        if (!Double.isFinite(deltaX) || !Double.isFinite(deltaZ)
                || (Math.abs(deltaX) < 0.001 && Math.abs(deltaZ) < 0.001)) {
            return 0;
        }
        double bearing = Math.toDegrees(Math.atan2(deltaX, -deltaZ));
        if (bearing < 0) bearing += 360.0;
        // A bearing of 359.6 rounds to 360, which floorMod turns into 0.
        return Math.floorMod((int) Math.round(bearing), 360);
    }

    public static String formatBearing(double deltaX, double deltaZ) {
        // Zero-padded to three digits, so a bearing of 7 shows as "007°".
        return String.format(java.util.Locale.ROOT, "%03d°", bearingDegrees(deltaX, deltaZ));
    }

    public static String formatDistance(double blocks) {
        // Distances show as whole metres below 1000, as km with one decimal below 10000 (3500
        // gives "3.5 km"), and as whole km above that.
        double distance = Double.isFinite(blocks) ? Math.max(0.0, blocks) : 0.0;
        if (distance < 1_000.0) return Math.round(distance) + " m";
        if (distance < 10_000.0) return String.format(java.util.Locale.ROOT, "%.1f km", distance / 1_000.0);
        return Math.round(distance / 1_000.0) + " km";
    }

    public record EdgeOffset(double x, double z, boolean clamped) {}
}
