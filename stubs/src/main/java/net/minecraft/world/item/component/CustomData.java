// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.item.component;

import java.util.function.Consumer;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/** A stack's free-form NBT; the tag is copied in and out, so a stored CustomData never changes. */
public final class CustomData {
    public static final CustomData EMPTY = new CustomData(new CompoundTag());

    private final CompoundTag tag;

    private CustomData(CompoundTag tag) {
        this.tag = tag;
    }

    public static CustomData of(CompoundTag tag) { return new CustomData(tag.copy()); }

    public CompoundTag copyTag() { return tag.copy(); }

    /** Edits a copy of the stack's tag and stores it back; an emptied tag removes the component. */
    public static void update(DataComponentType<CustomData> type, ItemStack stack, Consumer<CompoundTag> updater) {
        CompoundTag edited = stack.getOrDefault(type, EMPTY).copyTag();
        updater.accept(edited);
        if (edited.isEmpty()) stack.remove(type);
        else stack.set(type, new CustomData(edited));
    }

    @Override
    public boolean equals(Object other) { return other instanceof CustomData data && data.tag.equals(tag); }

    @Override
    public int hashCode() { return tag.hashCode(); }

    @Override
    public String toString() { return tag.toString(); }
}
