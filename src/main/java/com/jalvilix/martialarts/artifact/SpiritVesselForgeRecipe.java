/*
 * Fixed recipe table for the spirit vessel forge. Each entry needs two ingredients in minimum
 * counts, accepted in either input slot, and yields one output item, gated by refinement mastery.
 * match scans the table in order and returns the first entry whose inputs fit. canAssemble checks
 * the player's mastery, consumeFrom gives how many items to take from a given input stack, and
 * result builds the output.
 */
package com.jalvilix.martialarts.artifact;

import com.jalvilix.martialarts.core.CraftPathData;
import com.jalvilix.martialarts.item.ModItems;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

public record SpiritVesselForgeRecipe(Item first, int firstCount, Item second, int secondCount, Item output,
        int requiredMastery, int totalTime) {
    /**
     * Returns the first fitting entry in table order, or null when no entry fits.
     */
    public static @Nullable SpiritVesselForgeRecipe match(ItemStack left, ItemStack right) {
        for (SpiritVesselForgeRecipe recipe : recipes()) {
            if (recipe.matches(left, right)) {
                return recipe;
            }
        }
        return null;
    }

    /**
     * The table is rebuilt on every call, reading the item holders from ModItems each time instead
     * of caching the entries.
     */
    private static SpiritVesselForgeRecipe[] recipes() {
        return new SpiritVesselForgeRecipe[]{
                new SpiritVesselForgeRecipe(ModItems.SPIRITSTEEL_INGOT.get(), 2,
                        ModItems.FORGE_CORE.get(), 1,
                        ModItems.BLANK_VESSEL_FORMATION_PLATE.get(), 15, 280),
                new SpiritVesselForgeRecipe(ModItems.FLYING_SWORD.get(), 1,
                        ModItems.ASTRAL_ALLOY_INGOT.get(), 4,
                        ModItems.GRAND_FLYING_SWORD.get(), 35, 440),
                new SpiritVesselForgeRecipe(ModItems.JADEHEART_GINKGO_LOG_ITEM.get(), 12,
                        ModItems.SPIRITSTEEL_INGOT.get(), 4,
                        ModItems.SPIRIT_SKIFF_HULL.get(), 25, 480),
                new SpiritVesselForgeRecipe(ModItems.CLOUDVEIL_PINE_LOG_ITEM.get(), 20,
                        ModItems.ASTRAL_ALLOY_INGOT.get(), 8,
                        ModItems.CLOUD_CUTTER_HULL.get(), 50, 620),
                new SpiritVesselForgeRecipe(ModItems.EMBERBLOOD_IRONWOOD_LOG_ITEM.get(), 32,
                        ModItems.EMPYREAN_ALLOY_INGOT.get(), 12,
                        ModItems.HEAVENLY_BARGE_HULL.get(), 75, 800),
                new SpiritVesselForgeRecipe(ModItems.EMPYREAN_ALLOY_INGOT.get(), 24,
                        ModItems.SPIRIT_STONE_TOP.get(), 4,
                        ModItems.CLOUDHEART_KEEL.get(), 100, 1000),
                new SpiritVesselForgeRecipe(ModItems.HEAVENLY_BARGE_HULL.get(), 1,
                        ModItems.CLOUDHEART_KEEL.get(), 1,
                        SpiritVesselTier.CLOUD_PALACE_ARK.item(), 100, 1200)
        };
    }

    /**
     * Both slot orders are accepted and counts are minimums: 5 spiritsteel ingots on the right
     * with a forge core on the left match the first entry, which needs 2 ingots and 1 core.
     */
    private boolean matches(ItemStack left, ItemStack right) {
        return left.is(first) && left.getCount() >= firstCount
                && right.is(second) && right.getCount() >= secondCount
                || left.is(second) && left.getCount() >= secondCount
                && right.is(first) && right.getCount() >= firstCount;
    }

    public boolean canAssemble(@Nullable ServerPlayer player) {
        // A null player cannot assemble; otherwise refinement mastery must reach requiredMastery,
        // e.g. at least 35 for the grand flying sword.
        return player != null && CraftPathData.get(player).refinementMastery() >= requiredMastery;
    }

    /**
     * Checks first before second and returns the amount to remove from that stack; for the skiff
     * hull recipe a log stack gives 12, an ingot stack 4, and an unrelated stack 0.
     */
    public int consumeFrom(ItemStack stack) {
        if (stack.is(first)) {
            return firstCount;
        }
        if (stack.is(second)) {
            return secondCount;
        }
        return 0;
    }

    public ItemStack result() {
        // The output is a single item.
        return new ItemStack(output);
    }

}
