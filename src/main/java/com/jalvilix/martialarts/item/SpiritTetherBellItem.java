/*
 * Recalls the player's active cultivation puppet to their side. The puppet id stored in
 * CraftPathData is looked up across all dimensions. The found entity is then checked for type,
 * ownership and being in the same level before recallBeside moves it. Each outcome sends status
 * feedback under one shared feedback key with its own detail string, and a cooldown on the bell
 * spaces out attempts.
 */
package com.jalvilix.martialarts.item;

import com.jalvilix.martialarts.core.CraftPathData;
import com.jalvilix.martialarts.core.PlayerFeedback;
import com.jalvilix.martialarts.entity.CultivationPuppetEntity;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

public final class SpiritTetherBellItem extends Item {
    /**
     * 100 ticks, which is five seconds at the standard twenty ticks per second.
     */
    private static final int COOLDOWN_TICKS = 100;
    /**
     * Every recall message uses this one key; detail strings such as "cooldown" or "blocked" tell
     * the outcomes apart.
     */
    private static final PlayerFeedback.FeedbackKey RECALL_FEEDBACK = PlayerFeedback.key("tether_bell", "recall");

    public SpiritTetherBellItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        // Unlike the checks below, a non-server level or player passes instead of failing.
        if (!(level instanceof ServerLevel serverLevel) || !(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResult.PASS;
        }

        ItemStack bell = player.getItemInHand(hand);
        if (player.getCooldowns().isOnCooldown(bell)) {
            PlayerFeedback.status(
                    serverPlayer,
                    RECALL_FEEDBACK,
                    "cooldown",
                    PlayerFeedback.Priority.PROGRESS,
                    Component.translatable("message.martialarts.tether_bell_settling")
            );
            return InteractionResult.FAIL;
        }
        // The cooldown starts before the puppet checks, so a recall that fails (no puppet, other
        // dimension, blocked) still costs the full 100 ticks.
        player.getCooldowns().addCooldown(bell, COOLDOWN_TICKS);

        // An empty stored id, or an id with no loaded entity in any dimension, leaves body null,
        // which the next check rejects.
        Entity body = CraftPathData.get(serverPlayer).activePuppetId()
                .map(serverLevel::getEntityInAnyDimension).orElse(null);
        // Rejects a missing entity, an entity that is not a CultivationPuppetEntity, and a puppet
        // owned by another player.
        if (!(body instanceof CultivationPuppetEntity puppet) || !puppet.isOwnedBy(serverPlayer)) {
            PlayerFeedback.status(
                    serverPlayer,
                    RECALL_FEEDBACK,
                    "unavailable",
                    PlayerFeedback.Priority.WARNING,
                    Component.translatable("message.martialarts.tether_bell_unavailable")
            );
            return InteractionResult.FAIL;
        }

        // The lookup searched every dimension, so a found puppet can still be in another level;
        // recall works only within the player's current one.
        if (puppet.level() != serverLevel) {
            PlayerFeedback.status(
                    serverPlayer,
                    RECALL_FEEDBACK,
                    "other_dimension",
                    PlayerFeedback.Priority.WARNING,
                    Component.translatable("message.martialarts.tether_bell_other_dimension")
            );
            return InteractionResult.FAIL;
        }

        // recallBeside reports whether it could place the puppet; false gives the player a blocked
        // warning.
        if (!puppet.recallBeside(serverPlayer)) {
            PlayerFeedback.status(
                    serverPlayer,
                    RECALL_FEEDBACK,
                    "blocked",
                    PlayerFeedback.Priority.WARNING,
                    Component.translatable("message.martialarts.tether_bell_blocked")
            );
            return InteractionResult.FAIL;
        }

        // A null player argument plays the sound for everyone nearby, including the user.
        serverLevel.playSound(null, player.blockPosition(), SoundEvents.BELL_RESONATE, SoundSource.PLAYERS, 0.8F, 1.35F);
        PlayerFeedback.status(
                serverPlayer,
                RECALL_FEEDBACK,
                "recalled",
                PlayerFeedback.Priority.CONFIRMATION,
                Component.translatable("message.martialarts.tether_bell_recalled")
        );
        return InteractionResult.SUCCESS_SERVER;
    }

    @Override
    public void appendHoverText(
            ItemStack stack,
            TooltipContext context,
            TooltipDisplay tooltipDisplay,
            Consumer<Component> adder,
            TooltipFlag tooltipFlag
    ) {
        adder.accept(Component.translatable("tooltip.martialarts.spirit_tether_bell_use").withStyle(ChatFormatting.AQUA));
        adder.accept(Component.translatable("tooltip.martialarts.spirit_tether_bell_limit").withStyle(ChatFormatting.GRAY));
    }
}
