// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.core;

public class QuartPos {
    public static int fromBlock(int blockCoord) {
        return blockCoord >> 2;
    }
}
