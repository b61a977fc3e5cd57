/*
 * Extends the spirit crop with a second growth phase: once the stem is at max age, random ticks
 * advance an aging step from 0 to 4 instead of the age. Before maturity, each random tick runs the
 * normal crop tick and then up to three extra ones, the count taken from QiHerbGrowth's nearby qi
 * density, with particles when those extra rolls added growth. Using the block with an empty hand
 * reports the growth percent, the aging percent or the aged state to the player. agingStep and
 * isAged read 0 and false for states of other blocks, so callers can pass any state.
 */
package com.jalvilix.martialarts.block;

import com.jalvilix.martialarts.core.PlayerFeedback;

import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.common.CommonHooks;

public class HerbCropBlock extends SpiritCropBlock {
    public static final int MAX_AGING_STEP = 4;
    public static final int AGING_ROLL_BOUND = 8;
    /**
     * Aging runs 0 to 4, and the percent shown is the step times 25.
     */
    public static final IntegerProperty AGING = IntegerProperty.create("aging", 0, MAX_AGING_STEP);
    private static final PlayerFeedback.FeedbackKey INSPECTION_FEEDBACK =
            PlayerFeedback.key("herb", "inspection");

    public HerbCropBlock(Properties properties, Supplier<? extends ItemLike> seed) {
        super(properties, seed);
        // New herbs start unaged.
        registerDefaultState(defaultBlockState().setValue(AGING, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(AGING);
    }

    @Override
    public BlockState getStateForAge(int age) {
        // Every age state, including a freshly planted one, carries aging 0, so aging only begins
        // after the stem matures.
        return super.getStateForAge(age).setValue(AGING, 0);
    }

    @Override
    public boolean isRandomlyTicking(BlockState state) {
        // Once the stem reaches maturity the state becomes inert — unless there is still
        // aging left to simulate. Keeps the random-tick cost at zero for finished herbs.
        return getAge(state) < getMaxAge() || agingStep(state) < MAX_AGING_STEP;
    }

    @Override
    public void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (getAge(state) >= getMaxAge()) {
            // Same light threshold as the vanilla crop tick, with a one-in-eight chance per random
            // tick when bright enough; the NeoForge hook can still force or deny growth.
            boolean defaultGrowth = level.getRawBrightness(pos, 0) >= 9 && random.nextInt(AGING_ROLL_BOUND) == 0;
            if (!CommonHooks.canCropGrow(level, pos, state, defaultGrowth)) {
                return;
            }
            BlockState advanced = advanceAgingState(state);
            // advanceAgingState returns the same instance when nothing changes, so the identity
            // check skips the write and the particles at step 4. UPDATE_CLIENTS sends the new
            // state to clients without neighbor updates.
            if (advanced != state && level.setBlock(pos, advanced, Block.UPDATE_CLIENTS)) {
                CommonHooks.fireCropGrowPost(level, pos, state);
                // Eight particles mark reaching step 4; two mark the earlier steps.
                int count = isAged(advanced) ? 8 : 2;
                level.sendParticles(ParticleTypes.END_ROD,
                        pos.getX() + 0.5, pos.getY() + 0.45, pos.getZ() + 0.5,
                        count, 0.18, 0.16, 0.18, 0.0);
            }
            return;
        }
        super.randomTick(state, level, pos, random);
        // The base tick may have advanced or replaced the block, so the state is read again rather
        // than reusing the parameter.
        BlockState current = level.getBlockState(pos);
        if (!current.is(this) || getAge(current) >= getMaxAge()) {
            return;
        }
        // The baseline is taken after the base tick, so the particles below show only growth from
        // the extra rolls; e.g. age 3 after the base tick and 4 after the extra rolls emits them.
        int before = getAge(current);
        int extraRolls = QiHerbGrowth.extraNaturalRolls(level, pos);
        for (int roll = 0; roll < extraRolls; roll++) {
            // Read again on each pass because each roll can advance the age or remove the block;
            // the loop stops at maturity, so extra rolls never spill into aging.
            current = level.getBlockState(pos);
            if (!current.is(this) || getAge(current) >= getMaxAge()) {
                break;
            }
            super.randomTick(current, level, pos, random);
        }
        current = level.getBlockState(pos);
        if (current.is(this) && getAge(current) > before) {
            level.sendParticles(ParticleTypes.END_ROD,
                    pos.getX() + 0.5, pos.getY() + 0.45, pos.getZ() + 0.5,
                    2, 0.16, 0.12, 0.16, 0.0);
        }
    }

    public BlockState advanceAgingState(BlockState state) {
        // Only a mature instance of this block ages; any other state comes back as the same
        // instance.
        if (!state.is(this) || getAge(state) < getMaxAge()) {
            return state;
        }
        int step = agingStep(state);
        return step >= MAX_AGING_STEP ? state : state.setValue(AGING, step + 1);
    }

    public static int agingStep(BlockState state) {
        // States without the property, from other blocks, count as step 0.
        return state.hasProperty(AGING) ? state.getValue(AGING) : 0;
    }

    public static int agingPercent(BlockState state) {
        // Integer math: step 1 gives 25 and step 3 gives 75.
        return agingStep(state) * 100 / MAX_AGING_STEP;
    }

    public static boolean isAged(BlockState state) {
        return state.hasProperty(AGING) && agingStep(state) >= MAX_AGING_STEP;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        if (player instanceof ServerPlayer serverPlayer) {
            Component herbName = getName();
            Component message;
            if (getAge(state) < getMaxAge()) {
                // Integer division truncates; with a max age of 7, age 3 reports 42.
                int growth = getAge(state) * 100 / getMaxAge();
                message = Component.translatable("message.martialarts.herb_status.growing", herbName, growth)
                        .withStyle(ChatFormatting.GREEN);
            } else if (isAged(state)) {
                message = Component.translatable("message.martialarts.herb_status.aged", herbName)
                        .withStyle(ChatFormatting.GOLD);
            } else {
                message = Component.translatable("message.martialarts.herb_status.mature", herbName,
                        agingPercent(state)).withStyle(ChatFormatting.AQUA);
            }
            // The token joins the packed position, age and aging step, so it changes whenever the
            // herb's stage or location changes.
            String stateToken = pos.asLong() + ":" + getAge(state) + ":" + agingStep(state);
            PlayerFeedback.status(serverPlayer, INSPECTION_FEEDBACK, stateToken,
                    PlayerFeedback.Priority.AMBIENT, message);
        }
        // SUCCESS is returned on both sides, so the client also consumes the click even though
        // only the server builds a message.
        return InteractionResult.SUCCESS;
    }
}
