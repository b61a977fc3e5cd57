/*
 * Binds a shard stack to a player by writing the player's UUID and name into its custom data.
 * Other code asks isUsableBy whether a player may use the stack, and the tooltip shows the bound
 * name. Only the UUID decides use; the stored name is for display.
 */
package com.jalvilix.martialarts.item;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.TooltipDisplay;

public class HeartDemonShardItem extends Item {
    private static final String OWNER_ID = "HeartDemonOwnerId";
    private static final String OWNER_NAME = "HeartDemonOwnerName";

    public HeartDemonShardItem(Properties properties) {
        super(properties);
    }

    /**
     * Overwrites any earlier owner keys, so rebinding moves the shard to the new player and leaves
     * other custom data untouched.
     */
    public static void bindTo(ItemStack stack, ServerPlayer owner) {
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            tag.putString(OWNER_ID, owner.getUUID().toString());
            tag.putString(OWNER_NAME, owner.getGameProfile().name());
        });
    }

    // An unbound shard may be used by anyone.
    public static boolean isUsableBy(ItemStack stack, Player player) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // A missing owner key reads as the empty string, and UUIDs are compared in their string
        // form.
        String ownerId = tag.getString(OWNER_ID).orElse("");
        return ownerId.isEmpty() || ownerId.equals(player.getUUID().toString());
    }

    /**
     * Returns the empty string for an unbound shard, which makes the tooltip skip the bound line.
     */
    private static String ownerName(ItemStack stack) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        return tag.getString(OWNER_NAME).orElse("");
    }

    @Override
    public void appendHoverText(
            ItemStack stack,
            TooltipContext context,
            TooltipDisplay display,
            Consumer<Component> adder,
            TooltipFlag flag
    ) {
        // The first three lines are fixed. The fourth appears only when an owner name is stored.
        adder.accept(Component.translatable("tooltip.martialarts.heart_demon_shard")
                .withStyle(ChatFormatting.DARK_PURPLE));
        adder.accept(Component.translatable("tooltip.martialarts.heart_demon_altar")
                .withStyle(ChatFormatting.GRAY));
        adder.accept(Component.translatable("tooltip.martialarts.heart_demon_reaving")
                .withStyle(ChatFormatting.DARK_RED));
        String owner = ownerName(stack);
        if (!owner.isEmpty()) {
            adder.accept(Component.translatable("tooltip.martialarts.heart_demon_bound", owner)
                    .withStyle(ChatFormatting.RED));
        }
    }
}
