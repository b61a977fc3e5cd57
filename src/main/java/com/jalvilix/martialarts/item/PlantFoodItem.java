/*
 * Edible herbs, each tied to one stat and a fixed XP amount. Eating one consumes the stack
 * normally; on the server it then grants that XP, syncs MartialData, and sends a message and
 * sound. The tooltip shows the amount and the stat.
 */
package com.jalvilix.martialarts.item;

import com.jalvilix.martialarts.core.MartialData;
import com.jalvilix.martialarts.core.StatEffects;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Raw herbs that directly nourish a stat when eaten (a small XP drip).
 */
public class PlantFoodItem extends Item {
    private final MartialData.Stat stat;
    private final int xp;

    public PlantFoodItem(Properties properties, MartialData.Stat stat, int xp) {
        super(properties);
        this.stat = stat;
        this.xp = xp;
    }

    public static net.minecraft.world.food.FoodProperties food() {
        // Unlike pills, herbs are not always edible, so they need hunger to eat.
        return new net.minecraft.world.food.FoodProperties.Builder().nutrition(2).saturationModifier(0.3F).build();
    }

    @Override
    public void appendHoverText(net.minecraft.world.item.ItemStack stack,
                                net.minecraft.world.item.Item.TooltipContext context,
                                net.minecraft.world.item.component.TooltipDisplay display,
                                java.util.function.Consumer<Component> adder,
                                net.minecraft.world.item.TooltipFlag flag) {
        // The stat key uses the enum name lower-cased with Locale.ROOT, so BODY becomes
        // "stat.martialarts.body" on every system locale.
        adder.accept(Component.translatable("tooltip.martialarts.plant_food.insight",
                xp,
                Component.translatable("stat.martialarts." + stat.name().toLowerCase(java.util.Locale.ROOT)))
                .withStyle(ChatFormatting.GREEN));
    }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, net.minecraft.world.level.Level level,
                                     net.minecraft.world.entity.LivingEntity living) {
        // The stack is consumed first; the stat effects run only on the server for a player.
        ItemStack out = super.finishUsingItem(stack, level, living);
        if (!level.isClientSide() && living instanceof ServerPlayer player) {
            MartialData d = MartialData.get(player);
            // StatEffects are recalculated only when addXp returns a positive value; otherwise
            // only regenDirty is set.
            if (d.addXp(stat, xp) > 0) StatEffects.recalc(player); else d.regenDirty = true;
            MartialData.sync(player);
            player.sendSystemMessage(Component.translatable("message.martialarts.plant_eaten",
                    Component.translatable("stat.martialarts." + stat.name().toLowerCase(java.util.Locale.ROOT))));
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS,
                    1.0F, 1.1F);
        }
        return out;
    }
}
