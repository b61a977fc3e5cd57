// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

/** A container over a fixed list of stacks. */
public class SimpleContainer implements Container {
    private final NonNullList<ItemStack> items;

    public SimpleContainer(int size) {
        this.items = NonNullList.withSize(size, ItemStack.EMPTY);
    }

    @Override
    public int getContainerSize() { return items.size(); }

    @Override
    public boolean isEmpty() { return items.stream().allMatch(ItemStack::isEmpty); }

    @Override
    public ItemStack getItem(int slot) { return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.EMPTY; }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        ItemStack taken = ContainerHelper.removeItem(items, slot, amount);
        if (!taken.isEmpty()) setChanged();
        return taken;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack held = items.get(slot);
        items.set(slot, ItemStack.EMPTY);
        return held;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
        stack.limitSize(getMaxStackSize(stack));
        setChanged();
    }

    /** Puts the stack into matching stacks, then empty slots; returns what did not fit. */
    public ItemStack addItem(ItemStack stack) {
        ItemStack remainder = stack.copy();
        // One pass in slot order fills an empty slot before a later matching stack; the game tops
        // up every matching stack before any empty slot.
        for (int slot = 0; slot < items.size() && !remainder.isEmpty(); slot++) {
            ItemStack held = items.get(slot);
            if (held.isEmpty()) {
                int moved = Math.min(remainder.getCount(), getMaxStackSize(remainder));
                items.set(slot, remainder.split(moved));
            } else if (ItemStack.isSameItemSameComponents(held, remainder)) {
                int moved = Math.min(remainder.getCount(), getMaxStackSize(held) - held.getCount());
                if (moved > 0) {
                    held.grow(moved);
                    remainder.shrink(moved);
                }
            }
        }
        setChanged();
        return remainder;
    }

    /**
     * Empty here; the game tells its listeners.
     */
    @Override
    public void setChanged() {
    }

    @Override
    public void clearContent() {
        items.clear();
        setChanged();
    }
}
