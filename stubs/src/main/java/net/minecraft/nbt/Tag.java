// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.nbt;

/** One NBT value: CompoundTag, ListTag, StringTag or a NumericTag. */
public interface Tag {
    Tag copy();

    /** Size of the binary form of the payload. */
    int sizeInBytes();
}
