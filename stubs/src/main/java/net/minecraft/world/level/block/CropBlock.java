// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.neoforged.neoforge.common.CommonHooks;

/** A crop with ages 0..7: it needs light to stand and to grow, and grows one age on a lucky random tick. */
public class CropBlock extends Block {
    private static final IntegerProperty AGE = BlockStateProperties.AGE_7;
    /** One random tick in this many grows the crop. */
    private static final int GROWTH_CHANCE = 8;

    public CropBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(AGE);
    }

    public int getMaxAge() { return 7; }

    public int getAge(BlockState state) { return state.getValue(AGE); }

    public BlockState getStateForAge(int age) { return defaultBlockState().setValue(AGE, age); }

    public boolean isMaxAge(BlockState state) { return getAge(state) >= getMaxAge(); }

    /** The seed that plants this crop. */
    protected ItemLike getBaseSeedId() { return Items.WHEAT; }

    /** Farmland, which the stand-in does not have; the mod's crops name their own soil. */
    protected boolean mayPlaceOn(BlockState state, BlockGetter level, BlockPos pos) { return false; }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        return (level.getRawBrightness(pos, 0) >= 8 || level.canSeeSky(pos))
                && mayPlaceOn(level.getBlockState(pos.below()), level, pos.below());
    }

    @Override
    protected boolean isRandomlyTicking(BlockState state) { return !isMaxAge(state); }

    @Override
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        int age = getAge(state);
        if (age >= getMaxAge() || level.getRawBrightness(pos, 0) < 9) return;
        if (CommonHooks.canCropGrow(level, pos, state, random.nextInt(GROWTH_CHANCE) == 0)) {
            level.setBlock(pos, getStateForAge(age + 1), Block.UPDATE_CLIENTS);
            CommonHooks.fireCropGrowPost(level, pos, state);
        }
    }

    public boolean isValidBonemealTarget(LevelReader level, BlockPos pos, BlockState state) { return !isMaxAge(state); }

    public boolean isBonemealSuccess(Level level, RandomSource random, BlockPos pos, BlockState state) { return true; }

    public void performBonemeal(ServerLevel level, RandomSource random, BlockPos pos, BlockState state) {
        level.setBlock(pos, getStateForAge(Math.min(getMaxAge(), getAge(state) + 1)), Block.UPDATE_CLIENTS);
    }
}
