// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.item.component;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

/** The stacks stored in an item (a backpack, a ring, a gourd), copied in and out. */
public final class ItemContainerContents {
    public static final ItemContainerContents EMPTY = new ItemContainerContents(List.of());

    private final List<ItemStack> items;

    private ItemContainerContents(List<ItemStack> items) {
        this.items = items;
    }

    /** Trailing empty slots are not kept. */
    public static ItemContainerContents fromItems(List<ItemStack> items) {
        int last = items.size() - 1;
        while (last >= 0 && items.get(last).isEmpty()) last--;
        List<ItemStack> copies = new ArrayList<>();
        for (int i = 0; i <= last; i++) copies.add(items.get(i).copy());
        return copies.isEmpty() ? EMPTY : new ItemContainerContents(List.copyOf(copies));
    }

    public int getSlots() { return items.size(); }

    public ItemStack getStackInSlot(int slot) { return items.get(slot).copy(); }

    /** Copies the stored stacks into the list, slot by slot; the rest of the list is emptied. */
    public void copyInto(NonNullList<ItemStack> list) {
        for (int i = 0; i < list.size(); i++) list.set(i, i < items.size() ? items.get(i).copy() : ItemStack.EMPTY);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ItemContainerContents contents) || contents.items.size() != items.size()) return false;
        for (int i = 0; i < items.size(); i++) {
            if (!ItemStack.matches(items.get(i), contents.items.get(i))) return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 1;
        for (ItemStack stack : items) hash = 31 * hash + stack.getItem().hashCode() * 31 + stack.getCount();
        return hash;
    }
}
