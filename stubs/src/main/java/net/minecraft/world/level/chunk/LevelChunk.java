// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/** A loaded chunk: a view of its level's blocks. */
public class LevelChunk extends ChunkAccess {
    private final Level level;

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos);
        this.level = level;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return level.getBlockState(pos);
    }

    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        return level.getHeight(type, x, z);
    }

    public int getMinSectionY() {
        return SectionPos.blockToSectionCoord(level.getMinY());
    }

    public int getMaxSectionY() {
        return SectionPos.blockToSectionCoord(level.getMaxY());
    }

    public int getSectionIndexFromSectionY(int sectionY) {
        return sectionY - getMinSectionY();
    }

    public LevelChunkSection getSection(int index) {
        int sectionY = getMinSectionY() + index;
        // A new view is built on every call, so two calls never give the same object, unlike the
        // game's stored sections.
        return new LevelChunkSection(level, new BlockPos(chunkPos.getMinBlockX(),
                SectionPos.sectionToBlockCoord(sectionY), chunkPos.getMinBlockZ()));
    }
}
