package com.jalvilix.martialarts.item;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

/**
 * An empty vessel for a spiritual flame. Used on a wild spiritual flame with its offerings, it is
 * spent to capture the flame (WildSpiritualFlameBlock does the capture).
 */
public final class EmptyFlameVesselItem extends Item {
    public EmptyFlameVesselItem(Properties properties) {
        super(properties);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> adder, TooltipFlag flag) {
        adder.accept(Component.translatable("tooltip.martialarts.empty_flame_vessel").withStyle(ChatFormatting.GRAY));
    }
}
