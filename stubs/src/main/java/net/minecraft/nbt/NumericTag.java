// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.nbt;

/**
 * A number tag: an Integer, Long, Float, Double or Byte (booleans are bytes 0 and 1). Reading it as
 * another number type converts it.
 */
public record NumericTag(Number box) implements Tag {
    public NumericTag copy() {
        return this;
    }

    public int sizeInBytes() {
        return box instanceof Byte ? 1 : box instanceof Long || box instanceof Double ? 8 : 4;
    }

    @Override
    public String toString() {
        return box + (box instanceof Byte ? "b" : box instanceof Long ? "L" : box instanceof Float ? "f" : box instanceof Double ? "d" : "");
    }
}
