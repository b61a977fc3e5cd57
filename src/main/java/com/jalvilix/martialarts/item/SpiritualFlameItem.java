/*
 * Holds a spiritual flame's temperament and its alchemy and forging powers for other code to read,
 * and shows them in a tooltip. Powers below 1 are raised to 1 at construction.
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

public final class SpiritualFlameItem extends Item {
    /**
     * Each temperament carries a fixed heatCode: 2, 3 or 4 from CALM to VIOLENT.
     */
    public enum Temperament {
        CALM(2),
        BALANCED(3),
        VIOLENT(4);

        private final int heatCode;

        Temperament(int heatCode) {
            this.heatCode = heatCode;
        }

        public int heatCode() {
            return heatCode;
        }
    }

    private final Temperament temperament;
    private final int alchemyPower;
    private final int forgingPower;

    public SpiritualFlameItem(Properties properties, Temperament temperament, int alchemyPower, int forgingPower) {
        super(properties);
        this.temperament = temperament;
        // Because of the clamp, a zero or negative power passed in still reads back as 1.
        this.alchemyPower = Math.max(1, alchemyPower);
        this.forgingPower = Math.max(1, forgingPower);
    }

    public Temperament temperament() {
        return temperament;
    }

    public int alchemyPower() {
        return alchemyPower;
    }

    public int forgingPower() {
        return forgingPower;
    }

    @Override
    public void appendHoverText(
            ItemStack stack,
            TooltipContext context,
            TooltipDisplay display,
            Consumer<Component> adder,
            TooltipFlag tooltipFlag
    ) {
        adder.accept(Component.translatable("tooltip.martialarts.spiritual_flame.catalyst")
                .withStyle(ChatFormatting.GOLD));
        // Lowercasing with Locale.ROOT gives the same key in every locale, so VIOLENT always
        // yields a key ending in temperament.violent.
        adder.accept(Component.translatable(
                "tooltip.martialarts.spiritual_flame.temperament",
                Component.translatable("spiritual_flame.martialarts.temperament."
                        + temperament.name().toLowerCase(Locale.ROOT))
        ).withStyle(ChatFormatting.GRAY));
        // Powers are shown divided by ten and rounded half up: 45 shows as 5, 44 as 4, and the
        // minimum of 1 as 0.
        adder.accept(Component.translatable(
                "tooltip.martialarts.spiritual_flame.performance",
                Math.round(alchemyPower / 10.0F),
                Math.round(forgingPower / 10.0F)
        ).withStyle(ChatFormatting.AQUA));
    }
}
