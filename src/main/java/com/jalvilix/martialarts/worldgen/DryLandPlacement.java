/*
 * Decides whether a structure site sits on dry, fairly level ground by sampling a grid of columns
 * around a center and reading two pre-feature heightmaps per column from the chunk generator.
 * isDryArea validates its arguments, takes the same offset list from sampleOffsets for both axes,
 * and rejects the site at the first wet column or once the highest minus lowest world surface
 * exceeds the allowed variance. The column tests are public so each rule can be checked on plain
 * heights.
 */
package com.jalvilix.martialarts.worldgen;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.Structure;

public final class DryLandPlacement {
    public static final int DEFAULT_RADIUS = 8;
    public static final int MAX_RADIUS = 32;
    public static final int DEFAULT_MAX_SURFACE_VARIANCE = 12;
    public static final int MAX_SURFACE_VARIANCE = 64;
    // A dry check never samples more than 25 columns.
    public static final int MAX_SAMPLES_PER_AXIS = 5;

    private DryLandPlacement() {
    }

    /**
     * Uses DEFAULT_MAX_SURFACE_VARIANCE, so two sampled surfaces may differ by at most 12 blocks.
     */
    public static boolean isDryArea(
            Structure.GenerationContext context,
            BlockPos center,
            int radius
    ) {
        return isDryArea(context, center, radius, DEFAULT_MAX_SURFACE_VARIANCE);
    }

    public static boolean isDryArea(
            Structure.GenerationContext context,
            BlockPos center,
            int radius,
            int maxSurfaceVariance
    ) {
        requireRadius(radius);
        if (maxSurfaceVariance < 0 || maxSurfaceVariance > MAX_SURFACE_VARIANCE) {
            throw new IllegalArgumentException(
                    "surface variance must be between 0 and " + MAX_SURFACE_VARIANCE + ": "
                            + maxSurfaceVariance
            );
        }

        ChunkGenerator generator = context.chunkGenerator();
        RandomState randomState = context.randomState();
        // Sentinels let the first sampled column set both bounds; after that min and max only
        // widen, so once the spread is too large no later column can bring it back, which makes
        // the early return below final.
        int minimumSurface = Integer.MAX_VALUE;
        int maximumSurface = Integer.MIN_VALUE;

        for (int xOffset : sampleOffsets(radius)) {
            int x = center.getX() + xOffset;
            for (int zOffset : sampleOffsets(radius)) {
                int z = center.getZ() + zOffset;
                // Pre-feature terrain decides land versus ocean without consulting structures or other features.
                int worldSurface = generator.getFirstFreeHeight(
                        x,
                        z,
                        Heightmap.Types.WORLD_SURFACE_WG,
                        context.heightAccessor(),
                        randomState
                );
                int oceanFloor = generator.getFirstFreeHeight(
                        x,
                        z,
                        Heightmap.Types.OCEAN_FLOOR_WG,
                        context.heightAccessor(),
                        randomState
                );
                if (!isDryColumn(worldSurface, oceanFloor)) {
                    return false;
                }
                minimumSurface = Math.min(minimumSurface, worldSurface);
                maximumSurface = Math.max(maximumSurface, worldSurface);
                if (!isSurfaceVariationAllowed(
                        minimumSurface,
                        maximumSurface,
                        maxSurfaceVariance
                )) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Radius 0 gives 1 column, radius 1 gives 9, and every radius from 2 up to MAX_RADIUS gives
     * 25.
     */
    public static int sampledColumnCount(int radius) {
        requireRadius(radius);
        int axis = sampleOffsets(radius).length;
        return axis * axis;
    }

    /**
     * Returns offsets from -radius to +radius inclusive, spread over at most MAX_SAMPLES_PER_AXIS
     * points; adding intervals / 2 rounds each to the nearest block, and the last index always
     * lands exactly on +radius. Radius 8 gives {-8, -4, 0, 4, 8}, radius 3 gives {-3, -1, 0, 2,
     * 3}, radius 1 gives {-1, 0, 1}.
     */
    private static int[] sampleOffsets(int radius) {
        if (radius == 0) {
            return new int[]{0};
        }

        int diameter = radius * 2;
        // Evenly spaced offsets across the diameter.
        int intervals = Math.min(diameter, MAX_SAMPLES_PER_AXIS - 1);
        int[] offsets = new int[intervals + 1];
        for (int index = 0; index <= intervals; index++) {
            offsets[index] = -radius + ((diameter * index + intervals / 2) / intervals);
        }
        return offsets;
    }

    private static void requireRadius(int radius) {
        if (radius < 0 || radius > MAX_RADIUS) {
            throw new IllegalArgumentException(
                    "dry-land radius must be between 0 and " + MAX_RADIUS + ": " + radius
            );
        }
    }

    /**
     * Equal heights count as dry; a sea column with its water surface at 63 and floor at 40 fails
     * because 63 > 40.
     */
    public static boolean isDryColumn(int worldSurfaceHeight, int oceanFloorHeight) {
        // World surface is at ocean floor over land; deeper water pushes ocean floor far below world surface.
        return worldSurfaceHeight <= oceanFloorHeight;
    }

    public static boolean isSurfaceVariationAllowed(
            int minimumHeight,
            int maximumHeight,
            int maxSurfaceVariance
    ) {
        // A reversed pair, such as the untouched starting sentinels, returns false before the
        // subtraction runs; with bounds 64 and 76 the spread of 12 passes the default limit.
        return maximumHeight >= minimumHeight
                && maximumHeight - minimumHeight <= maxSurfaceVariance;
    }

}
