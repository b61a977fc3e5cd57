/*
 * Ring item whose capacity is fixed per instance and shown in its tooltip. Use on the server
 * either wears the held ring through AccessorySlot.equip when sneaking, or opens the held-storage
 * view through StorageMenu.openHeld. The client side returns SUCCESS at once and changes nothing,
 * so all state changes happen server-side.
 */
package com.jalvilix.martialarts.item;

import com.jalvilix.martialarts.core.AccessorySlot;
import com.jalvilix.martialarts.inventory.StorageMenu;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

/**
 * A spatial storage ring holding {@link #slots()} stacks in its container component. Using it
 * opens the scrolling storage view; sneak-using wears it in the accessory slot.
 */
public final class StorageRingItem extends Item {
    /**
     * Set once at construction, so rings registered with different counts can coexist; slots() and
     * the tooltip both read it.
     */
    private final int slots;

    public StorageRingItem(Properties properties, int slots) {
        super(properties);
        this.slots = slots;
    }

    public int slots() {
        return slots;
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        // A server-side player that is not a ServerPlayer gets PASS and nothing happens.
        if (!(player instanceof ServerPlayer serverPlayer)) return InteractionResult.PASS;
        if (player.isShiftKeyDown()) {
            // The confirmation is sent only when equip reports true; a false result sends nothing
            // but still returns SUCCESS_SERVER below.
            if (AccessorySlot.equip(serverPlayer, hand)) {
                serverPlayer.sendSystemMessage(Component.translatable("message.martialarts.ring_equipped"));
            }
        } else {
            StorageMenu.openHeld(serverPlayer, hand);
        }
        return InteractionResult.SUCCESS_SERVER;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> adder, TooltipFlag flag) {
        // The slot count goes in as a translation argument, e.g. a ring built with 27 fills 27
        // into the text.
        adder.accept(Component.translatable("tooltip.martialarts.storage_ring.slots", slots).withStyle(ChatFormatting.AQUA));
    }
}
