/*
 * Grants spirit tree cuttings after a fully successful log harvest, and turns three offhand
 * cuttings, spirit essence and a rooting stone into a sapling when a sneaking player uses the
 * grafting knife on spiritual soil. awardCompletedTree pays out only when every harvest condition
 * holds. rootSapling runs its checks in a fixed order and consumes nothing until all of them pass.
 * Material removal is first planned slot by slot with planDebit and only then applied. Both paths
 * record progress in SpiritualPlanterData and confirm through PlayerFeedback, while rooting
 * failures are reported as warnings.
 */
package com.jalvilix.martialarts.forestry;

import com.jalvilix.martialarts.block.ModBlocks;
import com.jalvilix.martialarts.block.QiHerbGrowth;
import com.jalvilix.martialarts.core.MartialData;
import com.jalvilix.martialarts.core.PlayerFeedback;
import com.jalvilix.martialarts.item.ModItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

public final class SpiritualPlanterService {
    /**
     * Cuttings are read only from the offhand stack, so that one stack must hold at least this
     * many; cuttings in other slots are not counted.
     */
    public static final int CUTTINGS_PER_SAPLING = 3;
    /**
     * Unlike cuttings, essence is counted and debited across every slot of the inventory
     * container.
     */
    public static final int ESSENCE_PER_SAPLING = 4;

    /**
     * Shared by the rooting confirmation and by every warning sent through feedback(...).
     */
    private static final PlayerFeedback.FeedbackKey ROOTING_FEEDBACK =
            PlayerFeedback.key("spiritual_planter", "rooting");
    private static final PlayerFeedback.FeedbackKey CUTTING_FEEDBACK =
            PlayerFeedback.key("spiritual_planter", "cutting");

    private SpiritualPlanterService() {}

    /**
     * Returns true only when the log maps to a family, resourceTargets is positive and exactly
     * equal to successes, grafting was prepared, and the offhand holds the grafting knife. For
     * example, 5 targets with 4 successes returns false and awards nothing.
     */
    public static boolean awardCompletedTree(ServerPlayer player, Block harvestedLog,
                                             int resourceTargets, int successes, boolean graftingPrepared) {
        SpiritTreeFamily family = SpiritTreeFamily.fromLog(harvestedLog);
        if (family == null || resourceTargets <= 0 || successes != resourceTargets
                || !graftingPrepared) {
            return false;
        }
        ItemStack knife = player.getOffhandItem();
        if (!knife.is(ModItems.SPIRIT_GRAFTING_KNIFE.get())) return false;
        ItemStack cutting = new ItemStack(family.cutting());
        // A full inventory drops the cutting at the player instead of discarding it.
        if (!player.getInventory().add(cutting)) player.drop(cutting, false);
        knife.hurtAndBreak(1, player, InteractionHand.OFF_HAND);
        // The experience returned by recordHarvest is shown in the confirmation message.
        int xp = SpiritualPlanterData.get(player)
                .recordHarvest(family, player.level().getGameTime());
        // Particles and sound are sent only when the player's level is a ServerLevel.
        if (player.level() instanceof ServerLevel level) {
            BlockPos pos = player.blockPosition();
            level.sendParticles(ParticleTypes.HAPPY_VILLAGER,
                    player.getX(), player.getY() + 1.0, player.getZ(),
                    8, 0.35, 0.45, 0.35, 0.03);
            level.playSound(null, pos, SoundEvents.BAMBOO_SAPLING_PLACE,
                    SoundSource.PLAYERS, 0.75F, 1.3F);
        }
        // The state string joins the family id and the game time, so harvests in different ticks
        // give different values. Mastery is read after recordHarvest has run.
        PlayerFeedback.transition(player, CUTTING_FEEDBACK,
                family.id() + ":" + player.level().getGameTime(),
                PlayerFeedback.Priority.CONFIRMATION,
                Component.translatable("message.martialarts.spiritual_planter.cutting",
                        Component.translatable(family.translationKey()),
                        xp,
                        SpiritualPlanterData.get(player).mastery()));
        return true;
    }

