/*
 * Adds three fixed translated tooltip lines, styled aqua, gray and dark gray, to an otherwise
 * default item.
 */
package com.jalvilix.martialarts.item;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

/** Earthpulse mining matrix installation item; adds only tooltip hints. */
public final class EarthpulseMiningMatrixItem extends Item {
    public EarthpulseMiningMatrixItem(Properties properties) {
        super(properties);
    }

    /**
     * The lines use fixed translation keys and no stack data, so every stack shows the same
     * tooltip in the order install, order, limits.
     */
    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> lines, TooltipFlag flag) {
        lines.accept(Component.translatable("tooltip.martialarts.earthpulse_matrix_install")
                .withStyle(ChatFormatting.AQUA));
        lines.accept(Component.translatable("tooltip.martialarts.earthpulse_matrix_order")
                .withStyle(ChatFormatting.GRAY));
        lines.accept(Component.translatable("tooltip.martialarts.earthpulse_matrix_limits")
                .withStyle(ChatFormatting.DARK_GRAY));
    }
}
