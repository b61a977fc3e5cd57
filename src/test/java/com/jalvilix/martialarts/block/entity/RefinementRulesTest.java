/*
 * Checks the refinement block entities: the pill furnace's slot and hopper-face rules, its lit and
 * refining state as heat and result space change, restarting a cook when the formula changes,
 * role-based matching in PillRecipes, and the spirit forge's alloy matching and slot rules. Each
 * world test places a fresh block at y 64 on its own x and casts the block entity found there.
 * Time moves only through Host.run tick commands.
 */
package com.jalvilix.martialarts.block.entity;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilix.martialarts.Host;
import com.jalvilix.martialarts.block.ModBlocks;
import com.jalvilix.martialarts.block.PillFurnaceBlock;
import com.jalvilix.martialarts.block.SpiritForgeBlock;
import com.jalvilix.martialarts.item.ModItems;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class RefinementRulesTest {
    /**
     * Places a pill furnace and returns its block entity, cast to the furnace type the block is
     * expected to create.
     */
    private static PillFurnaceBlockEntity furnaceAt(BlockPos pos) {
        Host.level().setBlockAndUpdate(pos, ModBlocks.PILL_FURNACE.get().defaultBlockState());
        return (PillFurnaceBlockEntity) Host.level().getBlockEntity(pos);
    }

    /**
     * Fills the four role slots with the same ingredients that PillRecipes.find maps to vigor_pill
     * in the recipe test, and puts an earthheart flame in the heat slot. The fuel slot is left
     * empty.
     */
    private static void loadVigor(PillFurnaceBlockEntity furnace) {
        furnace.setItem(PillFurnaceBlockEntity.SLOT_SOVEREIGN, new ItemStack(ModItems.IRON_BARK_ROOT_YOUNG.get()));
        furnace.setItem(PillFurnaceBlockEntity.SLOT_MINISTER, new ItemStack(ModItems.GINSENG_YOUNG.get()));
        furnace.setItem(PillFurnaceBlockEntity.SLOT_ASSISTANT, new ItemStack(Items.SUGAR));
        furnace.setItem(PillFurnaceBlockEntity.SLOT_ENVOY, new ItemStack(ModItems.COMMON_RICE_GRAIN.get()));
        furnace.setItem(PillFurnaceBlockEntity.SLOT_HEAT, new ItemStack(ModItems.EARTHHEART_FLAME.get()));
    }

    /**
     * Reads the LIT property of the furnace's block state, which these tests treat as the sign
     * that a cook is running.
     */
    private static boolean lit(BlockPos pos) {
        return Host.level().getBlockState(pos).getValue(PillFurnaceBlock.LIT);
    }

    @Test
    void pillFurnaceSlotAndHopperRules() {
        PillFurnaceBlockEntity furnace = furnaceAt(new BlockPos(4010, 64, 0));
        ItemStack flame = new ItemStack(ModItems.EARTHHEART_FLAME.get());
        // Nothing may be placed into the result slot. The heat slot rejects coal but takes an
        // earthheart flame, and the envoy slot accepts sugar.
        assertFalse(furnace.canPlaceItem(PillFurnaceBlockEntity.SLOT_RESULT, new ItemStack(ModItems.VIGOR_PILL.get())));
        assertFalse(furnace.canPlaceItem(PillFurnaceBlockEntity.SLOT_HEAT, new ItemStack(Items.COAL)));
        assertTrue(furnace.canPlaceItem(PillFurnaceBlockEntity.SLOT_HEAT, flame));
        assertTrue(furnace.canPlaceItem(PillFurnaceBlockEntity.SLOT_ENVOY, new ItemStack(Items.SUGAR)));
        // Only the result slot is exposed from below, so role ingredients cannot be pulled out
        // downward. The fuel slot can still be extracted through a side face.
        assertArrayEquals(new int[] {PillFurnaceBlockEntity.SLOT_RESULT}, furnace.getSlotsForFace(Direction.DOWN));
        assertFalse(furnace.canTakeItemThroughFace(PillFurnaceBlockEntity.SLOT_SOVEREIGN, new ItemStack(Items.SUGAR), Direction.DOWN));
        assertTrue(furnace.canTakeItemThroughFace(PillFurnaceBlockEntity.SLOT_FUEL, flame, Direction.EAST));
    }

    @Test
    void furnaceCoolsWithoutHeatAndWaitsForRoomInTheResultSlot() {
        BlockPos pos = new BlockPos(4012, 64, 0);
        PillFurnaceBlockEntity furnace = furnaceAt(pos);
        loadVigor(furnace);
        // Ten ticks with full slots start the cook. Taking away the heat must unlight the furnace
        // and stop refining within one tick.
        Host.run("tick 10");
        assertTrue(furnace.isActivelyRefining());
        furnace.setItem(PillFurnaceBlockEntity.SLOT_HEAT, ItemStack.EMPTY);
        Host.run("tick 1");
        assertFalse(lit(pos));
        assertFalse(furnace.isActivelyRefining());

        // A different pill sitting in the result slot stops the vigor craft from relighting, even
        // with heat restored.
        furnace.setItem(PillFurnaceBlockEntity.SLOT_RESULT, new ItemStack(ModItems.KI_PILL.get()));
        furnace.setItem(PillFurnaceBlockEntity.SLOT_HEAT, new ItemStack(ModItems.EARTHHEART_FLAME.get()));
        Host.run("tick 1");
        assertFalse(lit(pos), "another pill in the result slot blocks the craft");
        // Sixteen vigor pills count as a full result stack here and likewise keep the furnace
        // unlit.
        furnace.setItem(PillFurnaceBlockEntity.SLOT_RESULT, new ItemStack(ModItems.VIGOR_PILL.get(), 16));
        Host.run("tick 1");
        assertFalse(lit(pos), "a full result stack blocks the craft");
    }

    @Test
    void changingTheFormulaRestartsTheCook() {
        BlockPos pos = new BlockPos(4014, 64, 0);
        PillFurnaceBlockEntity furnace = furnaceAt(pos);
        loadVigor(furnace);
        Host.run("tick 200");
        // Swapping the sovereign to cloud lotus turns the formula into swiftstep. The 200 ticks
        // already spent do not carry over: after 299 more the result is still empty, and the 300th
        // tick produces the pill.
        furnace.setItem(PillFurnaceBlockEntity.SLOT_SOVEREIGN, new ItemStack(ModItems.CLOUD_LOTUS_YOUNG.get()));
        Host.run("tick 299");
        assertTrue(furnace.getItem(PillFurnaceBlockEntity.SLOT_RESULT).isEmpty(), "swiftstep needs its full 300 steps");
        Host.run("tick 1");
        assertTrue(furnace.getItem(PillFurnaceBlockEntity.SLOT_RESULT).is(ModItems.SWIFTSTEP_PILL.get()));
    }

    @Test
    void pillFormulasMatchEachIngredientInItsOwnRole() {
        ItemStack root = new ItemStack(ModItems.IRON_BARK_ROOT_YOUNG.get());
        ItemStack ginseng = new ItemStack(ModItems.GINSENG_YOUNG.get());
        ItemStack sugar = new ItemStack(Items.SUGAR);
        ItemStack rice = new ItemStack(ModItems.COMMON_RICE_GRAIN.get());
        // Ingredients are matched by position as sovereign, minister, assistant and envoy.
        // Swapping the first two gives null, and so does an empty envoy.
        assertEquals("vigor_pill", PillRecipes.find(root, ginseng, sugar, rice).id());
        assertNull(PillRecipes.find(ginseng, root, sugar, rice), "sovereign and minister swapped");
        assertNull(PillRecipes.find(root, ginseng, sugar, ItemStack.EMPTY));
        // The body pill uses beast meat in the minister role together with the mature herbs and
        // spirit rice.
        assertEquals("body_pill", PillRecipes.find(new ItemStack(ModItems.IRON_BARK_ROOT_MATURE.get()),
                new ItemStack(ModItems.BEAST_MEAT.get()), new ItemStack(ModItems.GINSENG_MATURE.get()),
                new ItemStack(ModItems.SPIRIT_RICE_GRAIN.get())).id(), "any lesser beast meat serves");
    }

    @Test
    void forgeRules() {
        BlockPos pos = new BlockPos(4016, 64, 0);
        Host.level().setBlockAndUpdate(pos, ModBlocks.SPIRIT_FORGE.get().defaultBlockState());
        SpiritForgeBlockEntity forge = (SpiritForgeBlockEntity) Host.level().getBlockEntity(pos);
        // Spirit iron with adamantine has no alloy, so the forge stays unlit even with heat
        // present.
        forge.setItem(SpiritForgeBlockEntity.SLOT_INPUT_A, new ItemStack(ModItems.SPIRIT_IRON_INGOT.get()));
        forge.setItem(SpiritForgeBlockEntity.SLOT_INPUT_B, new ItemStack(ModItems.ADAMANTINE_INGOT.get()));
        forge.setItem(SpiritForgeBlockEntity.SLOT_HEAT, new ItemStack(ModItems.EARTHHEART_FLAME.get()));
        Host.run("tick 1");
        assertFalse(Host.level().getBlockState(pos).getValue(SpiritForgeBlock.LIT), "a pair with no alloy is never forged");
        // SpiritAlloys.match pairs adamantine with spiritsteel into an astral alloy ingot.
        assertTrue(SpiritAlloys.match(new ItemStack(ModItems.ADAMANTINE_INGOT.get()), new ItemStack(ModItems.SPIRITSTEEL_INGOT.get()))
                .is(ModItems.ASTRAL_ALLOY_INGOT.get()));
        // The forge heat slot rejects coal, and heat cannot be pulled out through the bottom face.
        assertFalse(forge.canPlaceItem(SpiritForgeBlockEntity.SLOT_HEAT, new ItemStack(Items.COAL)));
        assertFalse(forge.canTakeItemThroughFace(SpiritForgeBlockEntity.SLOT_HEAT, new ItemStack(ModItems.EARTHHEART_FLAME.get()), Direction.DOWN));
    }
}