    /**
     * Returns PASS unless the main hand holds the knife, the player sneaks and the target block is
     * spiritual soil. Every later rejection returns FAIL with a warning, and a completed rooting
     * returns SUCCESS_SERVER.
     */
    public static InteractionResult rootSapling(ServerPlayer player, ServerLevel level,
                                                BlockPos soilPos) {
        if (!player.getMainHandItem().is(ModItems.SPIRIT_GRAFTING_KNIFE.get())) {
            return InteractionResult.PASS;
        }
        if (!player.isShiftKeyDown() || !level.getBlockState(soilPos).is(ModBlocks.SPIRITUAL_SOIL.get())) {
            return InteractionResult.PASS;
        }
        // Build height, world border, loaded chunk, interaction rights and spawn protection all
        // report the same protected-soil message.
        if (level.isOutsideBuildHeight(soilPos) || !level.getWorldBorder().isWithinBounds(soilPos)
                || !level.hasChunkAt(soilPos) || !level.mayInteract(player, soilPos)
                || level.getServer().isUnderSpawnProtection(level, soilPos, player)) {
            feedback(player, "message.martialarts.spiritual_planter.protected_soil");
            return InteractionResult.FAIL;
        }
        ItemStack cuttings = player.getOffhandItem();
        SpiritTreeFamily family = SpiritTreeFamily.fromCutting(cuttings);
        // For example, two cuttings in the offhand fail here even if more cuttings sit in the
        // inventory.
        if (family == null || cuttings.getCount() < CUTTINGS_PER_SAPLING) {
            feedback(player, "message.martialarts.spiritual_planter.cuttings_required",
                    CUTTINGS_PER_SAPLING);
            return InteractionResult.FAIL;
        }
        SpiritualPlanterData profession = SpiritualPlanterData.get(player);
        int realm = MartialData.get(player).realm;
        if (!profession.knows(family)) {
            feedback(player, "message.martialarts.spiritual_planter.family_unknown",
                    Component.translatable(family.translationKey()));
            return InteractionResult.FAIL;
        }
        if (profession.mastery() < family.requiredMastery()) {
            feedback(player, "message.martialarts.spiritual_planter.mastery_required",
                    profession.mastery(), family.requiredMastery());
            return InteractionResult.FAIL;
        }
        if (realm < family.requiredRealm()) {
            feedback(player, "message.martialarts.spiritual_planter.realm_required",
                    realm, family.requiredRealm());
            return InteractionResult.FAIL;
        }
        // The block above the soil must grant at least one extra qi roll.
        if (QiHerbGrowth.extraNaturalRolls(level, soilPos.above()) < 1) {
            feedback(player, "message.martialarts.spiritual_planter.qi_required");
            return InteractionResult.FAIL;
        }

        int essence = count(player, ModItems.SPIRIT_ESSENCE.get());
        if (essence < ESSENCE_PER_SAPLING) {
            feedback(player, "message.martialarts.spiritual_planter.essence_required",
                    essence, ESSENCE_PER_SAPLING);
            return InteractionResult.FAIL;
        }
        int stones = count(player, family.rootingStone());
        if (stones < 1) {
            feedback(player, "message.martialarts.spiritual_planter.stone_required",
                    new ItemStack(family.rootingStone()).getHoverName());
            return InteractionResult.FAIL;
        }

        ItemStack sapling = new ItemStack(family.sapling());
        // Creative players skip all consumption and knife damage, but still receive a sapling and
        // have recordRooting called with true.
        boolean creative = player.getAbilities().instabuild;
        // In survival with exactly three cuttings, the offhand empties and takes the sapling. With
        // five cuttings, two remain and the sapling needs inventory space.
        boolean offhandWillEmpty = !creative && cuttings.getCount() == CUTTINGS_PER_SAPLING;
        // This runs before anything is consumed, so a full inventory rejects the action without
        // loss.
        if (!hasOutputSpace(player, sapling, offhandWillEmpty)) {
            feedback(player, "message.martialarts.spiritual_planter.output_space_required");
            return InteractionResult.FAIL;
        }

        if (!creative) {
            List<Debit> debits = new ArrayList<>();
            // Both plans are built before any stack shrinks, so if either falls short the method
            // fails with nothing consumed.
            if (!planDebit(player, ModItems.SPIRIT_ESSENCE.get(), ESSENCE_PER_SAPLING, debits)
                    || !planDebit(player, family.rootingStone(), 1, debits)) {
                feedback(player, "message.martialarts.spiritual_planter.materials_changed");
                return InteractionResult.FAIL;
            }
            cuttings.shrink(CUTTINGS_PER_SAPLING);
            for (Debit debit : debits) {
                // Each debit names the slot and count recorded when the plan was built.
                player.getInventory().getItem(debit.slot()).shrink(debit.count());
            }
            player.getMainHandItem().hurtAndBreak(1, player, InteractionHand.MAIN_HAND);
        }
        // The emptied offhand is replaced by the sapling directly. Otherwise the sapling goes to
        // the inventory, or is dropped if it does not fit.
        if (offhandWillEmpty) {
            player.setItemInHand(InteractionHand.OFF_HAND, sapling);
        } else if (!player.getInventory().add(sapling)) {
            player.drop(sapling, false);
        }

        int xp = profession.recordRooting(creative);
        level.sendParticles(ParticleTypes.END_ROD,
                soilPos.getX() + 0.5, soilPos.getY() + 1.05, soilPos.getZ() + 0.5,
                14, 0.35, 0.28, 0.35, 0.025);
        level.playSound(null, soilPos, SoundEvents.AMETHYST_BLOCK_CHIME,
                SoundSource.PLAYERS, 0.9F, 1.45F);
        // The "rooted:" prefix, family id and game time form the state string for this
        // confirmation.
        PlayerFeedback.transition(player, ROOTING_FEEDBACK,
                "rooted:" + family.id() + ":" + level.getGameTime(),
                PlayerFeedback.Priority.CONFIRMATION,
                Component.translatable("message.martialarts.spiritual_planter.rooted",
                        Component.translatable(family.translationKey()),
                        xp,
                        profession.mastery()));
        return InteractionResult.SUCCESS_SERVER;
    }

