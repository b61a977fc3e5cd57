// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world;

import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import org.jspecify.annotations.Nullable;

/** A container that hoppers and pipes reach through its faces. */
public interface WorldlyContainer extends Container {
    int[] getSlotsForFace(Direction side);

    boolean canPlaceItemThroughFace(int slot, ItemStack stack, @Nullable Direction side);

    boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction side);
}
