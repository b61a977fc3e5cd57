/*
 * Handles the formation brush on the server. Using it in the air cycles the player's brush symbol.
 * Using it on a block tries three cases in order: ask a cultivation array core to form, rotate an
 * existing rune, or paint a new rune on top of a sturdy floor. Painting reads the brush mode from
 * FormationKnowledge, and in experimental mode an experiment picks the painted symbol and may
 * report a newly learned one. Successful rotations and placements tell matching cores about the
 * build activity and spend one durability unless the player has instabuild.
 */
package com.jalvilix.martialarts.item;

import com.jalvilix.martialarts.block.FormationRuneBlock;
import com.jalvilix.martialarts.block.ModBlocks;
import com.jalvilix.martialarts.block.entity.CultivationArrayBlockEntity;
import com.jalvilix.martialarts.core.PlayerFeedback;
import com.jalvilix.martialarts.formation.FormationKnowledge;
import com.jalvilix.martialarts.formation.FormationSecurityEvents;
import com.jalvilix.martialarts.formation.FormationSymbol;
import com.jalvilix.martialarts.formation.FormationType;
import com.jalvilix.martialarts.formation.VoidPassageChunkLoading;
import com.jalvilix.martialarts.formation.VoidPassageData;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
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
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** Paints formation runes on the floor; using it on an existing rune rotates it. */
public final class FormationBrushItem extends Item {
    private static final PlayerFeedback.FeedbackKey BRUSH_MODE_FEEDBACK =
            PlayerFeedback.key("formation", "brush_mode");
    private static final PlayerFeedback.FeedbackKey RUNE_ROTATION_FEEDBACK =
            PlayerFeedback.key("formation", "rune_rotation");
    private static final PlayerFeedback.FeedbackKey RUNE_PLACEMENT_FEEDBACK =
            PlayerFeedback.key("formation", "rune_placement");
    private static final PlayerFeedback.FeedbackKey RUNE_STABILIZED_FEEDBACK =
            PlayerFeedback.key("formation", "trace_stabilized");
    private static final PlayerFeedback.FeedbackKey EXPERIMENTAL_STROKE_FEEDBACK =
            PlayerFeedback.key("formation", "experimental_stroke");
    private static final PlayerFeedback.FeedbackKey SYMBOL_DISCOVERY_FEEDBACK =
            PlayerFeedback.key("formation", "symbol_discovery");

    public FormationBrushItem(Properties properties) { super(properties); }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // The client only reports success; the mode change and its sync happen on the server.
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        if (player instanceof ServerPlayer serverPlayer) {
            // Sneaking is passed as the cycle direction flag, and the returned symbol is the new
            // mode shown in the message.
            FormationSymbol mode = FormationKnowledge.get(player).cycleBrushMode(player.isShiftKeyDown());
            // Synced right after the mode changes and before the feedback is sent.
            FormationKnowledge.sync(serverPlayer);
            PlayerFeedback.transition(serverPlayer, BRUSH_MODE_FEEDBACK, mode,
                    PlayerFeedback.Priority.CONFIRMATION, Component.translatable(
                            "message.martialarts.brush_mode", Component.translatable(mode.translationKey())));
            return InteractionResult.SUCCESS_SERVER;
        }
        return InteractionResult.PASS;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // On the client, or without a server player, nothing is changed and success is returned,
        // so all block edits happen server side.
        if (!(context.getLevel() instanceof ServerLevel level)
                || !(context.getPlayer() instanceof ServerPlayer player)) return InteractionResult.SUCCESS;
        BlockPos clicked = context.getClickedPos();
        BlockState clickedState = level.getBlockState(clicked);

        if (clickedState.is(ModBlocks.CULTIVATION_ARRAY.get())
                && level.getBlockEntity(clicked) instanceof CultivationArrayBlockEntity core) {
            // The brush is worn whether or not forming succeeds, because the result of tryForm is
            // not checked.
            core.tryForm(player);
            damageBrush(context.getItemInHand(), player, context.getHand());
            return InteractionResult.SUCCESS_SERVER;
        }

