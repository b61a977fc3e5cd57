// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;

/** The square of chunks the server sends a player: viewDistance chunks around the center. */
public record ChunkTrackingView(ChunkPos center, int viewDistance) {
    public boolean contains(int chunkX, int chunkZ) {
        return Math.abs(chunkX - center.x()) <= viewDistance && Math.abs(chunkZ - center.z()) <= viewDistance;
    }
}
