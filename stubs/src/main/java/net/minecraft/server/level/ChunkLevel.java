// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.status.ChunkStatus;

/** Ticket levels: lower is stronger; a full chunk sits at 33, earlier generation steps above it. */
public class ChunkLevel {
    private static final int FULL_CHUNK_LEVEL = 33;

    public static int byStatus(FullChunkStatus status) {
        return FULL_CHUNK_LEVEL;
    }

    public static int byStatus(ChunkStatus status) {
        return status == ChunkStatus.FULL ? FULL_CHUNK_LEVEL : FULL_CHUNK_LEVEL + 1;
    }
}