        if (clickedState.is(ModBlocks.FORMATION_RUNE.get())) {
            // The permission check runs before the stabilized check, and either failure returns
            // FAIL without rotating or damaging the brush.
            if (!FormationSecurityEvents.mayModifyGrandPart(level, clicked, player, true)) {
                return InteractionResult.FAIL;
            }
            if (FormationRuneBlock.isStabilizedTrace(level, clicked, clickedState)) {
                PlayerFeedback.status(player, RUNE_STABILIZED_FEEDBACK, "stabilized",
                        PlayerFeedback.Priority.WARNING, Component.translatable(
                        "message.martialarts.feedback.formation.trace_stabilized"));
                return InteractionResult.FAIL;
            }
            // Rotation steps clockwise through the horizontal facings, north to east to south to
            // west, so four uses bring a rune back to its start.
            Direction next = clickedState.getValue(FormationRuneBlock.FACING).getClockWise();
            BlockState rotated = clickedState.setValue(FormationRuneBlock.FACING, next);
            level.setBlock(clicked, rotated, Block.UPDATE_ALL);
            // Cores are notified with the rotated state, so node matching sees the new facing.
            noteCoreConstructionActivity(level, clicked, rotated, player);
            // Only the rotation branch informs void passage chunk loading here; newly painted
            // runes do not call it.
            VoidPassageChunkLoading.onRuneChanged(level, clicked);
            PlayerFeedback.transition(player, RUNE_ROTATION_FEEDBACK, next,
                    PlayerFeedback.Priority.CONFIRMATION, Component.translatable(
                            "message.martialarts.rune_rotated", Component.translatable(
                            "formation.martialarts.face_" + next.getName())));
            level.playSound(null, clicked, SoundEvents.BRUSH_GENERIC, SoundSource.PLAYERS, 0.55F, 1.35F);
            damageBrush(context.getItemInHand(), player, context.getHand());
            return InteractionResult.SUCCESS_SERVER;
        }

