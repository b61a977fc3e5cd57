/*
 * Places its crop block like any block item and adds tooltip lines about soil, light and bonemeal;
 * crops that are HerbCropBlock get four extra herb lines between them.
 */
package com.jalvilix.martialarts.item;

import com.jalvilix.martialarts.block.HerbCropBlock;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.block.Block;

public final class SpiritSeedItem extends BlockItem {
    public SpiritSeedItem(Block crop, Properties properties) {
        super(crop, properties);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display, Consumer<Component> adder, TooltipFlag options) {
        // Base tooltip lines come first, so the custom lines always follow them.
        super.appendHoverText(stack, context, display, adder, options);
        adder.accept(Component.translatable("tooltip.martialarts.spirit_seed_soil").withStyle(ChatFormatting.GREEN));
        adder.accept(Component.translatable("tooltip.martialarts.spirit_seed_light").withStyle(ChatFormatting.GOLD));
        // Tests the block this item places, not the stack, so every seed for the same crop shows
        // the same lines.
        if (getBlock() instanceof HerbCropBlock) {
            adder.accept(Component.translatable("tooltip.martialarts.herb_seed_qi").withStyle(ChatFormatting.AQUA));
            adder.accept(Component.translatable("tooltip.martialarts.herb_seed_maturity").withStyle(ChatFormatting.GREEN));
            adder.accept(Component.translatable("tooltip.martialarts.herb_seed_aging").withStyle(ChatFormatting.GOLD));
            adder.accept(Component.translatable("tooltip.martialarts.herb_seed_inspect").withStyle(ChatFormatting.GRAY));
        }
        // Added after the optional herb lines so the bonemeal hint stays last for both kinds of
        // crop.
        adder.accept(Component.translatable("tooltip.martialarts.spirit_seed_bonemeal").withStyle(ChatFormatting.DARK_GRAY));
    }
}
