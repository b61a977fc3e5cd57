package com.jalvilix.martialarts.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;

public final class BeastSpawnSafety {
    private BeastSpawnSafety() {}

    /**
     * Checks whether the mob's bounding box fits inside the world and its border, lies only in
     * already loaded chunks and is free of collisions. It never loads chunks.
     */
    public static boolean arrivalSpaceReady(ServerLevel level, Mob mob) {
        AABB box = mob.getBoundingBox();
        if (box.minY < level.getMinY()
                || box.maxY > level.getMaxY()
                || !level.getWorldBorder().isWithinBounds(box)) {
            return false;
        }
        // floorDiv rounds toward negative infinity, so block -1 maps to chunk -1; plain division
        // would give chunk 0.
        int minChunkX = Math.floorDiv(Mth.floor(box.minX), 16);
        int maxChunkX = Math.floorDiv(Mth.floor(box.maxX), 16);
        int minChunkZ = Math.floorDiv(Mth.floor(box.minZ), 16);
        int maxChunkZ = Math.floorDiv(Mth.floor(box.maxZ), 16);
        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                // getChunkNow returns null for a chunk that isn't loaded instead of loading it, so
                // unloaded ground means not ready.
                if (level.getChunkSource().getChunkNow(chunkX, chunkZ) == null) {
                    return false;
                }
            }
        }
        // Never arrive partly inside blocks.
        return level.noCollision(mob, box);
    }
}
