/*
 * The block half of the alchemy furnace. It creates a PillFurnaceBlockEntity for each placed
 * furnace and hooks that entity's static serverTick into the server tick loop. An empty-hand use
 * on the server opens the entity as a menu. Its block state holds only the LIT flag, which the
 * entity's tick sets. The codec, render shape and state definition are the wiring BaseEntityBlock
 * needs.
 */
package com.jalvilix.martialarts.block;

import com.jalvilix.martialarts.block.entity.ModBlockEntities;
import com.jalvilix.martialarts.block.entity.PillFurnaceBlockEntity;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

/**
 * Alchemy furnace. Ingredients, heat and refining live in PillFurnaceBlockEntity; the block opens
 * its menu and glows while LIT.
 */
public final class PillFurnaceBlock extends BaseEntityBlock {
    /**
     * simpleCodec rebuilds the block from its Properties alone; codec() below hands this out as
     * BaseEntityBlock requires.
     */
    public static final MapCodec<PillFurnaceBlock> CODEC = simpleCodec(PillFurnaceBlock::new);
    /**
     * Set by PillFurnaceBlockEntity.serverTick while heat remains; ModBlocks gives a lit furnace
     * light 11.
     */
    public static final BooleanProperty LIT = BlockStateProperties.LIT;

    public PillFurnaceBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // A newly placed furnace starts cold.
        registerDefaultState(stateDefinition.any().setValue(LIT, false));
    }

    @Override
    protected MapCodec<PillFurnaceBlock> codec() { return CODEC; }

    /**
     * Each placed furnace gets its own entity holding ingredients and heat. The ticker and
     * useWithoutItem look it up again at this position.
     */
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new PillFurnaceBlockEntity(pos, state);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }

    /**
     * createTickerHelper returns a ticker only when type is the furnace entity type registered in
     * ModBlockEntities, and null for any other type. The lambda's cast to ServerLevel cannot fail,
     * because this branch is taken only for a ServerLevel.
     */
    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Refining runs only on the server; clients get no ticker.
        return level instanceof ServerLevel ? createTickerHelper(type, ModBlockEntities.PILL_FURNACE.get(),
                (tickLevel, tickPos, tickState, furnace) -> PillFurnaceBlockEntity.serverTick((ServerLevel) tickLevel, tickPos, tickState, furnace)) : null;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The client reports success without opening anything; the menu is opened on the server
        // and reaches the client from there.
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        // If the entity at pos is missing or of another kind, no menu opens, but the use still
        // counts as handled.
        if (player instanceof ServerPlayer serverPlayer && level.getBlockEntity(pos) instanceof PillFurnaceBlockEntity furnace) {
            serverPlayer.openMenu(furnace);
        }
        return InteractionResult.SUCCESS_SERVER;
    }

    /**
     * This is called while the block is being constructed, before the constructor body runs. LIT
     * must be added here, or setting it on the default state in the constructor would fail.
     */
    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(LIT); }
}
