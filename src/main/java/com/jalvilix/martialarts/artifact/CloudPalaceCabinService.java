/*
 * Lays Ark cabins out on a 64-by-64 grid of cells 512 blocks apart, centered on the world origin.
 * A player may build at a position only as the owner of a non-retired Ark, in the cabin dimension,
 * inside that Ark's build box.
 */
package com.jalvilix.martialarts.artifact;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * Maps Ark cabin cells to positions and build bounds in the shared cabin
 * dimension.
 */
public final class CloudPalaceCabinService {
    public static final ResourceKey<Level> CABIN_LEVEL = ResourceKey.create(
        Registries.DIMENSION,
        Identifier.fromNamespaceAndPath(
            "martialarts",
            "cloud_palace_cabins"
        )
    );
    public static final int CELL_SPACING = 512;
    public static final int CELLS_PER_ROW = 64;
    public static final int BUILD_RADIUS = 96;
    public static final int FLOOR_Y = 80;
    public static final int MIN_BUILD_Y = FLOOR_Y - 16;
    public static final int MAX_BUILD_Y = FLOOR_Y + 111;

    private CloudPalaceCabinService() {}

    public static BlockPos cellOrigin(long cellIndex) {
        long bounded = Math.max(
            0L,
            Math.min(CloudPalaceArkData.MAX_ARKS - 1L, cellIndex)
        );
        // Cells fill rows of 64 along x; e.g. cell 65 is column 1, row 1, so x = (1 - 32) * 512 +
        // 256 = -15616, and z is the same. Cell 0 sits at (-16128, 80, -16128).
        int column = Math.floorMod(bounded, CELLS_PER_ROW);
        int row = (int) Math.floorDiv(bounded, CELLS_PER_ROW);
        int x = (column - CELLS_PER_ROW / 2) * CELL_SPACING + CELL_SPACING / 2;
        int z = (row - CELLS_PER_ROW / 2) * CELL_SPACING + CELL_SPACING / 2;
        return new BlockPos(x, FLOOR_Y, z);
    }

    public static BlockPos safeSpawn(long cellIndex) {
        return cellOrigin(cellIndex).above(2);
    }

    /**
     * The box reaches 96 blocks each way horizontally, 193 blocks wide, and covers y 64 to 191
     * inclusive.
     */
    public static BoundingBox buildBounds(long cellIndex) {
        BlockPos center = cellOrigin(cellIndex);
        return new BoundingBox(
            center.getX() - BUILD_RADIUS,
            MIN_BUILD_Y,
            center.getZ() - BUILD_RADIUS,
            center.getX() + BUILD_RADIUS,
            MAX_BUILD_Y,
            center.getZ() + BUILD_RADIUS
        );
    }

    public static boolean contains(long cellIndex, BlockPos pos) {
        return pos != null && buildBounds(cellIndex).isInside(pos);
    }

    public static boolean mayBuild(
        CloudPalaceArkData.ArkRecord ark,
        UUID playerId,
        ResourceKey<Level> dimension,
        BlockPos pos
    ) {
        return (
            ark != null &&
            ark.lifecycle() != CloudPalaceArkData.Lifecycle.RETIRED &&
            ark.isOwner(playerId) &&
            CABIN_LEVEL.equals(dimension) &&
            contains(ark.cellIndex(), pos)
        );
    }

    /**
     * Number of blocks between neighboring build boxes: 512 - 192 - 1 = 319.
     */
    public static int separationBand() {
        return CELL_SPACING - 2 * BUILD_RADIUS - 1;
    }
}
