/*
 * A flat cushion block whose only behaviour is the empty-hand use: on the server it passes the
 * player and the cushion's position to Cultivation.start, while the client reports success at once
 * without starting anything itself.
 */
package com.jalvilix.martialarts.block;

import com.jalvilix.martialarts.core.Cultivation;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A low cushion to meditate on. Using it seats the player on it in meditation; Cultivation checks
 * whether meditation is allowed and counts the cushion in its meditation scan.
 */
public class MeditationCushionBlock extends Block {
    /**
     * Covers x and z from 1 to 15 and is 4 pixels high: a low pad set one pixel in from each side.
     */
    private static final VoxelShape SHAPE = Block.box(1.0, 0.0, 1.0, 15.0, 4.0, 15.0);

    public MeditationCushionBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The client only acknowledges the use; meditation is started from the server branch
        // below.
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        // A non-server player object gets PASS, so this block does not consume the use.
        if (!(player instanceof ServerPlayer serverPlayer)) return InteractionResult.PASS;
        Cultivation.start(serverPlayer, pos);
        // The use counts as handled whatever Cultivation.start decides; whether meditation is
        // allowed is judged there.
        return InteractionResult.SUCCESS_SERVER;
    }
}
