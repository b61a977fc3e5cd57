/*
 * An item tied to a single puppet profession, chosen when the item is constructed. The profession
 * decides the middle tooltip line, whose translation key is built from the profession's lowercased
 * constant name. The other two tooltip lines are the same for every profession. Each Profession
 * constant also carries an item path string.
 */
package com.jalvilix.martialarts.item;

import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

public final class PuppetProfessionMatrixItem extends Item {
    public enum Profession {
        FIVE_GRAIN_STEWARD("five_grain_steward_matrix"),
        FORMATION_CUSTODIAN("formation_custodian_matrix");

        private final String itemPath;

        Profession(String itemPath) {
            this.itemPath = itemPath;
        }

        public String itemPath() {
            return itemPath;
        }

        /**
         * Uses Locale.ROOT so the result does not depend on the default locale;
         * FORMATION_CUSTODIAN becomes formation_custodian.
         */
        public String serializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    private final Profession profession;

    public PuppetProfessionMatrixItem(Properties properties, Profession profession) {
        super(properties);
        this.profession = profession;
    }

    public Profession profession() {
        return profession;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> builder, TooltipFlag flag) {
        builder.accept(Component.translatable("tooltip.martialarts.puppet_matrix.install")
                .withStyle(ChatFormatting.AQUA));
        // The key comes from serializedName, not itemPath, for example
        // tooltip.martialarts.puppet_matrix.five_grain_steward.
        builder.accept(Component.translatable(
                "tooltip.martialarts.puppet_matrix." + profession.serializedName())
                .withStyle(ChatFormatting.GRAY));
        builder.accept(Component.translatable("tooltip.martialarts.puppet_matrix.loaded_only")
                .withStyle(ChatFormatting.DARK_GRAY));
    }
}
