/*
 * Routes server events into SectQuestService: deaths caused by players feed kill handling, login
 * pays out queued refunds, and a periodic tick runs expiry.
 */
package com.jalvilix.martialarts.sect;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "martialarts")
public final class SectQuestEvents {
    private static final long EXPIRY_INTERVAL_TICKS = 60L * 20L;

    private SectQuestEvents() {
    }

    /**
     * Low priority lets earlier listeners cancel the death first; canceled deaths and kills with
     * no player source are ignored.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onDeath(LivingDeathEvent event) {
        if (event.isCanceled()
                || !(event.getSource().getEntity() instanceof ServerPlayer killer)) return;
        SectQuestService.onKill(killer, event.getEntity());
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            SectQuestService.processPendingRefunds(player);
        }
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        long now = event.getServer().overworld().getGameTime();
        // Runs only when overworld game time is a multiple of 1200 ticks.
        if (Math.floorMod(now, EXPIRY_INTERVAL_TICKS) != 0L) return;
        SectQuestService.expire(event.getServer(), 64);
    }
}
