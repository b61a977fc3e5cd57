// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.level;

public interface ServerLevelAccessor extends LevelReader {
    net.minecraft.server.level.ServerLevel getLevel();

    net.minecraft.world.Difficulty getDifficulty();

    int getHeight(net.minecraft.world.level.levelgen.Heightmap.Types type, int x, int z);

    int getSeaLevel();

    net.minecraft.world.level.material.FluidState getFluidState(net.minecraft.core.BlockPos pos);

    int getMaxLocalRawBrightness(net.minecraft.core.BlockPos pos);

    <T extends net.minecraft.world.entity.Entity> java.util.List<T> getEntitiesOfClass(Class<T> type,
            net.minecraft.world.phys.AABB box, java.util.function.Predicate<? super T> filter);
}
