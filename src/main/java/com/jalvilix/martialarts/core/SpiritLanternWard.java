/*
 * Keeps an in-memory index of Spirit Lantern positions for each server level, grouped by chunk.
 * Chunk loads rebuild a chunk's entries by scanning its blocks, and track and untrack adjust
 * single positions. Two spawn hooks then cancel natural monster spawns within a 32-block sphere of
 * an indexed lantern. Entries are released on chunk and level unload, and lanterns whose block is
 * gone are pruned lazily while isProtected runs.
 */
package com.jalvilix.martialarts.core;

import com.jalvilix.martialarts.block.ModBlocks;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;
import net.neoforged.neoforge.event.entity.living.MobSpawnEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

/**
 * Tracks loaded Spirit Lanterns and vetoes naturally spawned monsters within {@link #RADIUS}
 * blocks of one. The feature has no persistent storage, so chunk/level lifecycle
 * events rebuild or release its in-memory index.
 */
@EventBusSubscriber(modid = "martialarts")
public final class SpiritLanternWard {
    public static final int RADIUS = 32;
    /**
     * Squared as a long so distance checks skip square roots: 32 × 32 = 1024.
     */
    private static final long RADIUS_SQR = (long) RADIUS * RADIUS;

    /**
     * Level, then packed chunk position, then the set of packed block positions of lanterns in
     * that chunk. Concurrent collections let entries be removed while a set is being iterated.
     */
    private static final Map<ServerLevel, Map<Long, Set<Long>>> LOADED_LANTERNS = new ConcurrentHashMap<>();

    private SpiritLanternWard() {}

    public static void track(ServerLevel level, BlockPos pos) {
        // Both inner containers are created on demand; adding the same position twice leaves a
        // single entry.
        LOADED_LANTERNS.computeIfAbsent(level, ignored -> new ConcurrentHashMap<>())
                .computeIfAbsent(ChunkPos.pack(pos), ignored -> ConcurrentHashMap.newKeySet())
                .add(pos.asLong());
    }

    public static void untrack(ServerLevel level, BlockPos pos) {
        Map<Long, Set<Long>> chunks = LOADED_LANTERNS.get(level);
        if (chunks == null) return;

        long chunkKey = ChunkPos.pack(pos);
        Set<Long> lanterns = chunks.get(chunkKey);
        if (lanterns == null) return;

        lanterns.remove(pos.asLong());
        // The two-argument remove deletes the chunk entry only if it still maps to this set, so a
        // set installed by a chunk reload in the meantime is left alone.
        if (lanterns.isEmpty()) chunks.remove(chunkKey, lanterns);
    }

    public static boolean isProtected(ServerLevel level, BlockPos pos) {
        Map<Long, Set<Long>> chunks = LOADED_LANTERNS.get(level);
        if (chunks == null || chunks.isEmpty()) return false;

        // Only chunks overlapping the ±32 block square are searched. For x = 100 that is blocks 68
        // to 132, or chunk x 4 to 8, giving at most 5 × 5 chunks.
        int minChunkX = SectionPos.blockToSectionCoord(pos.getX() - RADIUS);
        int maxChunkX = SectionPos.blockToSectionCoord(pos.getX() + RADIUS);
        int minChunkZ = SectionPos.blockToSectionCoord(pos.getZ() - RADIUS);
        int maxChunkZ = SectionPos.blockToSectionCoord(pos.getZ() + RADIUS);

        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++)
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                Set<Long> lanterns = chunks.get(ChunkPos.pack(chunkX, chunkZ));
                if (lanterns == null) continue;

