// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.level;

import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** What a tree's placers may read of the level while it grows. */
public interface LevelSimulatedReader {
    boolean isStateAtPosition(BlockPos pos, Predicate<BlockState> state);
}
