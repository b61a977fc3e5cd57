// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface LevelReader extends BlockGetter, LevelSimulatedReader {
    @Override
    default boolean isStateAtPosition(BlockPos pos, java.util.function.Predicate<net.minecraft.world.level.block.state.BlockState> state) {
        return state.test(getBlockState(pos));
    }

    boolean canSeeSky(BlockPos pos);

    /**
     * The light at a position: 15 less skyDarken where the sky shows, else block light, which
     * falls by one per block of distance (counted along the axes) from each emitting block within
     * 15; nothing blocks light here.
     */
    default int getRawBrightness(BlockPos pos, int skyDarken) {
        int light = canSeeSky(pos) ? 15 - skyDarken : 0;
        for (int dx = -14; dx <= 14; dx++) {
            for (int dy = -14 + Math.abs(dx); dy <= 14 - Math.abs(dx); dy++) {
                int reach = 14 - Math.abs(dx) - Math.abs(dy);
                for (int dz = -reach; dz <= reach; dz++) {
                    int distance = Math.abs(dx) + Math.abs(dy) + Math.abs(dz);
                    if (15 - distance <= light) continue;
                    int emitted = getBlockState(pos.offset(dx, dy, dz)).getLightEmission();
                    light = Math.max(light, emitted - distance);
                }
            }
        }
        return light;
    }
}
