/*
 * Places the sect exchange block, but on the server it refuses unless a server player is placing
 * it and SectExchangeBlockEntity.canPlaceAt allows that player at the clicked position. A refusal
 * returns false and messages the player when there is one. On the client the vanilla placement
 * runs unchanged.
 */
package com.jalvilix.martialarts.item;

import com.jalvilix.martialarts.block.entity.SectExchangeBlockEntity;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class SectExchangeBlockItem extends BlockItem {
    public SectExchangeBlockItem(Block block, Item.Properties properties) {
        super(block, properties);
    }

    @Override
    protected boolean placeBlock(BlockPlaceContext context, BlockState state) {
        // On the server, only a player allowed at the clicked position may place the exchange.
        if (!context.getLevel().isClientSide() && (!(context.getPlayer() instanceof ServerPlayer player)
                || !SectExchangeBlockEntity.canPlaceAt(player, context.getClickedPos()))) {
            // Placement without a server player is refused without a message.
            if (context.getPlayer() instanceof ServerPlayer player) {
                player.sendSystemMessage(Component.translatable(
                        "message.martialarts.sect_exchange.place_denied"));
            }
            return false;
        }
        return super.placeBlock(context, state);
    }
}