                for (long packed : lanterns) {
                    BlockPos lanternPos = BlockPos.of(packed);
                    // Lanterns in chunks that are not loaded are skipped without loading them.
                    if (!level.hasChunkAt(lanternPos)) continue;

                    // Drop stale entries whose lantern block is gone.
                    if (!level.getBlockState(lanternPos).is(ModBlocks.SPIRIT_LANTERN.get())) {
                        lanterns.remove(packed);
                        continue;
                    }

                    long dx = (long) lanternPos.getX() - pos.getX();
                    long dy = (long) lanternPos.getY() - pos.getY();
                    long dz = (long) lanternPos.getZ() - pos.getZ();
                    // The check is a sphere, not a cube. An offset of (20, 20, 10) gives 900 ≤
                    // 1024 and is protected; (30, 15, 0) gives 1125 and is not.
                    if (dx * dx + dy * dy + dz * dz <= RADIUS_SQR) return true;
                }
            }
        return false;
    }

    /**
     * Lowest priority runs after higher-priority listeners, so this FAIL has the final say over
     * results they set.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onSpawnPlacement(MobSpawnEvent.SpawnPlacementCheck event) {
        if (!isNaturalMonster(event.getSpawnType(), event.getEntityType().getCategory())) return;
        ServerLevel level = event.getLevel().getLevel();
        if (isProtected(level, event.getPos())) {
            event.setResult(MobSpawnEvent.SpawnPlacementCheck.Result.FAIL);
        }
    }

    /**
     * A second check at finalize uses the entity's actual block position and cancels the spawn
     * outright.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onFinalizeSpawn(FinalizeSpawnEvent event) {
        if (!isNaturalMonster(event.getSpawnType(), event.getEntity().getType().getCategory())) return;
        if (isProtected(event.getLevel().getLevel(), event.getEntity().blockPosition())) {
            event.setSpawnCancelled(true);
        }
    }

    private static boolean isNaturalMonster(EntitySpawnReason reason, MobCategory category) {
        // Only natural spawns in the monster category are vetoed; other spawn reasons and other
        // categories pass.
        return reason == EntitySpawnReason.NATURAL && category == MobCategory.MONSTER;
    }

    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        // Client levels are ignored, so the index holds only server-side data.
        if (!(event.getLevel() instanceof ServerLevel level)) return;

        LevelChunk chunk = (LevelChunk) event.getChunk();
        Set<Long> found = ConcurrentHashMap.newKeySet();
        ChunkPos chunkPos = chunk.getPos();
        int baseX = chunkPos.getMinBlockX();
        int baseZ = chunkPos.getMinBlockZ();

        for (int sectionY = chunk.getMinSectionY(); sectionY <= chunk.getMaxSectionY(); sectionY++) {
            LevelChunkSection section = chunk.getSection(chunk.getSectionIndexFromSectionY(sectionY));
            // The palette test skips sections that cannot contain a lantern without scanning their
            // 4096 blocks.
            if (!section.maybeHas(state -> state.is(ModBlocks.SPIRIT_LANTERN.get()))) continue;

            int baseY = SectionPos.sectionToBlockCoord(sectionY);
            for (int y = 0; y < 16; y++)
                for (int z = 0; z < 16; z++)
                    for (int x = 0; x < 16; x++) {
                        if (section.getBlockState(x, y, z).is(ModBlocks.SPIRIT_LANTERN.get())) {
                            found.add(new BlockPos(baseX + x, baseY + y, baseZ + z).asLong());
                        }
                    }
        }

        // The chunk's entry is replaced with what the scan found, so a reload rebuilds it from the
        // real blocks. A chunk with no lanterns has its key removed so lookups stay cheap.
        Map<Long, Set<Long>> chunks = LOADED_LANTERNS.computeIfAbsent(level, ignored -> new ConcurrentHashMap<>());
        if (found.isEmpty()) chunks.remove(chunkPos.pack());
        else chunks.put(chunkPos.pack(), found);
    }

    @SubscribeEvent
    public static void onChunkUnload(ChunkEvent.Unload event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        Map<Long, Set<Long>> chunks = LOADED_LANTERNS.get(level);
        // Only this chunk's entries are dropped; the level's map stays for other loaded chunks.
        if (chunks != null) chunks.remove(((LevelChunk) event.getChunk()).getPos().pack());
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        // Dropping the whole level map releases the index once the level is unloaded.
        if (event.getLevel() instanceof ServerLevel level) LOADED_LANTERNS.remove(level);
    }
}
