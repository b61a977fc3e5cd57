/*
 * Adds tooltip lines to a vessel component item. The line for the translation key given at
 * construction always appears in aqua, and items built as prepared plates also get a gray usage
 * hint below it.
 */
package com.jalvilix.martialarts.item;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

/** Vessel component whose tooltip shows its detail line and, for prepared plates, a usage hint. */
public final class VesselComponentItem extends Item {
    /**
     * These are set once per item instance: detailKey is passed to Component.translatable as a
     * translation key, and preparedPlate decides whether the second line appears.
     */
    private final String detailKey;
    private final boolean preparedPlate;

    public VesselComponentItem(Properties properties, String detailKey, boolean preparedPlate) {
        super(properties);
        this.detailKey = detailKey;
        this.preparedPlate = preparedPlate;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display, Consumer<Component> lines, TooltipFlag flag) {
        lines.accept(Component.translatable(detailKey).withStyle(ChatFormatting.AQUA));
        if (preparedPlate) {
            lines.accept(Component.translatable("tooltip.martialarts.vessel_prepared_plate_use").withStyle(ChatFormatting.GRAY));
        }
    }
}