    /**
     * Sums matching stack counts over every container slot and returns 0 when none match.
     */
    private static int count(ServerPlayer player, Item item) {
        int total = 0;
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack.is(item)) total += stack.getCount();
        }
        return total;
    }

    /**
     * Walks slots from index 0 and appends a (slot, taken) entry for each matching stack until the
     * request is met, returning true only if the full amount was found. For example, needing 4
     * essence with 3 in slot 2 and 5 in slot 7 yields Debit(2,3) and Debit(7,1). A negative
     * request counts as 0 and returns true with no entries. Entries are appended even on failure.
     */
    private static boolean planDebit(ServerPlayer player, Item item, int requested, List<Debit> plan) {
        int remaining = Math.max(0, requested);
        for (int slot = 0; slot < player.getInventory().getContainerSize() && remaining > 0; slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (!stack.is(item)) continue;
            int taken = Math.min(remaining, stack.getCount());
            plan.add(new Debit(slot, taken));
            remaining -= taken;
        }
        return remaining == 0;
    }

    /**
     * Returns true when the offhand will hold the output, when any slot is empty, or when a slot
     * already holding a matching stack has room.
     */
    private static boolean hasOutputSpace(ServerPlayer player, ItemStack output, boolean offhandWillEmpty) {
        if (offhandWillEmpty) return true;
        if (player.getInventory().getFreeSlot() >= 0) return true;
        return player.getInventory().getSlotWithRemainingSpace(output) >= 0;
    }

    /**
     * Sends a WARNING status on the rooting key, using the message key as both the state and the
     * translation key and passing args to the translation.
     */
    private static void feedback(ServerPlayer player, String key, Object... args) {
        PlayerFeedback.status(player, ROOTING_FEEDBACK, key,
                PlayerFeedback.Priority.WARNING, Component.translatable(key, args));
    }

    /**
     * Slot index and the count to remove from it.
     */
    private record Debit(int slot, int count) {}
}
