/*
 * Builds the forge screen's four forge slots and the player's 36 inventory slots, and mirrors four
 * forge values through ContainerData. The server builds it around the forge block entity, while
 * the client builds it around an empty SimpleContainer that menu sync fills. The getters read the
 * synced data to draw the arrow and the heat meter, and quickMoveStack sends shift-clicked items
 * between forge and inventory by kind.
 */
package com.jalvilix.martialarts.inventory;

import com.jalvilix.martialarts.block.ModBlocks;
import com.jalvilix.martialarts.block.entity.SpiritForgeBlockEntity;

import net.minecraft.network.RegistryFriendlyByteBuf;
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
 * Spirit Forge slots (container indices, as in SpiritForgeBlockEntity):
 *   0 Input A   1 Input B   2 Heat   3 Result
 */
public class SpiritForgeMenu extends AbstractContainerMenu {

    /**
     * Menu slot indices 0..3 are the forge slots in container order; the player slots follow at
     * 4..39 (main rows, then the hotbar).
     */
    private static final int FORGE_SLOTS = 4;
    /**
     * INV_END is 40 and exclusive: 4 forge slots, then 27 main slots and 9 hotbar slots.
     */
    private static final int INV_START = FORGE_SLOTS;
    private static final int INV_END = INV_START + 27 + 9;

    /**
     * On the server this is the block entity; on the client it is a plain four-slot container.
     */
    private final Container forge;
    private final ContainerData data;
    /**
     * Tied to the forge's level and position only when the forge is a block entity.
     */
    private final ContainerLevelAccess access;

    // client-side constructor
    public SpiritForgeMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        // The buffer carries nothing; menu sync fills the empty container and the four data values.
        this(id, inv, new SimpleContainer(FORGE_SLOTS), new SimpleContainerData(SpiritForgeBlockEntity.NUM_DATA));
    }

    public SpiritForgeMenu(int id, Inventory inv, Container forge, ContainerData data) {
        super(ModMenus.SPIRIT_FORGE.get(), id);
        // Both checks throw if the container has fewer than four slots or the data fewer than
        // NUM_DATA values, before any slot refers to them.
        checkContainerSize(forge, FORGE_SLOTS);
        checkContainerDataCount(data, SpiritForgeBlockEntity.NUM_DATA);
        this.forge = forge;
        this.data = data;
        // The client copy is a SimpleContainer, so it gets ContainerLevelAccess.NULL, for which
        // stillValid returns true. Only the server copy checks the real block.
        this.access = forge instanceof BlockEntity be
                ? ContainerLevelAccess.create(be.getLevel(), be.getBlockPos())
                : ContainerLevelAccess.NULL;

        // Slots are added in container order so that menu indices 0 to 3 equal the forge's slot
        // constants, which quickMoveStack compares directly.
        this.addSlot(new Slot(forge, SpiritForgeBlockEntity.SLOT_INPUT_A, RefinementStationLayout.FORGE_INPUT_A_X,
                RefinementStationLayout.FORGE_INPUT_Y));
        this.addSlot(new Slot(forge, SpiritForgeBlockEntity.SLOT_INPUT_B, RefinementStationLayout.FORGE_INPUT_B_X,
                RefinementStationLayout.FORGE_INPUT_Y));
        // The heat slot takes only what the forge accepts there (spiritual flames).
        this.addSlot(new Slot(forge, SpiritForgeBlockEntity.SLOT_HEAT, RefinementStationLayout.FORGE_HEAT_X,
                RefinementStationLayout.FORGE_HEAT_Y) {
            @Override public boolean mayPlace(ItemStack stack) { return forge.canPlaceItem(SpiritForgeBlockEntity.SLOT_HEAT, stack); }
        });
        this.addSlot(new Slot(forge, SpiritForgeBlockEntity.SLOT_RESULT, RefinementStationLayout.RESULT_X,
                RefinementStationLayout.RESULT_Y) {
            @Override public boolean mayPlace(ItemStack stack) { return false; } // output only
        });

        // Player inventory indices 9 to 35 are the main rows, laid 18 pixels apart. Indices 0 to 8
        // are the hotbar, added last so they take menu slots 31 to 39.
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 9; c++)
                this.addSlot(new Slot(inv, 9 + r * 9 + c, RefinementStationLayout.INVENTORY_X + c * 18,
                        RefinementStationLayout.INVENTORY_FIRST_ROW_Y + r * 18));
        for (int c = 0; c < 9; c++)
            this.addSlot(new Slot(inv, c, RefinementStationLayout.INVENTORY_X + c * 18,
                    RefinementStationLayout.HOTBAR_Y));

        // Data indices: 0 heat code, 1 heat power, 2 cook time, 3 total cook time.
        this.addDataSlots(data);
    }

    @Override
    public boolean stillValid(Player player) {
        // Closes the menu once the forge block is gone or the player is out of reach.
        return stillValid(access, player, ModBlocks.SPIRIT_FORGE.get());
    }

    /** Arrow progress, 0..24. */
    public int cookProgress() {
        int cook = data.get(2), total = data.get(3);
        // Scales cook over total to the 24-pixel arrow, so 100 of 200 gives 12. A total of zero
        // returns 0 instead of dividing by zero.
        return total != 0 && cook != 0 ? cook * 24 / total : 0;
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
        // Returns a copy of the stack as it was before the move, or EMPTY once nothing more can
        // move, which ends the game's repeated shift-click loop.
        ItemStack result = ItemStack.EMPTY;
        Slot slot = this.slots.get(index);
        if (slot != null && slot.hasItem()) {
            ItemStack stack = slot.getItem();
            result = stack.copy();
            if (index == SpiritForgeBlockEntity.SLOT_RESULT) {
                // Results fill the inventory from its end backward, so they land in the hotbar
                // first; onQuickCraft then tells the slot how much was taken.
                if (!this.moveItemStackTo(stack, INV_START, INV_END, true)) return ItemStack.EMPTY;
                slot.onQuickCraft(stack, result);
            } else if (index < FORGE_SLOTS) {
                // Inputs and the heat item go back into the inventory from its start.
                if (!this.moveItemStackTo(stack, INV_START, INV_END, false)) return ItemStack.EMPTY;
            } else if (forge.canPlaceItem(SpiritForgeBlockEntity.SLOT_HEAT, stack)) {
                // Flames go only to the heat slot.
                if (!this.moveItemStackTo(stack, SpiritForgeBlockEntity.SLOT_HEAT, SpiritForgeBlockEntity.SLOT_HEAT + 1, false)) {
                    return ItemStack.EMPTY;
                }
            } else if (!this.moveItemStackTo(stack, SpiritForgeBlockEntity.SLOT_INPUT_A, SpiritForgeBlockEntity.SLOT_INPUT_B + 1, false)) {
                // Neither input took it: move between the main inventory and the hotbar.
                int hotbarStart = INV_END - 9;
                // Items from the main rows go to the hotbar, and items from the hotbar go to the
                // main rows.
                if (index < hotbarStart) {
                    if (!this.moveItemStackTo(stack, hotbarStart, INV_END, false)) return ItemStack.EMPTY;
                } else if (!this.moveItemStackTo(stack, INV_START, hotbarStart, false)) {
                    return ItemStack.EMPTY;
                }
            }
            // An empty remainder clears the slot; otherwise the slot is marked changed so its
            // container sees the new count.
            if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
            else slot.setChanged();
            // An unchanged count means nothing moved, so EMPTY stops the loop.
            if (stack.getCount() == result.getCount()) return ItemStack.EMPTY;
            slot.onTake(player, stack);
        }
        return result;
    }
}
