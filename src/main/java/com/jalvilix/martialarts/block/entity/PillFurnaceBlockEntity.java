/*
 * Runs a six-slot alchemy furnace that, each server tick, matches a pill formula against four
 * ingredient slots and reads heat from the heat slot and its surroundings. Heat builds up into
 * cooking steps; at the formula's total, the result goes to the output slot and one of each
 * ingredient is taken. Progress decays while heat or output room is missing, and the LIT block
 * state follows whether work is going on. Heat code, heat power, progress and total reach the menu
 * through ContainerData.
 */
package com.jalvilix.martialarts.block.entity;

import com.jalvilix.martialarts.block.PillFurnaceBlock;
import com.jalvilix.martialarts.inventory.PillFurnaceMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

public class PillFurnaceBlockEntity extends BaseContainerBlockEntity implements WorldlyContainer {
    /**
     * Slot indices into items; the INPUT_A, INPUT_B and FUEL constants are aliases for the
     * sovereign, minister and heat slots.
     */
    public static final int SLOT_SOVEREIGN = 0;
    public static final int SLOT_MINISTER = 1;
    public static final int SLOT_HEAT = 2;
    public static final int SLOT_RESULT = 3;
    public static final int SLOT_ASSISTANT = 4;
    public static final int SLOT_ENVOY = 5;
    public static final int SLOT_INPUT_A = SLOT_SOVEREIGN;
    public static final int SLOT_INPUT_B = SLOT_MINISTER;
    public static final int SLOT_FUEL = SLOT_HEAT;
    /**
     * Must match the number of ids handled by the ContainerData below.
     */
    public static final int NUM_DATA = 4;
    /**
     * Written on save; loadAdditional does not read it back.
     */
    public static final int INVENTORY_SCHEMA = 2;

    /**
     * Automation puts ingredients in from the top and pulls the result from the bottom; the sides
     * also expose the heat slot.
     */
    private static final int[] SLOTS_UP = {SLOT_SOVEREIGN, SLOT_MINISTER, SLOT_ASSISTANT, SLOT_ENVOY};
    private static final int[] SLOTS_DOWN = {SLOT_RESULT};
    private static final int[] SLOTS_SIDE = {SLOT_HEAT, SLOT_SOVEREIGN, SLOT_MINISTER, SLOT_ASSISTANT, SLOT_ENVOY};

    /**
     * Size 6 covers slot indices 0 to 5.
     */
    private NonNullList<ItemStack> items = NonNullList.withSize(6, ItemStack.EMPTY);
    private int heatCode;
    private int heatPower;
    private int cook;
    private int cookTotal;
    /**
     * Heat points left below 1000 after converting into cooking steps, carried over to the next
     * tick.
     */
    private int heatRemainder;
    /**
     * Id of the formula that cook counts progress for; an empty string means none.
     */
    private String activeFormula = "";

    /**
     * Syncs ids 0 to 3 to the menu; other ids read as 0 and writes to them are ignored.
     * heatRemainder and activeFormula are not synced.
     */
    private final ContainerData data = new ContainerData() {
        @Override
        public int get(int id) {
            return switch (id) {
                case 0 -> heatCode;
                case 1 -> heatPower;
                case 2 -> cook;
                case 3 -> cookTotal;
                default -> 0;
            };
        }

        @Override
        public void set(int id, int value) {
            switch (id) {
                case 0 -> heatCode = value;
                case 1 -> heatPower = value;
                case 2 -> cook = value;
                case 3 -> cookTotal = value;
            }
        }

        @Override
        public int getCount() {
            return NUM_DATA;
        }
    };

