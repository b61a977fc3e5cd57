/*
 * Scores qi around a position on a 0 to 8 scale. The formation gathering multiplier maps to a
 * banded score, and a scan of a 9 by 9 by 5 box adds spirit stone weights and, in the nurturing
 * variant, points for spirit crops. densityScore sums both parts with a cap of 8, and
 * extraNaturalRolls turns that density into 0 to 3 extra rolls for herb ticks. The box scan stops
 * as soon as the local score reaches the cap.
 */
package com.jalvilix.martialarts.block;

import com.jalvilix.martialarts.formation.FormationNetwork;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Turns nearby qi sources (formation gathering, spirit stone blocks and, optionally, living
 * spirit crops) into a density score. Gathering density can grant up to three extra natural
 * growth checks in one random tick.
 */
public final class QiHerbGrowth {
    public static final int CRYSTAL_HORIZONTAL_RADIUS = 4;
    public static final int CRYSTAL_VERTICAL_RADIUS = 2;
    /**
     * 9 by 9 columns times 5 layers gives 405 positions.
     */
    public static final int MAX_CRYSTAL_SAMPLES =
            (CRYSTAL_HORIZONTAL_RADIUS * 2 + 1) * (CRYSTAL_HORIZONTAL_RADIUS * 2 + 1)
                    * (CRYSTAL_VERTICAL_RADIUS * 2 + 1);
    public static final int MAX_CRYSTAL_SCORE = 8;
    public static final int CROP_POINTS_PER_NURTURING_SCORE = 4;
    /**
     * 32 points at 4 per score point reach exactly the cap of 8.
     */
    public static final int MAX_NURTURING_CROP_POINTS = 32;
    public static final int MAX_EXTRA_NATURAL_ROLLS = 3;

    private QiHerbGrowth() {
    }

    public static int extraNaturalRolls(ServerLevel level, BlockPos herbPos) {
        float gatheringMultiplier = FormationNetwork.cultivationMultiplier(level, herbPos);
        return extraNaturalRolls(gatheringMultiplier, crystalScore(level, herbPos));
    }

    public static int extraNaturalRolls(float gatheringMultiplier, int crystalScore) {
        int density = densityScore(gatheringMultiplier, crystalScore);
        // Bands: density 0 gives no roll, 1 to 2 give one, 3 to 5 give two, 6 to 8 give three;
        // e.g. a multiplier of 3.0 scores 3, a crystal score of 4 adds 4, and density 7 gives
        // three rolls.
        if (density >= 6) {
            return MAX_EXTRA_NATURAL_ROLLS;
        }
        if (density >= 3) {
            return 2;
        }
        return density >= 1 ? 1 : 0;
    }

    public static int crystalScore(ServerLevel level, BlockPos herbPos) {
        return localSourceScore(level, herbPos, false);
    }

    public static int nurturingSourceScore(ServerLevel level, BlockPos center) {
        return localSourceScore(level, center, true);
    }

    public static int nurturingDensity(ServerLevel level, BlockPos center) {
        return densityScore(FormationNetwork.cultivationMultiplier(level, center),
                nurturingSourceScore(level, center));
    }

    public static int densityScore(float gatheringMultiplier, int localScore) {
        // The local score is clamped to 0..8 before adding, and the sum is capped at 8 again.
        return Math.min(MAX_CRYSTAL_SCORE,
                gatheringScore(gatheringMultiplier) + Math.max(0, Math.min(MAX_CRYSTAL_SCORE, localScore)));
    }

    private static int localSourceScore(ServerLevel level, BlockPos center, boolean includeLivingCrops) {
        int crystalScore = 0;
        int cropPoints = 0;
        BlockPos.MutableBlockPos sample = new BlockPos.MutableBlockPos();
        // Each loop level checks the combined score, so the scan quits as soon as it hits 8 and
        // skips the remaining blocks.
        for (int dx = -CRYSTAL_HORIZONTAL_RADIUS; dx <= CRYSTAL_HORIZONTAL_RADIUS
                && combinedSourceScore(crystalScore, cropPoints) < MAX_CRYSTAL_SCORE; dx++) {
            for (int dz = -CRYSTAL_HORIZONTAL_RADIUS; dz <= CRYSTAL_HORIZONTAL_RADIUS
                    && combinedSourceScore(crystalScore, cropPoints) < MAX_CRYSTAL_SCORE; dz++) {
                sample.set(center.getX() + dx, center.getY(), center.getZ() + dz);
                // Columns in unloaded chunks are skipped whole, so a herb near a chunk border can
                // score lower than the same layout fully loaded.
                if (!level.hasChunkAt(sample)) {
                    continue;
                }
                for (int dy = -CRYSTAL_VERTICAL_RADIUS; dy <= CRYSTAL_VERTICAL_RADIUS
                        && combinedSourceScore(crystalScore, cropPoints) < MAX_CRYSTAL_SCORE; dy++) {
                    sample.setY(center.getY() + dy);
                    // Layers beyond the world's build limits are skipped instead of read.
                    if (level.isOutsideBuildHeight(sample)) {
                        continue;
                    }
                    // The center block is sampled too, so in nurturing mode a spirit crop at the
                    // center counts toward its own score.
                    BlockState state = level.getBlockState(sample);
                    // One top stone (6) plus one high stone (4) already caps at 8.
                    crystalScore = Math.min(MAX_CRYSTAL_SCORE, crystalScore + crystalWeight(state));
                    if (includeLivingCrops) {
                        cropPoints = Math.min(MAX_NURTURING_CROP_POINTS,
                                cropPoints + spiritCropWeight(state));
                    }
                }
            }
        }
        return combinedSourceScore(crystalScore, cropPoints);
    }

    public static int crystalWeight(BlockState state) {
        if (state.is(ModBlocks.SPIRIT_STONE_BLOCK_TOP.get())) {
            return 6;
        }
        if (state.is(ModBlocks.SPIRIT_STONE_BLOCK_HIGH.get())) {
            return 4;
        }
        if (state.is(ModBlocks.SPIRIT_STONE_BLOCK_MEDIUM.get())) {
            return 2;
        }
        if (state.is(ModBlocks.SPIRIT_STONE_BLOCK_LOW.get())) {
            return 1;
        }
        return 0;
    }

    public static int spiritCropWeight(BlockState state) {
        if (!(state.getBlock() instanceof SpiritCropBlock crop)) {
            return 0;
        }
        // Mature crops give 2 points and growing ones 1; HerbCropBlock is a SpiritCropBlock, so
        // herbs count too.
        return crop.getAge(state) >= crop.getMaxAge() ? 2 : 1;
    }

    public static int cropNurturingScore(int cropPoints) {
        // Integer division: 7 points give 1 and 8 give 2.
        return Math.min(MAX_CRYSTAL_SCORE, Math.max(0, cropPoints) / CROP_POINTS_PER_NURTURING_SCORE);
    }

    private static int combinedSourceScore(int crystalScore, int cropPoints) {
        return Math.min(MAX_CRYSTAL_SCORE,
                Math.max(0, crystalScore) + cropNurturingScore(cropPoints));
    }

    private static int gatheringScore(float gatheringMultiplier) {
        // Bands: 8 or more gives 6, 5 up to 8 gives 5, 2.5 up to 5 gives 3, above 1 gives 2, and
        // exactly 1 or less gives 0.
        if (gatheringMultiplier >= 8.0F) {
            return 6;
        }
        if (gatheringMultiplier >= 5.0F) {
            return 5;
        }
        if (gatheringMultiplier >= 2.5F) {
            return 3;
        }
        return gatheringMultiplier > 1.0F ? 2 : 0;
    }
}
