/*
 * Keeps a backing store of fullSize slots but presents only visible slots, starting at row
 * rowOffset in rows of nine. getItem, setItem and the remove methods shift each visible index by
 * rowOffset*9, while raw and setRaw reach the full store directly. Each setChanged also runs an
 * optional listener.
 */
package com.jalvilix.martialarts.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;

/** Exposes a page of rows of a larger store while preserving out-of-range items. */
public class ScrollContainer extends SimpleContainer {
    private final int visible;
    private final int fullSize;
    private int rowOffset;
    private Runnable changeListener = () -> {};

    public ScrollContainer(int fullSize, int visible) {
        super(fullSize);
        this.fullSize = fullSize;
        this.visible = visible;
    }

    /**
     * No bounds check: callers must keep rowOffset*9 + visible within fullSize, so fullSize 54
     * with visible 27 allows offsets 0 to 3.
     */
    public void setRowOffset(int rowOffset) {
        this.rowOffset = rowOffset;
    }

    public void setChangeListener(Runnable changeListener) {
        this.changeListener = changeListener != null ? changeListener : () -> {};
    }

    @Override public void setChanged() {
        super.setChanged();
        changeListener.run();
    }

    private int map(int slot) {
        // With rowOffset 2, visible slot 5 maps to 5 + 18 = 23.
        return slot + rowOffset * 9;
    }

    @Override public int getContainerSize() {
        // Menus see only the visible page, while the backing list still holds fullSize items.
        return visible;
    }

    @Override public ItemStack getItem(int slot) {
        return super.getItem(map(slot));
    }

    @Override public ItemStack removeItem(int slot, int amount) {
        return super.removeItem(map(slot), amount);
    }

    @Override public ItemStack removeItemNoUpdate(int slot) {
        return super.removeItemNoUpdate(map(slot));
    }

    @Override public void setItem(int slot, ItemStack stack) {
        super.setItem(map(slot), stack);
    }

    public int fullSize() {
        return fullSize;
    }

    public ItemStack raw(int slot) {
        // Unmapped access by absolute index, ignoring rowOffset.
        return super.getItem(slot);
    }

    public void setRaw(int slot, ItemStack stack) {
        super.setItem(slot, stack);
    }
}
