/*
 * Describes the side dimensions and converts between a single long cell number and block
 * coordinates on their shared grid. Each constant carries its dimension key, radius, session
 * length and cooldown in ticks, minimum realm and sanctuary height. byId and forDimension do
 * linear scans over values() to map a string id or a dimension key back to a constant. centerX and
 * centerZ turn a cell into the block center of its grid square, and cellAt reverses that.
 * nominalSanctuary combines a cell center with the type's own sanctuary height.
 */
package com.jalvilix.martialarts.worldgen.smallworld;

import java.util.Locale;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * Small Worlds are separate side dimensions. Each one is laid out on a grid of
 * widely spaced cells, with cell centers offset by 8 blocks from the grid lines.
 */
public enum SmallWorldType {
    /**
     * Arguments follow the constructor order: id, radius, duration, cooldown, minimum realm,
     * sanctuary Y. For example, 24000 ticks is 20 minutes at the standard 20 ticks per second, and
     * the grotto's cooldown is five times that.
     */
    EARTHVEIN_GROTTO("earthvein_grotto", 96, 24000L,
            120000L, 1, 32),
    HUNDRED_HERB_BLESSED_LAND("hundred_herb_blessed_land", 96, 18000L,
            72000L, 1, 96),
    SHATTERED_SWORD_DOMAIN("shattered_sword_domain", 80, 24000L,
            168000L, 2, 96);

    public static final int CELL_SPACING = 2048;
    public static final int CELLS_PER_ROW = 1024;
    public static final int MAX_PARTY = 4;
    public static final int MAX_ACTIVE_SESSIONS = 16;
    public static final int MAX_OCCUPANTS = 64;

    private final String id;
    private final ResourceKey<Level> dimension;
    private final int radius;
    private final long durationTicks;
    private final long cooldownTicks;
    private final int minimumRealm;
    private final int sanctuaryY;

    SmallWorldType(String id, int radius, long durationTicks, long cooldownTicks,
                   int minimumRealm, int sanctuaryY) {
        this.id = id;
        // The dimension key uses the "martialarts" namespace with the id as its path, so
        // forDimension only matches levels registered under exactly that name.
        this.dimension = ResourceKey.create(Registries.DIMENSION,
                Identifier.fromNamespaceAndPath("martialarts", id));
        this.radius = radius;
        this.durationTicks = durationTicks;
        this.cooldownTicks = cooldownTicks;
        this.minimumRealm = minimumRealm;
        this.sanctuaryY = sanctuaryY;
    }

    public String id() { return id; }
    public ResourceKey<Level> dimension() { return dimension; }
    public int radius() { return radius; }
    public long durationTicks() { return durationTicks; }
    public long cooldownTicks() { return cooldownTicks; }
    public int minimumRealm() { return minimumRealm; }
    public int sanctuaryY() { return sanctuaryY; }
    public String translationKey() { return "dimension.martialarts." + id; }

    /**
     * Input is lower-cased with Locale.ROOT, so "Earthvein_Grotto" still matches; null or blank
     * input gives empty, and surrounding spaces are not trimmed.
     */
    public static Optional<SmallWorldType> byId(String id) {
        if (id == null || id.isBlank()) return Optional.empty();
        String normalized = id.toLowerCase(Locale.ROOT);
        for (SmallWorldType type : values()) {
            if (type.id.equals(normalized)) return Optional.of(type);
        }
        return Optional.empty();
    }

    public static Optional<SmallWorldType> forDimension(ResourceKey<Level> dimension) {
        if (dimension == null) return Optional.empty();
        for (SmallWorldType type : values()) {
            if (type.dimension.equals(dimension)) return Optional.of(type);
        }
        return Optional.empty();
    }

    public static boolean isSmallWorld(ResourceKey<Level> dimension) {
        return forDimension(dimension).isPresent();
    }

    public static int centerX(long cell) {
        return 8 + Math.floorMod(cell, CELLS_PER_ROW) * CELL_SPACING;
    }

    public static int centerZ(long cell) {
        return 8 + ((int) Math.floorDiv(cell, CELLS_PER_ROW)) * CELL_SPACING;
    }

    /**
     * Adding CELLS_PER_ROW (1024, half of CELL_SPACING) before the floor division rounds to the
     * nearest center. Cell 1025 has its center at x = z = 2056. Then (2056 - 8 + 1024) / 2048 = 1
     * on each axis, which gives 1 * 1024 + 1 = 1025 again. Any position from 1024 blocks below a
     * center to 1023 above it maps to that cell.
     */
    public static long cellAt(BlockPos pos) {
        long gridX = Math.floorDiv(pos.getX() - 8L + CELLS_PER_ROW, CELL_SPACING);
        long gridZ = Math.floorDiv(pos.getZ() - 8L + CELLS_PER_ROW, CELL_SPACING);
        return gridZ * CELLS_PER_ROW + gridX;
    }

    public BlockPos nominalSanctuary(long cell) {
        return new BlockPos(centerX(cell), sanctuaryY, centerZ(cell));
    }
}
