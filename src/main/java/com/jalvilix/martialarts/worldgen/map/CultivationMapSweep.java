package com.jalvilix.martialarts.worldgen.map;

/**
 * Pure, bounded rotation schedule over a square of chunk offsets, walked ring by ring outward
 * from the center.
 */
public final class CultivationMapSweep {
    /** Smallest sweep radius. */
    public static final int MIN_RADIUS = 2;
    /** Largest sweep radius, keeping the full rotation bounded. */
    public static final int MAX_RADIUS = 32;
    /** Upper bound on candidates examined per pass. */
    public static final int MAX_CANDIDATES_PER_PASS = 64;
    /** Upper bound on samples taken per pass. */
    public static final int MAX_SAMPLES_PER_PASS = 9;

    private CultivationMapSweep() {
    }

    /** Clamps a view distance into the allowed sweep radius range. */
    public static int radiusForViewDistance(int viewDistance) {
        return Math.max(MIN_RADIUS, Math.min(MAX_RADIUS, viewDistance));
    }

    /** Number of positions in one full square-radius rotation. */
    public static int area(int radius) {
        // Radius 2 gives a 5-by-5 square of 25 offsets. Out-of-range radii are clamped first.
        int bounded = radiusForViewDistance(radius);
        int diameter = bounded * 2 + 1;
        return diameter * diameter;
    }

    /** Normalizes stale input from a radius change into the current rotation. */
    public static int normalizeCursor(int cursor, int radius) {
        // floorMod keeps negative cursors in range; -1 with radius 2 becomes 24.
        return Math.floorMod(cursor, area(radius));
    }

    /** Advances the cursor by one, wrapping to zero after a full rotation. */
    public static int advance(int cursor, int radius) {
        int next = normalizeCursor(cursor, radius) + 1;
        return next == area(radius) ? 0 : next;
    }

    /** Returns the offset for one cursor value, rings ordered from the center outward. */
    public static Offset offset(int cursor, int radius) {
        int index = normalizeCursor(cursor, radius);
        if (index == 0) {
            return new Offset(0, 0);
        }
        int ring = 1;
        // Ring r covers indices (2r-1)^2 up to (2r+1)^2, which is 8r cells. Ring 1 covers indices
        // 1 to 8.
        while ((ring * 2 + 1) * (ring * 2 + 1) <= index) {
            ring++;
        }
        // The ring has four edges of 2r cells, and each edge ends on a corner. Ring 1 yields
        // (0,-1), (1,-1), (1,0), (1,1), (0,1), (-1,1), (-1,0), (-1,-1).
        int offset = index - (ring * 2 - 1) * (ring * 2 - 1);
        int edge = ring * 2;
        if (offset < edge) {
            return new Offset(-ring + 1 + offset, -ring);
        }
        offset -= edge;
        if (offset < edge) {
            return new Offset(ring, -ring + 1 + offset);
        }
        offset -= edge;
        if (offset < edge) {
            return new Offset(ring - 1 - offset, ring);
        }
        offset -= edge;
        return new Offset(-ring, ring - 1 - offset);
    }

    /** Signed local chunk offset from the sweep center. */
    public record Offset(int x, int z) {
    }
}
