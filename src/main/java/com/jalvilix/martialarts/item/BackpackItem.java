package com.jalvilix.martialarts.item;

import com.jalvilix.martialarts.core.AccessorySlot;
import com.jalvilix.martialarts.inventory.BackpackMenu;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

/**
 * A two-row backpack whose contents live in the stack's container component. Using it opens it;
 * sneak-using wears it in the accessory slot, where the backpack key opens it.
 */
public final class BackpackItem extends Item {
    public BackpackItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        if (!(player instanceof ServerPlayer serverPlayer)) return InteractionResult.PASS;
        if (player.isShiftKeyDown()) {
            if (AccessorySlot.equip(serverPlayer, hand)) {
                serverPlayer.sendSystemMessage(Component.translatable("message.martialarts.backpack_equipped"));
            }
        } else {
            BackpackMenu.openHeld(serverPlayer, hand);
        }
        return InteractionResult.SUCCESS_SERVER;
    }
}
