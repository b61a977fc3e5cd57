/*
 * Using the needle on a block checks, in order, that a grand formation core protects it, that the
 * user cannot manage that core, that the core is not yet breached, that the user's formation
 * mastery meets the core's requirement and that the clicked block is the core's weak point. Each
 * failed check sends a status message, and the mastery and wrong-node failures also reveal the
 * weak point and start a cooldown. A successful strike adds breach progress scaled by surplus
 * mastery, awards practice, wears the needle and then either announces the finished breach or
 * reports progress.
 */
package com.jalvilix.martialarts.item;

import com.jalvilix.martialarts.block.entity.CultivationArrayBlockEntity;
import com.jalvilix.martialarts.core.PlayerFeedback;
import com.jalvilix.martialarts.formation.FormationKnowledge;
import com.jalvilix.martialarts.formation.FormationSecurityEvents;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;

/** Breaks open grand formation locks by working their weak point. */
public final class UnravelingNeedleItem extends Item {
    /**
     * One feedback key is shared by every unravel status, and each case passes its own state value
     * alongside it.
     */
    private static final PlayerFeedback.FeedbackKey UNRAVEL_FEEDBACK = PlayerFeedback.key("formation", "unravel");

    public UnravelingNeedleItem(Properties properties) { super(properties); }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // On the client, or for a non-server player, useOn returns SUCCESS without doing any work;
        // all checks and effects run on the server.
        if (!(context.getLevel() instanceof ServerLevel level) || !(context.getPlayer() instanceof ServerPlayer player)) {
            return InteractionResult.SUCCESS;
        }
        CultivationArrayBlockEntity core = FormationSecurityEvents.findProtectingCore(level, context.getClickedPos());
        if (core == null) {
            showUnravelStatus(player, "no_grand_array", PlayerFeedback.Priority.WARNING,
                    Component.translatable("message.martialarts.unravel_no_grand_array"));
            return InteractionResult.FAIL;
        }
        // Players who can already manage the formation are turned away before any cooldown or
        // durability cost.
        if (core.canManageFormation(player)) {
            showUnravelStatus(player, "owner_unneeded", PlayerFeedback.Priority.WARNING,
                    Component.translatable("message.martialarts.feedback.unravel.owner_unneeded"));
            return InteractionResult.FAIL;
        }
        // An already breached core counts as success, but nothing is spent.
        if (core.isSecurityBreached()) {
            showUnravelStatus(player, "already_open", PlayerFeedback.Priority.CONFIRMATION,
                    Component.translatable("message.martialarts.unravel_already_open"));
            return InteractionResult.SUCCESS_SERVER;
        }

        FormationKnowledge knowledge = FormationKnowledge.get(player);
        int required = core.requiredBreachMastery();
        if (knowledge.mastery() < required) {
            // The required value is folded into the state string, so different requirements
            // produce different states.
            showUnravelStatus(player, "mastery_low:" + required, PlayerFeedback.Priority.WARNING,
                    Component.translatable("message.martialarts.unravel_mastery_low", required, knowledge.mastery()));
            // Even a failed attempt shows the weak point and costs a 20-tick cooldown.
            revealWeakPoint(level, player, core);
            player.getCooldowns().addCooldown(context.getItemInHand(), 20);
            return InteractionResult.FAIL;
        }
        BlockPos weakPoint = core.breachWeakPoint();
        // Only the exact weak-point block can be worked; any other protected block reveals it and
        // costs a 15-tick cooldown.
        if (!weakPoint.equals(context.getClickedPos())) {
            showUnravelStatus(player, "wrong_node", PlayerFeedback.Priority.WARNING,
                    Component.translatable("message.martialarts.unravel_wrong_node"));
            revealWeakPoint(level, player, core);
            player.getCooldowns().addCooldown(context.getItemInHand(), 15);
            return InteractionResult.FAIL;
        }

        // Surplus mastery raises the step by one per 25 points, up to 70. For example, mastery 150
        // against a requirement of 100 gives an advantage of 50, so the step is 35 + 2 = 37; the
        // cap is reached at an advantage of 875.
        int advantage = Math.max(0, knowledge.mastery() - required);
        int step = Math.min(70, 35 + advantage / 25);
        // The returned total drives both the sound pitch and the progress message below.
        int progress = core.addBreachProgress(step);
        // Practice is awarded and synced on every successful strike, including the one that
        // completes the breach.
        knowledge.awardPractice(2);
        FormationKnowledge.sync(player);

        ItemStack needle = context.getItemInHand();
        // Creative players skip durability loss but still receive the cooldown.
        if (!player.getAbilities().instabuild) needle.hurtAndBreak(1, player, context.getHand());
        player.getCooldowns().addCooldown(needle, 20);
        // Pitch rises with progress as 0.8 + progress / 500, so a progress of 100 plays at 1.0.
        level.playSound(null, weakPoint, SoundEvents.AMETHYST_BLOCK_RESONATE,
                SoundSource.PLAYERS, 0.9f, 0.8f + progress / 500f);
        // The breach state is checked again after adding progress, so this branch fires on the
        // strike that completes it.
        if (core.isSecurityBreached()) {
            level.playSound(null, core.getBlockPos(), SoundEvents.BEACON_DEACTIVATE, SoundSource.BLOCKS, 1.2f, 0.7f);
            level.sendParticles(new DustParticleOptions(0xE665FF, 1.2f),
                    core.getBlockPos().getX() + 0.5, core.getBlockPos().getY() + 1.0, core.getBlockPos().getZ() + 0.5,
                    48, 2.5, 0.7, 2.5, 0.02);
            player.sendSystemMessage(Component.translatable("message.martialarts.unravel_complete", core.ownerName()));
        } else {
            showUnravelStatus(player, "progress:" + progress, PlayerFeedback.Priority.PROGRESS,
                    Component.translatable("message.martialarts.unravel_progress", progress, core.requiredBreachProgress()));
            revealWeakPoint(level, player, core);
        }
        return InteractionResult.SUCCESS_SERVER;
    }

    /**
     * This sendParticles overload takes the player, so the weak-point marker is sent only to the
     * user and not broadcast to the level.
     */
    private static void revealWeakPoint(ServerLevel level, ServerPlayer player, CultivationArrayBlockEntity core) {
        BlockPos weak = core.breachWeakPoint();
        level.sendParticles(player, new DustParticleOptions(0xFF4FE1, 1.25f), false, false,
                weak.getX() + 0.5, weak.getY() + 0.35, weak.getZ() + 0.5, 24, 0.22, 0.16, 0.22, 0.0);
    }

    private static void showUnravelStatus(ServerPlayer player, Object state, PlayerFeedback.Priority priority, Component message) {
        PlayerFeedback.status(player, UNRAVEL_FEEDBACK, state, priority, message);
    }

    /**
     * The tooltip shows a light purple description line followed by a gray usage line.
     */
    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> lines, TooltipFlag flag) {
        lines.accept(Component.translatable("tooltip.martialarts.unraveling_needle")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        lines.accept(Component.translatable("tooltip.martialarts.unraveling_needle_use")
                .withStyle(ChatFormatting.GRAY));
    }
}
