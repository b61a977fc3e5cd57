package com.jalvilix.martialarts.block;

import com.jalvilix.martialarts.worldgen.smallworld.SmallWorldService;
import com.jalvilix.martialarts.worldgen.smallworld.SmallWorldType;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The reversion gate at the centre of a small world's shrine, placed by SmallWorldService. Using
 * it takes the player back to where they entered from.
 */
public final class SmallWorldReturnAnchorBlock extends Block {
    public SmallWorldReturnAnchorBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        // The gate works only inside a small world, where the player's return origin is kept.
        if (!(player instanceof ServerPlayer serverPlayer) || !SmallWorldType.isSmallWorld(level.dimension())) {
            return InteractionResult.FAIL;
        }
        return SmallWorldService.returnPlayer(serverPlayer, true) ? InteractionResult.SUCCESS_SERVER : InteractionResult.FAIL;
    }
}
