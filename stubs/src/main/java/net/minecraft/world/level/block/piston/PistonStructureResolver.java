// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.level.block.piston;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

/**
 * Works out which blocks a piston move pushes and which it breaks. Block physics are not run here,
 * so a move never takes any block along.
 */
public class PistonStructureResolver {
    private final List<BlockPos> toPush = new ArrayList<>();
    private final List<BlockPos> toDestroy = new ArrayList<>();

    public PistonStructureResolver(Level level, BlockPos pistonPos, Direction direction, boolean extending) {
    }

    /** True when the move can happen. */
    public boolean resolve() {
        return true;
    }

    public List<BlockPos> getToPush() {
        return toPush;
    }

    public List<BlockPos> getToDestroy() {
        return toDestroy;
    }
}