    public PillFurnaceBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.PILL_FURNACE.get(), pos, state);
    }

    @Override
    protected Component getDefaultName() {
        return Component.translatable("container.martialarts.pill_furnace");
    }

    @Override
    public int getContainerSize() {
        return items.size();
    }

    @Override
    protected NonNullList<ItemStack> getItems() {
        return items;
    }

    @Override
    protected void setItems(NonNullList<ItemStack> items) {
        this.items = items;
    }

    @Override
    protected AbstractContainerMenu createMenu(int id, Inventory inventory) {
        return new PillFurnaceMenu(id, inventory, this, data);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // A fresh list means slots missing from the save stay empty instead of keeping stale
        // stacks.
        items = NonNullList.withSize(getContainerSize(), ItemStack.EMPTY);
        ContainerHelper.loadAllItems(input, items);
        // Negative saved values become 0; heatCode and heatPower are not saved and are refreshed
        // on the next tick.
        cook = Math.max(0, input.getIntOr("cooking_time_spent", 0));
        cookTotal = Math.max(0, input.getIntOr("cooking_total_time", 0));
        heatRemainder = Mth.clamp(input.getIntOr("heat_remainder", 0), 0, 999);
        activeFormula = input.getStringOr("active_formula", "");
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.putInt("inventory_schema", INVENTORY_SCHEMA);
        output.putInt("cooking_time_spent", cook);
        output.putInt("cooking_total_time", cookTotal);
        output.putInt("heat_remainder", heatRemainder);
        output.putString("active_formula", activeFormula);
        ContainerHelper.saveAllItems(output, items);
    }

    public static void serverTick(ServerLevel level, BlockPos pos, BlockState state, PillFurnaceBlockEntity furnace) {
        boolean changed = false;
        PillRecipes.Formula formula = furnace.currentFormula();
        // A different formula restarts progress and heat, so progress never carries between
        // recipes.
        if (formula != null && !formula.id().equals(furnace.activeFormula)) {
            furnace.activeFormula = formula.id();
            furnace.cook = 0;
            furnace.heatRemainder = 0;
            changed = true;
        }
        // With no formula, cookTotal keeps its last value, which still bounds the decay below.
        if (formula != null) {
            furnace.cookTotal = formula.totalTime();
        }

        SpiritualHeat.HeatSource heat = SpiritualHeat.forAlchemy(level, pos, furnace.items.get(SLOT_HEAT));
        // Heat fields are written, and the entity marked changed, only when the source differs.
        if (furnace.heatCode != heat.code() || furnace.heatPower != heat.power()) {
            furnace.heatCode = heat.code();
            furnace.heatPower = heat.power();
            changed = true;
        }

        boolean canWork = formula != null && furnace.canOutput(formula.resultStack());
        if (canWork && heat.available()) {
            // Heat accumulates; every 1000 points advance cooking by one step
            furnace.heatRemainder += heat.power();
            // For example, a remainder of 400 plus power 2500 gives 2900, so cooking advances two
            // steps and 900 carries over. The loop stops at cookTotal and leaves any extra heat in
            // the remainder.
            while (furnace.heatRemainder >= 1000 && furnace.cook < furnace.cookTotal) {
                furnace.heatRemainder -= 1000;
                furnace.cook++;
            }
            changed = true;
            // Finishing crafts and clears all progress fields, so the next formula starts fresh.
            if (furnace.cook >= furnace.cookTotal) {
                furnace.craft(formula);
                furnace.cook = 0;
                furnace.cookTotal = 0;
                furnace.heatRemainder = 0;
                furnace.activeFormula = "";
            }
        } else if (furnace.cook > 0) {
            // Without work, progress falls 2 per tick, so 5 goes to 3, then 1, then 0. The formula
            // is forgotten only at 0.
            furnace.cook = Mth.clamp(furnace.cook - 2, 0, furnace.cookTotal);
            furnace.heatRemainder = 0;
            if (furnace.cook == 0) {
                furnace.activeFormula = "";
            }
            changed = true;
        }

        boolean lit = canWork && heat.available();
        // The block state is rewritten only when LIT actually changes, which avoids a block update
        // every tick.
        if (state.getValue(PillFurnaceBlock.LIT) != lit) {
            level.setBlock(pos, state.setValue(PillFurnaceBlock.LIT, lit), Block.UPDATE_ALL);
            changed = true;
        }
        if (changed) {
            setChanged(level, pos, state);
        }
    }

    private PillRecipes.Formula currentFormula() {
        return PillRecipes.find(items.get(SLOT_INPUT_A), items.get(SLOT_INPUT_B),
                items.get(SLOT_ASSISTANT), items.get(SLOT_ENVOY));
    }

    /**
     * The result fits only if the slot is empty, or holds the same item and components with room
     * under both stack limits; for example, 60 held plus 4 produced passes only if both limits are
     * at least 64.
     */
    private boolean canOutput(ItemStack output) {
        ItemStack current = items.get(SLOT_RESULT);
        if (current.isEmpty()) return true;
        if (!ItemStack.isSameItemSameComponents(current, output)) return false;
        return current.getCount() + output.getCount() <= Math.min(getMaxStackSize(), output.getMaxStackSize());
    }

    /**
     * Takes one item from each of the four ingredient slots whatever the formula is, after adding
     * the result to the output slot.
     */
    private void craft(PillRecipes.Formula formula) {
        ItemStack output = formula.resultStack();
        ItemStack current = items.get(SLOT_RESULT);
        if (current.isEmpty()) items.set(SLOT_RESULT, output);
        else current.grow(output.getCount());
        items.get(SLOT_INPUT_A).shrink(1);
        items.get(SLOT_INPUT_B).shrink(1);
        items.get(SLOT_ASSISTANT).shrink(1);
        items.get(SLOT_ENVOY).shrink(1);
    }

    /**
     * True while progress exists and heat is present, even during decay when only output room is
     * lacking.
     */
    public boolean isActivelyRefining() {
        return cookTotal > 0 && cook > 0 && heatPower > 0;
    }

    public int heatPower() {
        return heatPower;
    }

    @Override
    public int[] getSlotsForFace(Direction side) {
        return side == Direction.DOWN ? SLOTS_DOWN : side == Direction.UP ? SLOTS_UP : SLOTS_SIDE;
    }

    @Override
    public boolean canPlaceItemThroughFace(int slot, ItemStack stack, @Nullable Direction side) {
        return canPlaceItem(slot, stack);
    }

    /**
     * Only the result and heat slots can be pulled out through faces, so automation cannot take
     * ingredients back.
     */
    @Override
    public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction side) {
        return slot == SLOT_RESULT || slot == SLOT_FUEL;
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        // The result slot takes nothing and the heat slot takes only flames; the four ingredient
        // slots accept any item.
        if (slot == SLOT_RESULT) return false;
        if (slot == SLOT_FUEL) return SpiritualHeat.isFlame(stack);
        return slot == SLOT_INPUT_A || slot == SLOT_INPUT_B || slot == SLOT_ASSISTANT || slot == SLOT_ENVOY;
    }
}
