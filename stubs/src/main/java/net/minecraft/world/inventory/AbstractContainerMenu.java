// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import org.jspecify.annotations.Nullable;

/** A menu: slots over containers, data values, and what a player carries on the cursor. */
public abstract class AbstractContainerMenu {
    public final int containerId;
    public final List<Slot> slots = new ArrayList<>();
    private final List<DataSlot> dataSlots = new ArrayList<>();
    private ItemStack carried = ItemStack.EMPTY;

    private final @Nullable MenuType<?> menuType;

    protected AbstractContainerMenu(@Nullable MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    /** The registered kind of this menu (the client picks the screen by it). */
    public @Nullable MenuType<?> getType() {
        return menuType;
    }

    public abstract boolean stillValid(Player player);

    public abstract ItemStack quickMoveStack(Player player, int index);

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    protected DataSlot addDataSlot(DataSlot dataSlot) {
        dataSlots.add(dataSlot);
        return dataSlot;
    }

    protected void addDataSlots(ContainerData data) {
        for (int i = 0; i < data.getCount(); i++) addDataSlot(DataSlot.forContainer(data, i));
    }

    public Slot getSlot(int index) { return slots.get(index); }

    /** The stack on the cursor. */
    public ItemStack getCarried() { return carried; }

    /** Sends changed slots and data to the viewer; the stand-in's client reads the server's menu, so there is nothing to send. */
    public void broadcastChanges() {
    }

    protected static void checkContainerSize(Container container, int minSize) {
        if (container.getContainerSize() < minSize) {
            throw new IllegalArgumentException("Container size " + container.getContainerSize() + " is smaller than expected " + minSize);
        }
    }

    protected static void checkContainerDataCount(ContainerData data, int minCount) {
        if (data.getCount() < minCount) {
            throw new IllegalArgumentException("Container data count " + data.getCount() + " is smaller than expected " + minCount);
        }
    }

    /** The block is still there and the player within 8 blocks of it; always true without a level position. */
    protected static boolean stillValid(ContainerLevelAccess access, Player player, Block block) {
        return access.evaluate((level, pos) -> level.getBlockState(pos).is(block)
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0, true);
    }

    /** A button in the menu's screen was pressed; true if the menu handled it. */
    public boolean clickMenuButton(Player player, int id) { return false; }

    /**
     * A slot click. PICKUP with button 0 takes a whole stack onto the cursor or puts the carried
     * stack down (merging or swapping), button 1 takes half or puts one; QUICK_MOVE shift-moves.
     */
    public void clicked(int slotId, int button, ContainerInput input, Player player) {
        if (slotId < 0 || slotId >= slots.size()) return;
        Slot slot = slots.get(slotId);
        if (input == ContainerInput.QUICK_MOVE) {
            if (!slot.mayPickup(player)) return;
            ItemStack moved = quickMoveStack(player, slotId);
            for (int guard = 0; !moved.isEmpty() && ItemStack.isSameItem(slot.getItem(), moved) && guard < 64; guard++) {
                moved = quickMoveStack(player, slotId);
            }
            return;
        }
        ItemStack inSlot = slot.getItem();
        if (carried.isEmpty()) {
            if (!inSlot.isEmpty() && slot.mayPickup(player)) {
                int amount = button == 0 ? inSlot.getCount() : (inSlot.getCount() + 1) / 2;
                ItemStack taken = slot.remove(amount);
                carried = taken;
                slot.onTake(player, taken);
            }
        } else if (slot.mayPlace(carried)) {
            if (inSlot.isEmpty() || ItemStack.isSameItemSameComponents(inSlot, carried)) {
                carried = slot.safeInsert(carried, button == 0 ? carried.getCount() : 1);
            } else if (carried.getCount() <= slot.getMaxStackSize(carried) && slot.mayPickup(player)) {
                ItemStack previous = inSlot;
                slot.setByPlayer(carried);
                carried = previous;
                slot.onTake(player, previous);
            }
        }
    }

    /**
     * Moves as much of the stack as fits into slots start..end-1 (from the end when reverse):
     * first onto matching stacks, then into empty slots. True if anything moved.
     */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        if (stack.isStackable()) {
            for (int i = reverse ? end - 1 : start; !stack.isEmpty() && (reverse ? i >= start : i < end); i += reverse ? -1 : 1) {
                Slot slot = slots.get(i);
                ItemStack target = slot.getItem();
                if (!target.isEmpty() && ItemStack.isSameItemSameComponents(stack, target)) {
                    int room = slot.getMaxStackSize(target) - target.getCount();
                    int amount = Math.min(room, stack.getCount());
                    if (amount > 0) {
                        target.grow(amount);
                        stack.shrink(amount);
                        slot.setChanged();
                        moved = true;
                    }
                }
            }
        }
        for (int i = reverse ? end - 1 : start; !stack.isEmpty() && (reverse ? i >= start : i < end); i += reverse ? -1 : 1) {
            Slot slot = slots.get(i);
            if (slot.getItem().isEmpty() && slot.mayPlace(stack)) {
                int amount = Math.min(stack.getCount(), slot.getMaxStackSize(stack));
                slot.setByPlayer(stack.split(amount));
                moved = true;
                break;
            }
        }
        return moved;
    }

    /** The menu closes: anything left on the cursor goes back to the player. */
    public void removed(Player player) {
        if (!carried.isEmpty()) {
            if (!player.getInventory().add(carried)) player.drop(carried, false);
            carried = ItemStack.EMPTY;
        }
    }
}
