/*
 * Defines a small flame block whose block state holds a temperament (calm, balanced or violent).
 * Using an empty flame vessel on it checks the player's whole inventory for that temperament's
 * offerings, then takes the vessel and the offerings, unless the player has instant-build
 * abilities. It then gives the matching bound flame item, dropping it when the inventory has no
 * room, and removes the block with particles, a sound and a chat message. The offering list and
 * the reward come from two switch expressions with no default, so each new temperament needs a
 * case in both.
 */
package com.jalvilix.martialarts.block;

import com.jalvilix.martialarts.item.ModItems;
import com.mojang.serialization.MapCodec;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class WildSpiritualFlameBlock extends Block {
    public static final MapCodec<WildSpiritualFlameBlock> CODEC = simpleCodec(WildSpiritualFlameBlock::new);
    /**
     * Stored in block state, so each placed flame keeps its own temperament; the constructor makes
     * CALM the default.
     */
    public static final EnumProperty<SpiritualFlameTemperament> TEMPERAMENT = EnumProperty.create("temperament", SpiritualFlameTemperament.class);
    /**
     * A box spanning 3 to 13 pixels on both horizontal axes and 0 to 14 pixels high, so the block
     * is narrower and shorter than a full cube.
     */
    private static final VoxelShape SHAPE = Block.box(3.0, 0.0, 3.0, 13.0, 14.0, 13.0);

    public WildSpiritualFlameBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // This only works because createBlockStateDefinition has already added TEMPERAMENT while
        // the superclass was being built.
        registerDefaultState(defaultBlockState().setValue(TEMPERAMENT, SpiritualFlameTemperament.CALM));
    }

    @Override
    protected MapCodec<WildSpiritualFlameBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(TEMPERAMENT);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                          Player player, InteractionHand hand, BlockHitResult hit) {
        // For any other item, the use falls through to the empty-hand interaction, so ordinary
        // items are not blocked.
        if (!stack.is(ModItems.EMPTY_FLAME_VESSEL.get())) {
            return InteractionResult.TRY_WITH_EMPTY_HAND;
        }
        // The client only reports success so the hand swings; all checks and changes happen on the
        // server.
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        if (!(player instanceof ServerPlayer serverPlayer) || !(level instanceof ServerLevel serverLevel)) {
            return InteractionResult.FAIL;
        }

        SpiritualFlameTemperament temperament = state.getValue(TEMPERAMENT);
        List<Offering> offerings = offerings(temperament);
        // Every offering is checked before anything is taken, and the first shortfall stops the
        // use, so a failed attempt costs nothing, not even the vessel.
        for (Offering offering : offerings) {
            if (count(serverPlayer, offering.item()) < offering.count()) {
                serverPlayer.sendSystemMessage(Component.translatable(
                        "message.martialarts.spiritual_flame_offering_missing",
                        offering.count(), new ItemStack(offering.item()).getHoverName()));
                return InteractionResult.FAIL;
            }
        }

        // Instant-build players keep the vessel and the offerings but still receive the flame.
        if (!serverPlayer.getAbilities().instabuild) {
            stack.shrink(1);
            for (Offering offering : offerings) {
                consume(serverPlayer, offering);
            }
        }

        ItemStack captured = new ItemStack(boundFlame(temperament));
        // Taken before adding, since adding to the inventory empties the stack
        Component flameName = captured.getHoverName();
        // When add cannot place the whole stack, the rest is dropped at the player, so the flame
        // is never lost.
        if (!serverPlayer.getInventory().add(captured)) {
            serverPlayer.drop(captured, false);
        }
        // Removing the block makes each wild flame a one-time catch.
        serverLevel.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        serverLevel.sendParticles(ParticleTypes.END_ROD, pos.getX() + 0.5, pos.getY() + 0.7,
                pos.getZ() + 0.5, 18, 0.25, 0.35, 0.25, 0.02);
        serverLevel.playSound(null, pos, SoundEvents.FIRECHARGE_USE, SoundSource.BLOCKS, 0.9F, 1.15F);
        serverPlayer.sendSystemMessage(Component.translatable(
                "message.martialarts.spiritual_flame_bound", flameName));
        return InteractionResult.SUCCESS_SERVER;
    }

    private static List<Offering> offerings(SpiritualFlameTemperament temperament) {
        return switch (temperament) {
            case CALM -> List.of(new Offering(ModItems.MOONDEW_ORCHID_MATURE.get(), 1),
                    new Offering(ModItems.SPIRIT_ESSENCE.get(), 4));
            case BALANCED -> List.of(new Offering(ModItems.SPIRIT_STONE_MEDIUM.get(), 1),
                    new Offering(ModItems.SPIRIT_ESSENCE.get(), 4));
            case VIOLENT -> List.of(new Offering(ModItems.PHOENIX_FEATHER.get(), 1),
                    new Offering(ModItems.SPIRIT_STONE_HIGH.get(), 1));
        };
    }

    private static Item boundFlame(SpiritualFlameTemperament temperament) {
        return switch (temperament) {
            case CALM -> ModItems.STILLWATER_MOON_FLAME.get();
            case BALANCED -> ModItems.EARTHHEART_FLAME.get();
            case VIOLENT -> ModItems.VERMILION_TRIBULATION_FLAME.get();
        };
    }

    /**
     * Totals matching items across every slot the inventory reports, so split stacks add up; for
     * example, 3 and 2 spirit essence give 5, which meets an offering of 4.
     */
    private static int count(ServerPlayer player, Item item) {
        int result = 0;
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack.is(item)) {
                result += stack.getCount();
            }
        }
        return result;
    }

    /**
     * Takes from slots in order until the count is met; for example, needing 4 from stacks of 3
     * and 2 takes 3, then 1, leaving 1. It relies on count having confirmed that there is enough
     * first.
     */
    private static void consume(ServerPlayer player, Offering offering) {
        int remaining = offering.count();
        for (int slot = 0; slot < player.getInventory().getContainerSize() && remaining > 0; slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack.is(offering.item())) {
                int taken = Math.min(remaining, stack.getCount());
                stack.shrink(taken);
                remaining -= taken;
            }
        }
    }

    private record Offering(Item item, int count) {}
}
