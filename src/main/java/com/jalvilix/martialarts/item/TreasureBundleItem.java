/*
 * Opening a bundle on the server rolls two to four rewards, adds them to the player's inventory,
 * consumes one bundle and plays a sound. Each reward comes from rollReward, which uses a
 * percentile roll to pick copper, silver, gold or a low spirit stone. On the client, use only
 * returns SUCCESS, so all randomness and inventory changes stay on the server.
 */
package com.jalvilix.martialarts.item;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

/** Finite consumable bundle; opening it grants a few coin rewards of varying quality. */
public final class TreasureBundleItem extends Item {
    public static final int MIN_ROLLS = 2;
    public static final int MAX_ROLLS = 4;

    public TreasureBundleItem(Properties properties) { super(properties); }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        if (!(player instanceof ServerPlayer user)) return InteractionResult.PASS;

        // nextInt(MAX_ROLLS - MIN_ROLLS + 1) is nextInt(3), which yields 0 to 2, so rolls is 2 to
        // 4 inclusive. MAX_ROLLS must stay at least MIN_ROLLS or the bound drops below one and
        // nextInt throws.
        int rolls = MIN_ROLLS + user.getRandom().nextInt(MAX_ROLLS - MIN_ROLLS + 1);
        for (int i = 0; i < rolls; i++) {
            ItemStack reward = rollReward(user);
            // When the inventory cannot take the whole stack, whatever remains in reward is
            // dropped at the player, so a full inventory loses nothing.
            if (!user.getInventory().add(reward)) user.drop(reward, false);
        }
        user.getItemInHand(hand).consume(1, user);
        // Pitch varies randomly between 0.9 and 1.1 on each opening.
        level.playSound(null, user.blockPosition(), SoundEvents.BUNDLE_DROP_CONTENTS,
                SoundSource.PLAYERS, 0.8f, 0.9f + user.getRandom().nextFloat() * 0.2f);
        return InteractionResult.SUCCESS_SERVER;
    }

    private static ItemStack rollReward(ServerPlayer user) {
        // Roll 0 to 99 picks the tier: 0 to 54 gives copper (55%), 55 to 84 silver (30%), 85 to 96
        // gold (12%) and 97 to 99 a spirit stone (3%). For example, a roll of 90 gives one gold
        // coin.
        int roll = user.getRandom().nextInt(100);
        if (roll < 55) {
            // Copper yields 2 to 6 coins; silver below yields 1 to 3.
            return new ItemStack(ModItems.COPPER_COIN.get(), 2 + user.getRandom().nextInt(5));
        }
        if (roll < 85) {
            return new ItemStack(ModItems.SILVER_COIN.get(), 1 + user.getRandom().nextInt(3));
        }
        if (roll < 97) {
            return new ItemStack(ModItems.GOLD_COIN.get(), 1);
        }
        return new ItemStack(ModItems.SPIRIT_STONE_LOW.get(), 1);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> lines, TooltipFlag flag) {
        lines.accept(Component.translatable("tooltip.martialarts.treasure_bundle")
                .withStyle(ChatFormatting.GOLD));
        lines.accept(Component.translatable("tooltip.martialarts.treasure_bundle_bounded")
                .withStyle(ChatFormatting.GRAY));
    }
}
