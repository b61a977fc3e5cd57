// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.entity.player;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    private static final int MAIN_SIZE = 36;
    private static final EquipmentSlot[] EQUIPMENT = {
            EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD, EquipmentSlot.OFFHAND};

    public final Player player;
    private final NonNullList<ItemStack> items = NonNullList.withSize(MAIN_SIZE, ItemStack.EMPTY);
    private int selected;

    public Inventory(Player player) {
        this.player = player;
    }

    /** The 36 main slots (hotbar first); armour and off hand follow as slots 36-40. */
    public NonNullList<ItemStack> getNonEquipmentItems() {
        return items;
    }

    public int getSelectedSlot() {
        return selected;
    }

    /** The hotbar slot (0-8) that the main hand holds, as the number keys select it. */
    public void setSelectedSlot(int slot) {
        selected = slot;
    }

    public ItemStack getSelectedItem() {
        return items.get(selected);
    }

    @Override
    public int getContainerSize() {
        return MAIN_SIZE + EQUIPMENT.length;
    }

    @Override
    public boolean isEmpty() {
        for (int slot = 0; slot < getContainerSize(); slot++) {
            if (!getItem(slot).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        if (slot < MAIN_SIZE) {
            return items.get(slot);
        }
        return slot - MAIN_SIZE < EQUIPMENT.length ? player.getItemBySlot(EQUIPMENT[slot - MAIN_SIZE]) : ItemStack.EMPTY;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        if (slot < MAIN_SIZE) {
            items.set(slot, stack);
        } else if (slot - MAIN_SIZE < EQUIPMENT.length) {
            player.setItemSlot(EQUIPMENT[slot - MAIN_SIZE], stack);
        }
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        ItemStack stack = getItem(slot);
        return stack.isEmpty() ? ItemStack.EMPTY : stack.split(amount);
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack stack = getItem(slot);
        setItem(slot, ItemStack.EMPTY);
        return stack;
    }

    /**
     * This does nothing here, while Minecraft's inventory counts each change.
     */
    @Override
    public void setChanged() {
    }

    @Override
    public void clearContent() {
        for (int slot = 0; slot < getContainerSize(); slot++) {
            setItem(slot, ItemStack.EMPTY);
        }
    }

    public int getFreeSlot() {
        for (int slot = 0; slot < MAIN_SIZE; slot++) {
            if (items.get(slot).isEmpty()) {
                return slot;
            }
        }
        return -1;
    }

    /**
     * This scans only slots 0-35 in order, while Minecraft first tries the selected slot and then
     * the off hand.
     */
    public int getSlotWithRemainingSpace(ItemStack stack) {
        for (int slot = 0; slot < MAIN_SIZE; slot++) {
            ItemStack held = items.get(slot);
            if (!held.isEmpty() && ItemStack.isSameItemSameComponents(held, stack)
                    && held.getCount() < getMaxStackSize(held)) {
                return slot;
            }
        }
        return -1;
    }

    public int countItem(Item item) {
        int count = 0;
        for (int slot = 0; slot < getContainerSize(); slot++) {
            ItemStack stack = getItem(slot);
            if (stack.is(item)) {
                count += stack.getCount();
            }
        }
        return count;
    }

    /**
     * Puts the stack into matching stacks first, then into free slots. The stack shrinks by what
     * went in; true when all of it did.
     */
    public boolean add(ItemStack stack) {
        // Unlike Minecraft, damaged stacks and players with infinite materials get no special
        // handling here, and a stack that only partly fits returns false, where Minecraft returns
        // true once anything went in.
        while (!stack.isEmpty()) {
            int slot = getSlotWithRemainingSpace(stack);
            if (slot >= 0) {
                ItemStack held = items.get(slot);
                int moved = Math.min(stack.getCount(), getMaxStackSize(held) - held.getCount());
                held.grow(moved);
                stack.shrink(moved);
                continue;
            }
            slot = getFreeSlot();
            if (slot < 0) {
                return false;
            }
            int moved = Math.min(stack.getCount(), getMaxStackSize(stack));
            items.set(slot, stack.copyWithCount(moved));
            stack.shrink(moved);
        }
        return true;
    }
}
