/*
 * Runs the Myriad Formation Disc acquisition for a server player. It checks realm, formation
 * mastery, two learned formations and one each of three materials, sending a translated message
 * and returning a Result at the first unmet condition. Only after all checks pass does it call
 * LegendaryArtifactService.grant. An already-owned failure maps to ALREADY_OWNED and any other
 * failure to GRANT_FAILED, and neither takes any items. On success, one of each material is
 * removed and the inventory menu is synced to the client.
 */
package com.jalvilix.martialarts.artifact;

import com.jalvilix.martialarts.core.MartialData;
import com.jalvilix.martialarts.formation.FormationKnowledge;
import com.jalvilix.martialarts.formation.FormationType;
import com.jalvilix.martialarts.item.ModItems;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Acquires the Myriad Formation Disc once the realm, mastery, knowledge and material requirements are met.
 */
public final class MyriadFormationDiscAcquisition {
    /**
     * Mastery of 199 fails; 200 or more passes.
     */
    public static final int REQUIRED_FORMATION_MASTERY = 200;

    public enum Result {
        GRANTED,
        ALREADY_OWNED,
        REQUIREMENTS_MISSING,
        MATERIALS_MISSING,
        GRANT_FAILED
    }

    private MyriadFormationDiscAcquisition() {}

    /** Validates every requirement before consuming any material and grants through the normal artifact path. */
    public static Result tryComplete(ServerPlayer player) {
        var martial = MartialData.get(player);
        var formations = FormationKnowledge.get(player);
        // Realm 0 is rejected before any formation data is checked.
        if (martial.realm < 1) {
            player.sendSystemMessage(Component.translatable("message.martialarts.myriad_acquisition_realm"));
            return Result.REQUIREMENTS_MISSING;
        }
        if (formations.mastery() < REQUIRED_FORMATION_MASTERY) {
            // The message is given both the required and the current mastery so the player can see
            // the gap.
            player.sendSystemMessage(Component.translatable("message.martialarts.myriad_acquisition_mastery",
                    REQUIRED_FORMATION_MASTERY, formations.mastery()));
            return Result.REQUIREMENTS_MISSING;
        }
        if (!formations.knows(FormationType.SPIRIT_GATHERING)
                || !formations.knows(FormationType.VERDANT_BREATH)) {
            player.sendSystemMessage(Component.translatable("message.martialarts.myriad_acquisition_knowledge"));
            return Result.REQUIREMENTS_MISSING;
        }

        // Counts are summed across all inventory slots, so materials split over several stacks
        // still count.
        int compasses = count(player, ModItems.FORMATION_COMPASS.get());
        int forgeCores = count(player, ModItems.FORGE_CORE.get());
        int highStones = count(player, ModItems.SPIRIT_STONE_HIGH.get());
        if (compasses < 1 || forgeCores < 1 || highStones < 1) {
            // All three counts are included in the message so the player can see which material is
            // short.
            player.sendSystemMessage(Component.translatable("message.martialarts.myriad_acquisition_materials",
                    compasses, forgeCores, highStones));
            return Result.MATERIALS_MISSING;
        }

        var grant = LegendaryArtifactService.grant(player, LegendaryArtifactTypes.MYRIAD_FORMATION_DISC);
        // Checked before the general failure branch so ownership gets its own message and result.
        if (grant.failure() == LegendaryArtifactService.Failure.OWNER_ALREADY_HAS_TYPE) {
            player.sendSystemMessage(Component.translatable("message.martialarts.myriad_acquisition_already_owned"));
            return Result.ALREADY_OWNED;
        }
        if (!grant.success()) {
            player.sendSystemMessage(Component.translatable("message.martialarts.myriad_acquisition_failed",
                    grant.failure().name()));
            return Result.GRANT_FAILED;
        }

        // Materials are only consumed after the grant has succeeded.
        consume(player, ModItems.FORMATION_COMPASS.get(), 1);
        consume(player, ModItems.FORGE_CORE.get(), 1);
        consume(player, ModItems.SPIRIT_STONE_HIGH.get(), 1);
        // Stacks were shrunk in place, so the menu must broadcast the changes for the client to
        // see the removed items.
        player.inventoryMenu.broadcastChanges();
        // A grant that succeeded but was not delivered still returns GRANTED and consumes the
        // materials; only the message differs.
        player.sendSystemMessage(Component.translatable(grant.delivered()
                ? "message.martialarts.myriad_acquisition_complete"
                : "message.martialarts.myriad_acquisition_recovery"));
        return Result.GRANTED;
    }

    private static int count(ServerPlayer player, Item item) {
        int count = 0;
        Inventory inventory = player.getInventory();
        // Scans every slot up to getContainerSize and adds the counts of matching stacks.
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (stack.is(item)) count += stack.getCount();
        }
        return count;
    }

    /**
     * Removes from the lowest slots first and stops once count reaches 0; with count 1 and 5 in
     * slot 3, slot 3 keeps 4. If too few items exist, it removes what it finds without reporting
     * the shortfall.
     */
    private static void consume(ServerPlayer player, Item item, int count) {
        Inventory inventory = player.getInventory();
        for (int slot = 0; slot < inventory.getContainerSize() && count > 0; slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (!stack.is(item)) continue;
            int removed = Math.min(count, stack.getCount());
            stack.shrink(removed);
            count -= removed;
        }
    }
}
