/*
 * Builds the pill furnace menu: six furnace slots, then the player's 27 main-inventory slots and 9
 * hotbar slots, plus four synced data values. The client constructor builds the same layout around
 * an empty container and data, so the server's slot and data updates land at matching indices.
 * Taking a pill from the result slot, by click or shift-click, records its registry path as
 * discovered in the player's MartialData and syncs only when it is new. The getters turn the data
 * values into arrow and flame sizes for a screen, and quickMoveStack routes shift-clicks between
 * furnace and inventory.
 */
package com.jalvilix.martialarts.inventory;

import com.jalvilix.martialarts.block.ModBlocks;
import com.jalvilix.martialarts.core.MartialData;
import com.jalvilix.martialarts.item.PillItem;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Pill Furnace slots (container indices):
 *   0 Sovereign   1 Minister   2 Heat   3 Result   4 Assistant   5 Envoy
 */
public class PillFurnaceMenu extends AbstractContainerMenu {

    private static final int FURNACE_SLOTS = 6;
    private static final int INV_START = FURNACE_SLOTS;
    /**
     * INV_END is exclusive, so menu indices 6..41 are the 36 player slots and
     * moveItemStackTo(INV_START, INV_END) covers all of them.
     */
    private static final int INV_END = INV_START + 27 + 9;

    private final Container furnace;
    private final ContainerData data;
    private final ContainerLevelAccess access;

    // client-side constructor
    public PillFurnaceMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        // The buffer is not read; slot order and the four data slots must match the server
        // constructor so synced updates map one to one.
        this(id, inv, new SimpleContainer(FURNACE_SLOTS), new SimpleContainerData(4));
    }

    public PillFurnaceMenu(int id, Inventory inv, Container furnace, ContainerData data) {
        super(ModMenus.PILL_FURNACE.get(), id);
        checkContainerSize(furnace, FURNACE_SLOTS);
        checkContainerDataCount(data, 4);
        this.furnace = furnace;
        this.data = data;
        // Only a block-entity container supplies a level and position; any other container gets
        // ContainerLevelAccess.NULL for the stillValid check.
        this.access = furnace instanceof BlockEntity be
                ? ContainerLevelAccess.create(be.getLevel(), be.getBlockPos())
                : ContainerLevelAccess.NULL;

        // Tuned to the 202x180 furnace background.
        this.addSlot(new Slot(furnace, 0, RefinementStationLayout.PILL_SOVEREIGN_X,
                RefinementStationLayout.PILL_TOP_Y));
        this.addSlot(new Slot(furnace, 1, RefinementStationLayout.PILL_MINISTER_X,
                RefinementStationLayout.PILL_TOP_Y));
        this.addSlot(new Slot(furnace, 2, RefinementStationLayout.PILL_HEAT_X,
                RefinementStationLayout.PILL_HEAT_Y));
        this.addSlot(new Slot(furnace, 3, RefinementStationLayout.RESULT_X,
                RefinementStationLayout.RESULT_Y) {
            @Override public boolean mayPlace(ItemStack stack) { return false; } // output only
            // Records discovery for the taken stack before the normal take handling runs.
            @Override public void onTake(Player player, ItemStack stack) {
                markDiscovered(player, stack);
                super.onTake(player, stack);
            }
        });
        this.addSlot(new Slot(furnace, 4, RefinementStationLayout.PILL_ASSISTANT_X,
                RefinementStationLayout.PILL_BOTTOM_Y));
        this.addSlot(new Slot(furnace, 5, RefinementStationLayout.PILL_ENVOY_X,
                RefinementStationLayout.PILL_BOTTOM_Y));

        // Main rows use inventory indices 9..35 (row r, column c gives 9 + r*9 + c), spaced 18
        // pixels apart; they become menu slots 6..32.
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 9; c++)
                this.addSlot(new Slot(inv, 9 + r * 9 + c, RefinementStationLayout.INVENTORY_X + c * 18,
                        RefinementStationLayout.INVENTORY_FIRST_ROW_Y + r * 18));
        // Hotbar indices 0..8 are added last, so menu slots 33..41 are the hotbar.
        for (int c = 0; c < 9; c++)
            this.addSlot(new Slot(inv, c, RefinementStationLayout.INVENTORY_X + c * 18,
                    RefinementStationLayout.HOTBAR_Y));

        this.addDataSlots(data);
    }

    private static void markDiscovered(Player player, ItemStack stack) {
        // Client-side players and non-pill items are ignored; the key is the item's registry path
        // without its namespace.
        if (!(player instanceof ServerPlayer sp) || !(stack.getItem() instanceof PillItem)) return;
        MartialData d = MartialData.get(sp);
        String key = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
        // add reports whether the key was new, so the sync goes out only on first discovery.
        if (d.pillsDiscovered.add(key)) MartialData.sync(sp);
    }

    @Override
    public boolean stillValid(Player player) {
        return stillValid(access, player, ModBlocks.PILL_FURNACE.get());
    }

    /** Arrow progress, 0..24. */
    public int cookProgress() {
        // Index 2 is elapsed cook time and index 3 the total; cook 60 of 200 gives 60*24/200 = 7.
        // A zero total yields 0 instead of dividing by zero.
        int cook = data.get(2), total = data.get(3);
        return total != 0 && cook != 0 ? cook * 24 / total : 0;
    }

    /** Flame progress, 0..13. */
    public int burnProgress() {
        // All or nothing: any positive heat value shows the full 13-pixel flame.
        return data.get(1) > 0 ? 13 : 0;
    }

    public int heatCode() {
        return data.get(0);
    }

    /** Remaining heat meter. */
    public int heatPower() {
        return data.get(1);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        ItemStack result = ItemStack.EMPTY;
        Slot slot = this.slots.get(index);
        if (slot != null && slot.hasItem()) {
            ItemStack stack = slot.getItem();
            result = stack.copy();
            // Result slot fills player slots from the hotbar end first (reverse), then fires the
            // quick-craft and discovery hooks with the untouched copy.
            if (index == 3) {
                if (!this.moveItemStackTo(stack, INV_START, INV_END, true)) return ItemStack.EMPTY;
                slot.onQuickCraft(stack, result);
                markDiscovered(player, result);
            } else if (index < FURNACE_SLOTS) {
                if (!this.moveItemStackTo(stack, INV_START, INV_END, false)) return ItemStack.EMPTY;
            } else if (furnace.canPlaceItem(2, stack)) {
                if (!this.moveItemStackTo(stack, 2, 3, false)) return ItemStack.EMPTY;
            } else if (!this.moveItemStackTo(stack, 0, 2, false)
                    && !this.moveItemStackTo(stack, 4, FURNACE_SLOTS, false)) {
                // When no furnace slot takes the item, it moves between the main rows (6..32) and
                // the hotbar (33..41) instead.
                int invStart = INV_START;
                int invEnd = INV_END - 9;
                if (index < invEnd) {
                    if (!this.moveItemStackTo(stack, invEnd, INV_END, false)) return ItemStack.EMPTY;
                } else if (!this.moveItemStackTo(stack, invStart, invEnd, false)) {
                    return ItemStack.EMPTY;
                }
            }
            if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
            else slot.setChanged();
            // An unchanged count means nothing moved; returning EMPTY ends the shift-click loop.
            if (stack.getCount() == result.getCount()) return ItemStack.EMPTY;
            slot.onTake(player, stack);
        }
        return result;
    }
}
