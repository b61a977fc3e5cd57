// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.level.chunk.status;

/** How far a chunk's generation has got. */
public class ChunkStatus {
    public static final ChunkStatus STRUCTURE_STARTS = new ChunkStatus();
    public static final ChunkStatus FULL = new ChunkStatus();
}
