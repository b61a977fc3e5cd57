/*
 * Repairs a small owned formation by putting back its missing rune blocks when the player uses
 * this needle on the formation's core block. useOn runs a chain of checks on the server: the core,
 * its owner, the formation kind, the player's knowledge of it, the state of its pattern and the
 * player's materials. Any failed check reports through fail and changes nothing. Each missing rune
 * is then placed on trial and undone, and all are committed only after every trial passes.
 * Materials and needle durability are charged last, and only for players who are not in creative
 * mode.
 */
package com.jalvilix.martialarts.item;

import com.jalvilix.martialarts.block.FormationRuneBlock;
import com.jalvilix.martialarts.block.ModBlocks;
import com.jalvilix.martialarts.block.entity.CultivationArrayBlockEntity;
import com.jalvilix.martialarts.core.PlayerFeedback;
import com.jalvilix.martialarts.formation.FormationKnowledge;
import com.jalvilix.martialarts.formation.FormationType;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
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
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.EventHooks;

public final class FormationMenderNeedleItem extends Item {
    /**
     * Largest number of missing nodes that one use can repair; a pattern missing 5 nodes is
     * refused with too_damaged.
     */
    public static final int MAX_REPAIRS = 4;
    /**
     * Spirit essence charged per repaired node on top of one rune each, so 3 repairs cost 3 runes
     * and 6 essence.
     */
    public static final int ESSENCE_PER_TRACE = 2;
    /**
     * Every status message from this item, success or failure, is sent under this one key.
     */
    private static final PlayerFeedback.FeedbackKey REPAIR_FEEDBACK = PlayerFeedback.key(
            "mender", "repair");

    public FormationMenderNeedleItem(Properties properties) { super(properties); }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // On the client the use only reports success; all checks, edits and charges happen on the
        // server.
        if (!(context.getLevel() instanceof ServerLevel level)) return InteractionResult.SUCCESS;
        if (!(context.getPlayer() instanceof ServerPlayer player)) return InteractionResult.SUCCESS;
        BlockEntity blockEntity = level.getBlockEntity(context.getClickedPos());
        if (!(blockEntity instanceof CultivationArrayBlockEntity core)
                || !core.isFormed() || core.formationType() == null) {
            return fail(player, "not_formed", "message.martialarts.mender_not_formed");
        }
        FormationType formation = core.formationType();
        if (!core.isOwner(player)) {
            return fail(player, "foreign", "message.martialarts.mender_foreign");
        }
        // Large formations and formation types that need no core are refused, so only small
        // core-based patterns reach the pattern check.
        if (core.isLargeFormation() || !formation.requiresCore()) {
            return fail(player, "unsupported", "message.martialarts.mender_unsupported");
        }
        if (!FormationKnowledge.get(player).knows(formation)) {
            return fail(player, "unknown", "message.martialarts.mender_unknown");
        }

        // The pattern is checked around the clicked core; its missing nodes give both the repair
        // count and the positions to fill.
        FormationType.PatternCheck pattern = formation.check(level, context.getClickedPos());
        if (!pattern.fullyLoaded()) {
            return fail(player, "unloaded", "message.martialarts.mender_unloaded");
        }
        // Any stray block in the pattern blocks the repair, even when the missing count is within
        // MAX_REPAIRS.
        if (pattern.stray() != 0) {
            return fail(player, "stray", "message.martialarts.mender_stray");
        }
        if (pattern.missing().isEmpty()) {
            return fail(player, "intact", "message.martialarts.mender_intact");
        }
        if (pattern.missing().size() > MAX_REPAIRS) {
            return fail(player, "too_damaged", "message.martialarts.mender_too_damaged",
                    pattern.missing().size(), MAX_REPAIRS);
        }

        int repairs = pattern.missing().size();
        // Creative players skip this check, and later they also skip the material and durability
        // charges.
        if (!player.getAbilities().instabuild && (count(player, ModItems.FORMATION_RUNE.get()) < repairs
                || count(player, ModItems.SPIRIT_ESSENCE.get()) < repairs * ESSENCE_PER_TRACE)) {
            return fail(player, "materials", "message.martialarts.mender_materials",
                    repairs, repairs * ESSENCE_PER_TRACE);
        }

        // Each rune is placed on trial so placement handlers can veto it, then undone until all are cleared.
        List<BlockSnapshot> snapshots = new ArrayList<>();
        // Kept parallel to snapshots: index i holds the rune state to commit at the position of
        // snapshots.get(i).
        List<BlockState> states = new ArrayList<>();
        for (FormationType.Node node : pattern.missing()) {
            BlockPos position = node.at(context.getClickedPos());
            BlockState current = level.getBlockState(position);
            BlockState rune = ModBlocks.FORMATION_RUNE.get().defaultBlockState()
                    .setValue(FormationRuneBlock.SYMBOL, node.symbol())
                    .setValue(FormationRuneBlock.FACING,
                            node.facing() == null ? Direction.NORTH : node.facing());
            // Checked before any trial placement, so an occupied or unsupported spot fails after
            // only the earlier trials are restored.
            if (!current.canBeReplaced() || !rune.canSurvive(level, position)) {
                restore(snapshots);
                return fail(player, "blocked", "message.martialarts.mender_blocked");
            }
            BlockSnapshot snapshot = BlockSnapshot.create(level.dimension(), level, position);
            // The snapshot is taken before setBlock so that it holds the block that was there
            // first. Because of the short circuit, the place event fires only after setBlock
            // succeeds, and a cancelled event counts as not placed.
            boolean placed = level.setBlock(position, rune, Block.UPDATE_ALL)
                    && !EventHooks.onBlockPlace(player, snapshot, Direction.UP);
            // Each trial is undone at once, so every node is tested against the world as it was
            // before the repair rather than against runes placed by earlier trials.
            snapshot.restore();
            if (!placed) {
                restore(snapshots);
                return fail(player, "denied", "message.martialarts.mender_denied");
            }
            snapshots.add(snapshot);
            states.add(rune);
        }

