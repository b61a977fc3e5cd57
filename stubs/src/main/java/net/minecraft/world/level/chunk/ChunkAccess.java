// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.level.chunk;

import java.util.Map;
import java.util.Set;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/** A 16 x 16 column of the world. */
public abstract class ChunkAccess implements BlockGetter {
    protected final ChunkPos chunkPos;

    protected ChunkAccess(ChunkPos chunkPos) {
        this.chunkPos = chunkPos;
    }

    public ChunkPos getPos() {
        return chunkPos;
    }

    /** The structures that start in this chunk (none: nothing is generated here). */
    public Map<Structure, StructureStart> getAllStarts() {
        return Map.of();
    }

    /** The structures with pieces in this chunk, by the chunks they start in (none here). */
    public Map<Structure, Set<Long>> getAllReferences() {
        return Map.of();
    }

    public abstract int getHeight(Heightmap.Types type, int x, int z);
}
