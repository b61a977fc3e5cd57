// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.nbt;

import java.nio.charset.StandardCharsets;

public record StringTag(String value) implements Tag {
    public StringTag copy() {
        return this;
    }

    /** Length prefix plus the UTF-8 bytes, as in the binary form. */
    public int sizeInBytes() {
        return 2 + value.getBytes(StandardCharsets.UTF_8).length;
    }

    @Override
    public String toString() {
        return "\"" + value + "\"";
    }
}
