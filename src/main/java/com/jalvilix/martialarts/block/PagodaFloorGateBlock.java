/*
 * Routes two kinds of use on the gate to PagodaService, on the server only. Holding a lead calls
 * releaseNearestCreature. An empty hand calls moveStory with +1, or with -1 while sneaking. Each
 * service call's boolean result becomes SUCCESS_SERVER or FAIL. The client answers SUCCESS without
 * calling the service, so the outcome is decided on the server.
 */
package com.jalvilix.martialarts.block;

import com.jalvilix.martialarts.artifact.PagodaService;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The gate on each story of the pagoda interior, placed by PagodaService. Using it climbs one story
 * (sneaking descends; below the first story leads out); the owner uses a lead on it to release the
 * nearest kept creature.
 */
public final class PagodaFloorGateBlock extends Block {
    public PagodaFloorGateBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hit) {
        // Any held item other than a lead returns TRY_WITH_EMPTY_HAND. The game then falls through
        // to useWithoutItem, and the gate moves the player a story as if the hand were empty.
        if (!stack.is(Items.LEAD)) return InteractionResult.TRY_WITH_EMPTY_HAND;
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        if (!(player instanceof ServerPlayer serverPlayer)) return InteractionResult.FAIL;
        // Whether a creature is near enough, and whether the user may release it, is left to
        // PagodaService; false fails the use.
        return PagodaService.releaseNearestCreature(serverPlayer, pos) ? InteractionResult.SUCCESS_SERVER : InteractionResult.FAIL;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        if (!(player instanceof ServerPlayer serverPlayer)) return InteractionResult.FAIL;
        // The sign alone picks the way: 1 climbs and -1 descends. What lies beyond the top or
        // bottom story is PagodaService's to decide.
        int direction = player.isShiftKeyDown() ? -1 : 1;
        return PagodaService.moveStory(serverPlayer, pos, direction) ? InteractionResult.SUCCESS_SERVER : InteractionResult.FAIL;
    }
}
