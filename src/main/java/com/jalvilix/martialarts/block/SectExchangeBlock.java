/*
 * Ties a shop-counter block to a SectExchangeBlockEntity. When a server player places it, the
 * entity's bind is called with that player. An empty-hand use opens the entity as a menu only if
 * canAccess accepts the user. A refused user gets a translated message carrying the entity's
 * boundSectName, and the use fails. The client side answers SUCCESS and leaves every check to the
 * server.
 */
package com.jalvilix.martialarts.block;

import com.jalvilix.martialarts.block.entity.SectExchangeBlockEntity;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

/**
 * A sect's shop counter. SectExchangeBlockItem lets only a sect manager place it inside their
 * sect's boundary; placing binds it to that sect, and only members of the bound sect open it.
 */
public final class SectExchangeBlock extends BaseEntityBlock {
    /**
     * simpleCodec recreates the block from its Properties only; the sect binding lives in the
     * entity, not in the block or its codec.
     */
    public static final MapCodec<SectExchangeBlock> CODEC = simpleCodec(SectExchangeBlock::new);

    public SectExchangeBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<SectExchangeBlock> codec() { return CODEC; }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // The entity holds the bound sect and the shop contents; placement and use both find it by
        // this position.
        return new SectExchangeBlockEntity(pos, state);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // The placer's sect becomes the exchange's owner; bind re-checks the placement rules.
        if (placer instanceof ServerPlayer player && level.getBlockEntity(pos) instanceof SectExchangeBlockEntity exchange) {
            exchange.bind(player);
        }
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        // A non-server player or a missing or foreign entity fails the use at once, with no
        // message.
        if (!(player instanceof ServerPlayer serverPlayer)
                || !(level.getBlockEntity(pos) instanceof SectExchangeBlockEntity exchange)) {
            return InteractionResult.FAIL;
        }
        // Access is asked of the entity on every use, so it follows the entity's bound sect as it
        // stands at that moment.
        if (!exchange.canAccess(serverPlayer)) {
            serverPlayer.sendSystemMessage(Component.translatable("message.martialarts.sect_exchange.access_denied",
                    exchange.boundSectName()));
            return InteractionResult.FAIL;
        }
        // Reached only after canAccess passed; the entity itself serves as the menu provider.
        serverPlayer.openMenu(exchange);
        return InteractionResult.SUCCESS_SERVER;
    }
}
