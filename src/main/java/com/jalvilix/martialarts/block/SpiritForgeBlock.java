/*
 * The block half of the spirit forge. It gives every placed forge a SpiritForgeBlockEntity, which
 * owns the inputs and heat. On the server it wires that entity's static serverTick in as the
 * ticker. An empty-hand use opens the entity as a menu. The only block-state property is LIT,
 * written by the entity's tick, while the codec and render shape satisfy BaseEntityBlock.
 */
package com.jalvilix.martialarts.block;

import com.jalvilix.martialarts.block.entity.ModBlockEntities;
import com.jalvilix.martialarts.block.entity.SpiritForgeBlockEntity;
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
 * Forge for spirit alloys and refined gear. Inputs, heat and smelting live in
 * SpiritForgeBlockEntity; the block opens its menu and glows while LIT.
 */
public final class SpiritForgeBlock extends BaseEntityBlock {
    /**
     * Built with simpleCodec, so the block is recreated from its Properties with no extra fields;
     * codec() returns this instance.
     */
    public static final MapCodec<SpiritForgeBlock> CODEC = simpleCodec(SpiritForgeBlock::new);
    /**
     * Set by SpiritForgeBlockEntity.serverTick while the forge burns; ModBlocks gives a lit forge
     * light 13.
     */
    public static final BooleanProperty LIT = BlockStateProperties.LIT;

    public SpiritForgeBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // A newly placed forge starts cold.
        registerDefaultState(stateDefinition.any().setValue(LIT, false));
    }

    @Override
    protected MapCodec<SpiritForgeBlock> codec() { return CODEC; }

    /**
     * One entity per forge position. getTicker and useWithoutItem find it again through the level
     * at the same pos.
     */
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SpiritForgeBlockEntity(pos, state);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }

    /**
     * createTickerHelper checks type against the forge entity type registered in ModBlockEntities
     * and yields null on a mismatch. The lambda may cast to ServerLevel because the branch only
     * runs when level is one.
     */
    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Smelting runs only on the server; clients get no ticker.
        return level instanceof ServerLevel ? createTickerHelper(type, ModBlockEntities.SPIRIT_FORGE.get(),
                (tickLevel, tickPos, tickState, forge) -> SpiritForgeBlockEntity.serverTick((ServerLevel) tickLevel, tickPos, tickState, forge)) : null;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // On the client the use is acknowledged only; the server opens the menu.
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        // If the entity at pos is missing or of another kind, nothing opens, yet the use is still
        // reported as handled.
        if (player instanceof ServerPlayer serverPlayer && level.getBlockEntity(pos) instanceof SpiritForgeBlockEntity forge) {
            serverPlayer.openMenu(forge);
        }
        return InteractionResult.SUCCESS_SERVER;
    }

    /**
     * Runs during construction, before the constructor sets the default state. Without LIT
     * registered here, setting LIT to false in the constructor would fail.
     */
    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(LIT); }
}