        // Only the top face of a block can be painted, and the rune goes into the space above it.
        if (context.getClickedFace() != Direction.UP) {
            showPlacementFailure(player);
            return InteractionResult.FAIL;
        }
        BlockPos target = clicked.above();
        // The space above must be replaceable and the clicked block must have a sturdy top face,
        // otherwise the same needs-floor warning as for a wrong face is shown.
        if (!level.getBlockState(target).canBeReplaced()
                || !level.getBlockState(clicked).isFaceSturdy(level, clicked, Direction.UP)) {
            showPlacementFailure(player);
            return InteractionResult.FAIL;
        }
        FormationKnowledge knowledge = FormationKnowledge.get(player);
        FormationSymbol painted = knowledge.brushMode();
        FormationSymbol learned = null;
        // In experimental mode the experiment decides the painted symbol, which can stay
        // EXPERIMENTAL, and may also return a symbol learned by this stroke.
        if (painted == FormationSymbol.EXPERIMENTAL) {
            FormationKnowledge.Discovery discovery = knowledge.experiment();
            painted = discovery.painted();
            learned = discovery.newlyLearned();
        }
        BlockState trace = ModBlocks.FORMATION_RUNE.get().defaultBlockState()
                .setValue(FormationRuneBlock.SYMBOL, painted)
                .setValue(FormationRuneBlock.FACING, player.getDirection());
        // If the rune cannot survive there or setBlock fails, the method stops before recording,
        // notifying cores, syncing or damaging the brush.
        if (!trace.canSurvive(level, target) || !level.setBlock(target, trace,
                Block.UPDATE_ALL)) return InteractionResult.FAIL;
        if (painted == FormationSymbol.FOCUS) {
            // Focus runes record who inscribed them, by UUID and profile name, in the server's
            // void passage data.
            VoidPassageData.get(level.getServer()).recordFocusInscriber(level, target,
                    player.getUUID(), player.getGameProfile().name());
        }
        noteCoreConstructionActivity(level, target, trace, player);
        level.playSound(null, target, SoundEvents.BRUSH_GENERIC, SoundSource.PLAYERS, 0.7F, 1.15F);
        // A newly learned symbol gets a discovery message and a level-up sound, while a stroke
        // that stays experimental gets only a status note.
        if (learned != null) {
            PlayerFeedback.transition(player, SYMBOL_DISCOVERY_FEEDBACK, learned,
                    PlayerFeedback.Priority.CONFIRMATION, Component.translatable(
                            "message.martialarts.symbol_discovered", Component.translatable(
                            learned.translationKey())));
            level.playSound(null, target, SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.55F, 1.7F);
        } else if (painted == FormationSymbol.EXPERIMENTAL) {
            PlayerFeedback.status(player, EXPERIMENTAL_STROKE_FEEDBACK, "unresolved",
                    PlayerFeedback.Priority.CONFIRMATION, Component.translatable(
                            "message.martialarts.experimental_stroke"));
        }
        // Knowledge is synced after painting because an experiment may have changed it.
        FormationKnowledge.sync(player);
        damageBrush(context.getItemInHand(), player, context.getHand());
        // With a compass in either hand, the guide for the selected formation is shown around a
        // core, or around a coreless eye for formations without one, searched with range 8 from
        // the new rune; nothing is shown if none is found.
        if (player.getMainHandItem().is(ModItems.FORMATION_COMPASS.get())
                || player.getOffhandItem().is(ModItems.FORMATION_COMPASS.get())) {
            FormationType guide = knowledge.guideFormation();
            BlockPos guideCore = guide.requiresCore()
                    ? FormationType.findNearbyCore(level, target, 8)
                    : FormationType.findNearbyCorelessEye(level, target, 8);
            if (guideCore != null) guide.showGuide(player, level, guideCore, knowledge.knows(guide));
        }
        return InteractionResult.SUCCESS_SERVER;
    }

    /**
     * Lets cores that are being built nearby register the player's activity when a placed or
     * rotated rune fits one of their nodes.
     */
    private static void noteCoreConstructionActivity(ServerLevel level, BlockPos tracePos,
            BlockState trace, ServerPlayer player) {
        for (FormationType type : FormationType.values()) {
            if (!type.requiresCore()) continue;
            // In every core-based formation type, each node whose symbol matches, and whose facing
            // also matches when the node fixes one, implies a core at the trace minus the node
            // offset at the same height: a node at dx 2, dz -1 with a trace at 10, 64, 10 points
            // to a core at 8, 64, 11.
            for (FormationType.Node node : type.nodes()) {
                if (trace.getValue(FormationRuneBlock.SYMBOL) != node.symbol()) continue;
                if (node.facing() != null && trace.getValue(FormationRuneBlock.FACING) != node.facing()) continue;
                BlockPos corePos = tracePos.offset(-node.dx(), 0, -node.dz());
                // The block entity is looked up only when that chunk is loaded, and one trace can
                // notify several cores or the same core once per matching node.
                if (level.hasChunkAt(corePos)
                        && level.getBlockEntity(corePos) instanceof CultivationArrayBlockEntity core) {
                    core.noteBuildActivity(level, type, player.getUUID());
                }
            }
        }
    }

    private static void damageBrush(ItemStack stack, ServerPlayer player, InteractionHand hand) {
        // Players with instabuild, as in creative mode, never wear the brush; otherwise each call
        // costs one durability.
        if (!player.getAbilities().instabuild) stack.hurtAndBreak(1, player, hand);
    }

    private static void showPlacementFailure(ServerPlayer player) {
        // Shared by the wrong-face and no-floor cases so both show the same warning.
        PlayerFeedback.status(player, RUNE_PLACEMENT_FEEDBACK, "needs_floor",
                PlayerFeedback.Priority.WARNING, Component.translatable(
                "message.martialarts.rune_needs_floor"));
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
            Consumer<Component> tooltip, TooltipFlag flag) {
        tooltip.accept(Component.translatable("tooltip.martialarts.formation_brush_controls").withStyle(ChatFormatting.AQUA));
        tooltip.accept(Component.translatable("tooltip.martialarts.formation_brush_use").withStyle(ChatFormatting.GRAY));
        tooltip.accept(Component.translatable("tooltip.martialarts.formation_brush_trace_decay").withStyle(ChatFormatting.DARK_GRAY));
        tooltip.accept(Component.translatable("tooltip.martialarts.formation_scholar").withStyle(ChatFormatting.DARK_GRAY));
    }
}
