package com.jalvilix.martialarts.item;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

/**
 * A rare, fire-proof feather shed by the vermilion phoenix. It is a signature beast material and
 * the offering a violent wild spiritual flame demands.
 */
public final class PhoenixFeatherItem extends Item {
    public PhoenixFeatherItem(Properties properties) {
        super(properties);
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        return true;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> adder, TooltipFlag flag) {
        adder.accept(Component.translatable("tooltip.martialarts.phoenix_feather").withStyle(ChatFormatting.GOLD));
    }
}
