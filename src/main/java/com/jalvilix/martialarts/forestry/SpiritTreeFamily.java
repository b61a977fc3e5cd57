/*
 * Defines the three spirit tree kinds. For each one it holds a saved string id, the mastery and
 * realm thresholds, and the blocks and items that belong to it. Per-constant objects come from
 * switch expressions over this that have no default, so adding a constant fails to compile until
 * every switch covers it. The static from* methods map a saved id, a log block or a cutting stack
 * back to its family by scanning values(), and return null when nothing matches.
 */
package com.jalvilix.martialarts.forestry;

import com.jalvilix.martialarts.block.ModBlocks;
import com.jalvilix.martialarts.item.ModItems;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

import org.jspecify.annotations.Nullable;

public enum SpiritTreeFamily {
    /**
     * The arguments are id, required mastery and required realm, rising 0/25/60 and 0/1/2 in
     * declaration order. The id is what SpiritualPlanterData stores and fromId parses, so renaming
     * one makes saved entries with the old id get discarded on load.
     */
    JADEHEART_GINKGO("jadeheart_ginkgo", 0, 0),
    CLOUDVEIL_PINE("cloudveil_pine", 25, 1),
    EMBERBLOOD_IRONWOOD("emberblood_ironwood", 60, 2);

    private final String id;
    private final int requiredMastery;
    private final int requiredRealm;

    SpiritTreeFamily(String id, int requiredMastery, int requiredRealm) {
        this.id = id;
        this.requiredMastery = requiredMastery;
        this.requiredRealm = requiredRealm;
    }

    public String id() {
        return id;
    }

    public int requiredMastery() {
        return requiredMastery;
    }

    public int requiredRealm() {
        return requiredRealm;
    }

    /**
     * For example, CLOUDVEIL_PINE gives "spirit_tree.martialarts.cloudveil_pine".
     */
    public String translationKey() {
        return "spirit_tree.martialarts." + id;
    }

    /**
     * fromLog compares against this result by reference, so it has to return the same block
     * instance a placed log reports.
     */
    public Block log() {
        return switch (this) {
            case JADEHEART_GINKGO -> ModBlocks.JADEHEART_GINKGO_LOG.get();
            case CLOUDVEIL_PINE -> ModBlocks.CLOUDVEIL_PINE_LOG.get();
            case EMBERBLOOD_IRONWOOD -> ModBlocks.EMBERBLOOD_IRONWOOD_LOG.get();
        };
    }

    public Block leaves() {
        return switch (this) {
            case JADEHEART_GINKGO -> ModBlocks.JADEHEART_GINKGO_LEAVES.get();
            case CLOUDVEIL_PINE -> ModBlocks.CLOUDVEIL_PINE_LEAVES.get();
            case EMBERBLOOD_IRONWOOD -> ModBlocks.EMBERBLOOD_IRONWOOD_LEAVES.get();
        };
    }

    public Item sapling() {
        return switch (this) {
            case JADEHEART_GINKGO -> ModItems.JADEHEART_GINKGO_SAPLING_ITEM.get();
            case CLOUDVEIL_PINE -> ModItems.CLOUDVEIL_PINE_SAPLING_ITEM.get();
            case EMBERBLOOD_IRONWOOD -> ModItems.EMBERBLOOD_IRONWOOD_SAPLING_ITEM.get();
        };
    }

    public Item cutting() {
        return switch (this) {
            case JADEHEART_GINKGO -> ModItems.JADEHEART_GINKGO_CUTTING.get();
            case CLOUDVEIL_PINE -> ModItems.CLOUDVEIL_PINE_CUTTING.get();
            case EMBERBLOOD_IRONWOOD -> ModItems.EMBERBLOOD_IRONWOOD_CUTTING.get();
        };
    }

    /**
     * The spirit stone tier rises with the family: low, then medium, then high.
     */
    public Item rootingStone() {
        return switch (this) {
            case JADEHEART_GINKGO -> ModItems.SPIRIT_STONE_LOW.get();
            case CLOUDVEIL_PINE -> ModItems.SPIRIT_STONE_MEDIUM.get();
            case EMBERBLOOD_IRONWOOD -> ModItems.SPIRIT_STONE_HIGH.get();
        };
    }

    public Item heartwoodCore() {
        return switch (this) {
            case JADEHEART_GINKGO -> ModItems.JADEHEART_BINDING_CORE.get();
            case CLOUDVEIL_PINE -> ModItems.CLOUDVEIL_RESONANCE_CORE.get();
            case EMBERBLOOD_IRONWOOD -> ModItems.EMBERBLOOD_SOUL_CORE.get();
        };
    }

    /**
     * Exact, case-sensitive match on id. Null or unknown ids give null, and
     * SpiritualPlanterData.decode relies on that to drop entries it doesn't recognise.
     */
    public static @Nullable SpiritTreeFamily fromId(String id) {
        if (id == null) {
            return null;
        }
        for (SpiritTreeFamily family : values()) {
            if (family.id.equals(id)) {
                return family;
            }
        }
        return null;
    }

    /**
     * Compares by reference with each family's log. Leaves or any other block give null.
     */
    public static @Nullable SpiritTreeFamily fromLog(Block block) {
        if (block == null) {
            return null;
        }
        for (SpiritTreeFamily family : values()) {
            if (block == family.log()) {
                return family;
            }
        }
        return null;
    }

    /**
     * A null or empty stack gives null. Otherwise the first family whose cutting item the stack
     * holds is returned, whatever the stack's count.
     */
    public static @Nullable SpiritTreeFamily fromCutting(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return null;
        }
        for (SpiritTreeFamily family : values()) {
            if (stack.is(family.cutting())) {
                return family;
            }
        }
        return null;
    }
}
