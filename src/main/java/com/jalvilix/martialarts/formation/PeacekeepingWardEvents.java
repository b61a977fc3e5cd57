/*
 * Routes server events into PeacekeepingWardService. It runs the ward tick every tenth overworld
 * game tick, and records violence when damage traces back to a responsible player. It clears a
 * dead player's offender entries and clears all ward state when the server stops.
 */
package com.jalvilix.martialarts.formation;

import com.jalvilix.martialarts.core.OwnedCompanions;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "martialarts")
public final class PeacekeepingWardEvents {
    private PeacekeepingWardEvents() {
    }

    @SubscribeEvent
    public static void onTick(ServerTickEvent.Post event) {
        // The cadence follows overworld game time, so wards in every dimension are processed on
        // the same ten-tick schedule.
        if (event.getServer().overworld().getGameTime() % 10L == 0L) {
            PeacekeepingWardService.tick(event.getServer());
        }
    }

    @SubscribeEvent
    public static void onDamage(LivingDamageEvent.Post event) {
        // Hits that inflicted no damage are never recorded as violence.
        if (event.getInflictedDamage() <= 0.0F) {
            return;
        }
        // Violence is recorded only when the damage source resolves to a responsible player.
        OwnedCompanions.responsiblePlayer(event.getSource())
                .ifPresent(attacker -> PeacekeepingWardService.recordViolence(attacker, event.getEntity()));
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Dying removes the player from every ward's offender list.
            PeacekeepingWardService.clearPlayer(player.getUUID());
        }
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        // The offender map is static, so it is emptied here rather than left over for a later
        // server in the same process.
        PeacekeepingWardService.clearRuntime();
    }
}