        // Commit pass: every position is set for real. If one set fails, all snapshots are
        // restored, which also undoes the runes already committed in this pass.
        for (int i = 0; i < snapshots.size(); i++) {
            BlockPos position = snapshots.get(i).getPos();
            if (!level.setBlock(position, states.get(i), Block.UPDATE_ALL)) {
                restore(snapshots);
                return fail(player, "changed", "message.martialarts.mender_changed");
            }
        }
        if (!player.getAbilities().instabuild) {
            consume(player, ModItems.FORMATION_RUNE.get(), repairs);
            consume(player, ModItems.SPIRIT_ESSENCE.get(), repairs * ESSENCE_PER_TRACE);
            // The needle loses one point of durability per repaired node, so 3 repairs cost 3.
            context.getItemInHand().hurtAndBreak(repairs, player, context.getHand());
        }

        DustParticleOptions particle = new DustParticleOptions(formation.color(), 1.0F);
        // Particles mark each repaired node, centred on the block and just above its base.
        for (FormationType.Node node : pattern.missing()) {
            BlockPos position = node.at(context.getClickedPos());
            level.sendParticles(particle, position.getX() + 0.5D, position.getY() + 0.2D,
                    position.getZ() + 0.5D, 8, 0.18D, 0.04D, 0.18D, 0.0D);
        }
        level.playSound(null, context.getClickedPos(), SoundEvents.AMETHYST_BLOCK_CHIME,
                SoundSource.BLOCKS, 0.9F, 1.4F);
        // The repair count is part of the status state, so repairs of different sizes give
        // distinct states.
        PlayerFeedback.status(player, REPAIR_FEEDBACK, "repaired:" + repairs,
                PlayerFeedback.Priority.CONFIRMATION,
                Component.translatable("message.martialarts.mender_complete", repairs));
        // Syncs the inventory change from consume and hurtAndBreak to the client.
        player.inventoryMenu.broadcastChanges();
        return InteractionResult.SUCCESS_SERVER;
    }

    private static void restore(List<BlockSnapshot> snapshots) {
        for (BlockSnapshot snapshot : snapshots) snapshot.restore();
    }

    /**
     * Sums the stack counts of the item over every inventory slot, so materials split across
     * several stacks add up.
     */
    private static int count(ServerPlayer player, net.minecraft.world.item.Item item) {
        int count = 0;
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack.is(item)) count += stack.getCount();
        }
        return count;
    }

    private static void consume(
            ServerPlayer player, net.minecraft.world.item.Item item, int amount) {
        // Takes from slots in order and stops once amount reaches zero. useOn has already checked
        // with count that the total is enough.
        for (int slot = 0; slot < player.getInventory().getContainerSize() && amount > 0; slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (!stack.is(item)) continue;
            int removed = Math.min(amount, stack.getCount());
            stack.shrink(removed);
            amount -= removed;
        }
    }

    private static InteractionResult fail(
            ServerPlayer player, String state, String translationKey, Object... arguments) {
        // An intact formation is shown at PROGRESS priority and every other failure at WARNING;
        // the call always returns FAIL.
        PlayerFeedback.status(player, REPAIR_FEEDBACK, state,
                state.equals("intact") ? PlayerFeedback.Priority.PROGRESS : PlayerFeedback.Priority.WARNING,
                Component.translatable(translationKey, arguments));
        return InteractionResult.FAIL;
    }

    @Override
    public void appendHoverText(
            ItemStack stack, Item.TooltipContext context, TooltipDisplay display,
            Consumer<Component> tooltipAdder, TooltipFlag flag) {
        // The tooltip lines take their numbers from MAX_REPAIRS and ESSENCE_PER_TRACE, so they
        // stay in step with the limits that useOn enforces.
        tooltipAdder.accept(Component.translatable("tooltip.martialarts.formation_mender_use",
                MAX_REPAIRS).withStyle(ChatFormatting.AQUA));
        tooltipAdder.accept(Component.translatable("tooltip.martialarts.formation_mender_cost",
                ESSENCE_PER_TRACE).withStyle(ChatFormatting.GRAY));
        tooltipAdder.accept(Component.translatable("tooltip.martialarts.formation_mender_limit")
                .withStyle(ChatFormatting.DARK_GRAY));
    }
}
