// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** A 16 x 16 x 16 part of a chunk: a view of its level's blocks. */
public class LevelChunkSection {
    private final Level level;
    private final BlockPos origin;

    public LevelChunkSection(Level level, BlockPos origin) {
        this.level = level;
        this.origin = origin;
    }

    /** x, y, z are 0..15 inside the section. */
    public BlockState getBlockState(int x, int y, int z) {
        return level.getBlockState(origin.offset(x, y, z));
    }

    /** A cheap pre-check that may answer true for a section without such a state: false only where no position is set and no floor layer matches. */
    public boolean maybeHas(Predicate<BlockState> predicate) {
        for (int y = 0; y < 16; y++) {
            if (predicate.test(level.floorAt(origin.getY() + y))) return true;
        }
        return level.hasSetBlocksInSection(origin);
    }
}
