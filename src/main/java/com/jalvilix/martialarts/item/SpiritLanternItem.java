/*
 * Places the lantern block like any block item and adds one aqua tooltip line.
 */
package com.jalvilix.martialarts.item;

import com.jalvilix.martialarts.core.SpiritLanternWard;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.block.Block;

/** Places a spirit lantern, whose ward keeps natural monster spawns away within its radius. */
public final class SpiritLanternItem extends BlockItem {
    public SpiritLanternItem(Block block, Properties properties) {
        super(block, properties);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> adder, TooltipFlag flag) {
        // RADIUS is passed as a translation argument rather than written into the text, so the
        // radius the tooltip shows always follows SpiritLanternWard's constant.
        adder.accept(Component.translatable("tooltip.martialarts.spirit_lantern", SpiritLanternWard.RADIUS)
                .withStyle(ChatFormatting.AQUA));
    }
}
