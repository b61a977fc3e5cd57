/*
 * Places canopy leaves for the three spirit tree shapes. The codec serializes the base radius and
 * offset together with the shape. createFoliage switches on the shape and calls one builder per
 * shape. Each builder raises the attachment position by the offset and lays two or three leaf rows
 * at y 0, -1 and -2 below it. The builders read the attachment's radiusOffset as a style selector
 * rather than a radius change. shouldSkipLocation then trims each row into a round disk, or for
 * ironwood a square with clipped corners. foliageHeight reports the row count.
 */
package com.jalvilix.martialarts.worldgen.tree;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.util.valueproviders.IntProvider;
import net.minecraft.world.level.LevelSimulatedReader;
import net.minecraft.world.level.levelgen.feature.configurations.TreeConfiguration;
import net.minecraft.world.level.levelgen.feature.foliageplacers.FoliagePlacer;
import net.minecraft.world.level.levelgen.feature.foliageplacers.FoliagePlacerType;

/**
 * Species-specific canopy layers shared by all spiritual trees.
 */
public final class SpiritTreeFoliagePlacer extends FoliagePlacer {
    public static final int GINKGO_MAX_LEAF_PLACEMENTS = 174;
    public static final int PINE_MAX_LEAF_PLACEMENTS = 186;
    public static final int IRONWOOD_MAX_LEAF_PLACEMENTS = 174;
    public static final int MAX_CROWN_RADIUS_INSET = 1;

    public static final MapCodec<SpiritTreeFoliagePlacer> CODEC = RecordCodecBuilder.mapCodec(instance -> foliagePlacerParts(instance)
            .and(SpiritTreeShape.CODEC.fieldOf("shape").forGetter(placer -> placer.shape))
            .apply(instance, SpiritTreeFoliagePlacer::new));

    private final SpiritTreeShape shape;

    public SpiritTreeFoliagePlacer(IntProvider radius, IntProvider offset, SpiritTreeShape shape) {
        super(radius, offset);
        this.shape = shape;
    }

    public SpiritTreeShape shape() {
        return shape;
    }

    @Override
    protected FoliagePlacerType<?> type() {
        return ModSpiritTreePlacers.SPIRIT_TREE_FOLIAGE.get();
    }

    @Override
    protected void createFoliage(LevelSimulatedReader level, FoliageSetter foliageSetter, RandomSource random,
                                 TreeConfiguration config, int treeHeight, FoliageAttachment foliageAttachment,
                                 int foliageHeight, int leafRadius, int offset) {
        switch (shape) {
            case GINKGO -> createGinkgoFan(level, foliageSetter, random, config, foliageAttachment, leafRadius, offset);
            case PINE -> createPineTier(level, foliageSetter, random, config, foliageAttachment, offset);
            case IRONWOOD -> createIronwoodUmbrella(level, foliageSetter, random, config, foliageAttachment, leafRadius, offset);
        }
    }

    private void createGinkgoFan(LevelSimulatedReader level, FoliageSetter foliageSetter, RandomSource random,
                                 TreeConfiguration config, FoliageAttachment attachment, int leafRadius, int offset) {
        BlockPos center = attachment.pos().above(offset);
        // The style decides the layer profile. Style 1 is a fan that flares wider in the middle,
        // style 2 is a flatter shelf, and any other value is a small tuft.
        int style = attachment.radiusOffset();
        if (style == 1) {
            int upperRadius = Math.max(1, leafRadius - 1 - random.nextInt(2));
            placeLeavesRow(level, foliageSetter, random, config, center, upperRadius, 0, false);
            // With leafRadius 3, style 1 gives a top row of radius 1 or 2, a middle row of radius
            // 4 and a single-ring bottom of radius 1.
            placeLeavesRow(level, foliageSetter, random, config, center, leafRadius + 1, -1, false);
            placeLeavesRow(level, foliageSetter, random, config, center, 1, -2, false);
        } else if (style == 2) {
            int shelfRadius = Math.max(1, leafRadius - random.nextInt(2));
            placeLeavesRow(level, foliageSetter, random, config, center, shelfRadius, 0, false);
            placeLeavesRow(level, foliageSetter, random, config, center, leafRadius, -1, false);
            placeLeavesRow(level, foliageSetter, random, config, center, 1, -2, false);
        } else {
            placeLeavesRow(level, foliageSetter, random, config, center, 1, 0, false);
            // nextInt(2) may return 0. A zero-radius row places just the one center leaf, because
            // shouldSkipLocation never skips at radius 0.
            placeLeavesRow(level, foliageSetter, random, config, center, random.nextInt(2), -1, false);
        }
    }

