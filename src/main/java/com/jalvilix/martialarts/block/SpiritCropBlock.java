/*
 * Crop that can only sit on spiritual soil and can't be bone-mealed; apart from random ticks,
 * attemptSpiritualRainGrowth can grow it by running one vanilla crop growth check and reporting
 * whether the age rose.
 */
package com.jalvilix.martialarts.block;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;

public class SpiritCropBlock extends CropBlock {
    /**
     * Resolved on each getBaseSeedId call, so the seed item need not exist when the block is
     * built.
     */
    private final Supplier<? extends ItemLike> seed;

    public SpiritCropBlock(Properties properties, Supplier<? extends ItemLike> seed) {
        super(properties);
        this.seed = seed;
    }

    @Override
    protected boolean mayPlaceOn(BlockState state, BlockGetter level, BlockPos pos) {
        return state.is(ModBlocks.SPIRITUAL_SOIL.get());
    }

    @Override
    protected ItemLike getBaseSeedId() {
        return seed.get();
    }

    /**
     * The three bone meal methods are final, so subclasses such as HerbCropBlock cannot turn bone
     * meal back on.
     */
    @Override
    public final boolean isValidBonemealTarget(LevelReader level, BlockPos pos, BlockState state) {
        return false;
    }

    @Override
    public final boolean isBonemealSuccess(Level level, RandomSource random, BlockPos pos, BlockState state) {
        return false;
    }

    @Override
    public final void performBonemeal(ServerLevel level, RandomSource random, BlockPos pos, BlockState state) {
    }

    public final boolean attemptSpiritualRainGrowth(ServerLevel level, BlockPos pos, BlockState state,
                                                    RandomSource random) {
        if (!state.is(this)) {
            return false;
        }
        int before = getAge(state);
        if (before >= getMaxAge()) {
            return false;
        }
        // Calls CropBlock's tick directly, bypassing HerbCropBlock's override with its extra rolls
        // and aging.
        super.randomTick(state, level, pos, random);
        BlockState after = level.getBlockState(pos);
        // Read again because the tick may have replaced the block; false when the growth chance
        // failed.
        return after.is(this) && getAge(after) > before;
    }
}
