/*
 * Drives the formation compass on the server. Clicking a rune hands the compass to the void
 * passage service. Using it elsewhere picks a formation, finds a nearby core or coreless eye, and
 * then shows the in-world guide and opens the study screen for that formation. Both paths go
 * through the item's cooldown, set to 10 ticks after a rune click and 20 after a plain use. The
 * glint and an extra tooltip line appear when the void passage service reads an imprint from the
 * stack.
 */
package com.jalvilix.martialarts.item;

import com.jalvilix.martialarts.block.ModBlocks;
import com.jalvilix.martialarts.core.PlayerFeedback;
import com.jalvilix.martialarts.formation.FormationKnowledge;
import com.jalvilix.martialarts.formation.FormationStudyService;
import com.jalvilix.martialarts.formation.FormationType;
import com.jalvilix.martialarts.formation.VoidPassageService;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

/** Formation Compass. Shows guide patterns around a nearby core or eye and handles void passage runes. */
public final class FormationCompassItem extends Item {
    private static final PlayerFeedback.FeedbackKey NO_EYE_FEEDBACK =
            PlayerFeedback.key("formation", "compass_no_eye");

    public FormationCompassItem(Properties properties) { super(properties); }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // The client returns success without acting; rune handling runs only for a server player
        // in a server level.
        if (!(context.getLevel() instanceof ServerLevel level)
                || !(context.getPlayer() instanceof ServerPlayer player)) return InteractionResult.SUCCESS;
        BlockPos clicked = context.getClickedPos();
        // Blocks other than runes fall back to the base item behaviour.
        if (!level.getBlockState(clicked).is(ModBlocks.FORMATION_RUNE.get())) {
            return super.useOn(context);
        }
        // While the cooldown runs, the click is taken as a success but does nothing, so repeated
        // clicks cannot reach the service again.
        if (player.getCooldowns().isOnCooldown(context.getItemInHand())) {
            return InteractionResult.SUCCESS_SERVER;
        }
        // The cooldown is set before the service call, so it applies even if that call changes
        // nothing.
        player.getCooldowns().addCooldown(context.getItemInHand(), 10);
        VoidPassageService.useCompassOnRune(player, context.getItemInHand(), clicked);
        return InteractionResult.SUCCESS_SERVER;
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        if (!(level instanceof ServerLevel serverLevel)
                || !(player instanceof ServerPlayer serverPlayer)) return InteractionResult.SUCCESS;
        if (serverPlayer.getCooldowns().isOnCooldown(player.getItemInHand(hand))) {
            return InteractionResult.SUCCESS_SERVER;
        }
        serverPlayer.getCooldowns().addCooldown(player.getItemInHand(hand), 20);
        FormationKnowledge knowledge = FormationKnowledge.get(player);
        FormationType target;
        // Sneaking cycles through known formations only when at least one is known; otherwise, or
        // without sneaking, the research formation is selected.
        if (player.isShiftKeyDown() && !knowledge.knownFormations().isEmpty()) {
            target = knowledge.cycleFormation(false);
        } else {
            target = knowledge.selectResearchFormation();
        }
        // Synced after either selection, since both go through the player's knowledge.
        FormationKnowledge.sync(serverPlayer);
        // Formations that need a core search for one with range 12 from the player's block
        // position; the others search for a coreless eye.
        BlockPos core = target.requiresCore()
                ? FormationType.findNearbyCore(serverLevel, player.blockPosition(), 12)
                : FormationType.findNearbyCorelessEye(serverLevel, player.blockPosition(), 12);
        // When nothing is found, the warning says whether a core or an eye was missing, and the
        // manual opens with no pattern check.
        if (core == null) {
            PlayerFeedback.status(serverPlayer, NO_EYE_FEEDBACK, target.getSerializedName(),
                    PlayerFeedback.Priority.WARNING, Component.translatable(target.requiresCore()
                    ? "message.martialarts.formation_manual_no_core"
                    : "message.martialarts.formation_manual_no_eye"));
            FormationStudyService.openManual(serverPlayer, target, null);
            return InteractionResult.SUCCESS_SERVER;
        }
        // The pattern is checked before the guide is shown, and the result is passed to the
        // focused study screen.
        FormationType.PatternCheck check = target.check(serverLevel, core);
        target.showGuide(serverPlayer, serverLevel, core, knowledge.knows(target));
        FormationStudyService.openFocused(serverPlayer, target, check);
        return InteractionResult.SUCCESS_SERVER;
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        // Imprinted compasses glint, and the same imprint test adds the last tooltip line.
        return VoidPassageService.readImprint(stack).isPresent() || super.isFoil(stack);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
            Consumer<Component> tooltip, TooltipFlag flag) {
        tooltip.accept(Component.translatable("tooltip.martialarts.formation_compass_controls").withStyle(ChatFormatting.AQUA));
        tooltip.accept(Component.translatable("tooltip.martialarts.formation_compass_use").withStyle(ChatFormatting.GRAY));
        tooltip.accept(Component.translatable("tooltip.martialarts.formation_compass_passage").withStyle(ChatFormatting.DARK_AQUA));
        tooltip.accept(Component.translatable("tooltip.martialarts.formation_compass_passage_link").withStyle(ChatFormatting.DARK_GRAY));
        tooltip.accept(Component.translatable("tooltip.martialarts.formation_scholar").withStyle(ChatFormatting.DARK_GRAY));
        tooltip.accept(Component.translatable("tooltip.martialarts.formation_compass_myriad_quest").withStyle(ChatFormatting.GOLD));
        if (VoidPassageService.readImprint(stack).isPresent()) {
            tooltip.accept(Component.translatable("tooltip.martialarts.formation_compass_imprinted")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
    }
}