    private void createPineTier(LevelSimulatedReader level, FoliageSetter foliageSetter, RandomSource random,
                                TreeConfiguration config, FoliageAttachment attachment, int offset) {
        BlockPos center = attachment.pos().above(offset);
        // The tier radius is clamped to 1..4. For radiusOffset 3 the lower row has radius 2 or 3,
        // and the top row stays at radius 1 because max(1, 3 - 2) = 1.
        int tierRadius = Math.max(1, Math.min(4, attachment.radiusOffset()));
        int variedRadius = Math.max(1, tierRadius - random.nextInt(2));
        placeLeavesRow(level, foliageSetter, random, config, center, Math.max(1, variedRadius - 2), 0, false);
        placeLeavesRow(level, foliageSetter, random, config, center, variedRadius, -1, false);
    }

    private void createIronwoodUmbrella(LevelSimulatedReader level, FoliageSetter foliageSetter, RandomSource random,
                                        TreeConfiguration config, FoliageAttachment attachment, int leafRadius, int offset) {
        BlockPos center = attachment.pos().above(offset);
        // A radiusOffset of exactly 3 marks the slimmer tip cluster. Every other value builds the
        // broad three-row umbrella.
        boolean tipCluster = attachment.radiusOffset() == 3;
        if (tipCluster) {
            int slimRadius = Math.max(1, leafRadius - 1 - random.nextInt(2));
            placeLeavesRow(level, foliageSetter, random, config, center, slimRadius, 0, false);
            placeLeavesRow(level, foliageSetter, random, config, center, leafRadius - 1, -1, false);
            placeLeavesRow(level, foliageSetter, random, config, center, 1, -2, false);
        } else {
            int upperRadius = Math.max(1, leafRadius - 1 - random.nextInt(2));
            int lowerRadius = Math.max(1, leafRadius - 1 - random.nextInt(2));
            placeLeavesRow(level, foliageSetter, random, config, center, upperRadius, 0, false);
            placeLeavesRow(level, foliageSetter, random, config, center, leafRadius, -1, false);
            placeLeavesRow(level, foliageSetter, random, config, center, lowerRadius, -2, false);
        }
    }

    @Override
    public int foliageHeight(RandomSource random, int treeHeight, TreeConfiguration config) {
        return switch (shape) {
            // These counts match the most rows each builder places: three for ginkgo and ironwood,
            // two for pine.
            case GINKGO, IRONWOOD -> 3;
            case PINE -> 2;
        };
    }

    @Override
    protected boolean shouldSkipLocation(RandomSource random, int dx, int y, int dz, int currentRadius,
                                         boolean doubleTrunk) {
        // Radius 0 or less keeps the single center position, so tiny rows are never emptied.
        if (currentRadius <= 0) {
            return false;
        }
        // IRONWOOD layers are squares with only the corners trimmed; other shapes use round disks.
        if (shape == SpiritTreeShape.IRONWOOD) {
            // The base placer passes non-negative offsets, so this check removes all four corners.
            // A radius-2 row keeps 21 of its 25 positions.
            return dx == currentRadius && dz == currentRadius;
        }
        // This is a Euclidean disk. At radius 2, (2,0) is kept because 4 <= 4, while (2,1) is
        // dropped because 5 > 4, which leaves 13 leaves in the row.
        return dx * dx + dz * dz > currentRadius * currentRadius;
    }

    public static int maximumLeafPlacements(SpiritTreeShape shape) {
        return switch (shape) {
            case GINKGO -> GINKGO_MAX_LEAF_PLACEMENTS;
            case PINE -> PINE_MAX_LEAF_PLACEMENTS;
            case IRONWOOD -> IRONWOOD_MAX_LEAF_PLACEMENTS;
        };
    }
}
