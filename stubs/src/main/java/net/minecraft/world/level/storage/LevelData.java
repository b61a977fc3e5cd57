// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.level.storage;

import net.minecraft.core.BlockPos;

/** A level's saved settings; the mod reads only its spawn point. */
public interface LevelData {
    record RespawnData(BlockPos pos) {
    }
}
