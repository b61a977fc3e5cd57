/*
 * Connects NeoForge game events to the static methods of SpiritMineRenewalService. Chunk loads
 * queue sites for processing, each server level tick drives the service, and spirit beast ticks
 * keep guardians at home. Block breaks and explosions report lost loot anchors, and server
 * shutdown clears runtime state. Events from non-server levels are ignored.
 */
package com.jalvilix.martialarts.worldgen.renewal;

import com.jalvilix.martialarts.entity.SpiritBeastEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

@EventBusSubscriber(modid = "martialarts")
public final class SpiritMineRenewalEvents {
    private SpiritMineRenewalEvents() {
    }

    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        if (event.getLevel() instanceof ServerLevel level) {
            // isNewChunk tells the service whether the chunk was just generated rather than loaded
            // from disk.
            SpiritMineRenewalService.enqueue(level, (LevelChunk) event.getChunk(), event.isNewChunk());
        }
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (event.getLevel() instanceof ServerLevel level) {
            SpiritMineRenewalService.tick(level);
        }
    }

    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Post event) {
        if (event.getEntity() instanceof SpiritBeastEntity beast) {
            SpiritMineRenewalService.maintainGuardianHome(beast);
        }
    }

    /**
     * LOWEST priority runs this after other handlers, so isCanceled reflects their decisions and a
     * cancelled break is never reported as a lost anchor.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onBlockBreak(BreakBlockEvent event) {
        if (event.isCanceled() || !(event.getLevel() instanceof ServerLevel level)) return;
        SpiritMineRenewalService.markAnchorBroken(level, event.getPos(), event.getState(),
                "an original loot anchor was broken");
    }

    /**
     * At LOWEST priority the affected-block list already includes other handlers' edits. Each
     * state is read from the level as it stands when Detonate fires.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onExplosion(ExplosionEvent.Detonate event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        for (BlockPos pos : event.getAffectedBlocks()) {
            SpiritMineRenewalService.markAnchorBroken(level, pos, level.getBlockState(pos),
                    "an original loot anchor was destroyed by an explosion");
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        SpiritMineRenewalService.clearRuntime();
    }
}
