// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Numbered item slots. */
public interface Container {
    int getContainerSize();

    boolean isEmpty();

    ItemStack getItem(int slot);

    /** Takes up to amount items out of a slot. */
    ItemStack removeItem(int slot, int amount);

    /** Empties a slot and returns what it held. */
    ItemStack removeItemNoUpdate(int slot);

    void setItem(int slot, ItemStack stack);

    void setChanged();

    void clearContent();

    default int getMaxStackSize() { return 99; }

    default int getMaxStackSize(ItemStack stack) { return Math.min(getMaxStackSize(), stack.getMaxStackSize()); }

    default boolean canPlaceItem(int slot, ItemStack stack) { return true; }

    default void startOpen(Player player) {
    }

    default void stopOpen(Player player) {
    }
}
