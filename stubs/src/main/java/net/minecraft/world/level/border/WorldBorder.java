// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.level.border;

import net.minecraft.world.phys.AABB;

import net.minecraft.core.BlockPos;

/** The stand-in's levels have no border: every position is inside. */
public class WorldBorder {
    public boolean isWithinBounds(BlockPos pos) {
        return true;
    }

    public boolean isWithinBounds(AABB box) {
        return true;
    }
}
