/*
 * Marks each live item dropped by a dying server player with a deadline 30 seconds ahead. The
 * deadline is stored in the item's persistent data, and
 * WaveFourBeastSupport.protectedRecentPlayerDrop reads it back. Running at highest priority lets
 * this listener see the drops before lower-priority listeners act on them.
 */
package com.jalvilix.martialarts.entity.wave4;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;

@EventBusSubscriber(modid = "martialarts")
public final class WaveFourBeastEvents {
    static final String DEATH_DROP_GRACE_UNTIL = "martialarts:taotie_death_drop_grace_until";
    /**
     * 20 ticks per second times 30 gives 600 ticks.
     */
    static final int DEATH_DROP_GRACE_TICKS = 20 * 30;

    private WaveFourBeastEvents() {
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void protectPlayerDeathDrops(LivingDropsEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // The deadline is computed once, so every drop from one death expires on the same tick.
        long protectedUntil = player.level().getGameTime() + DEATH_DROP_GRACE_TICKS;
        for (ItemEntity drop : event.getDrops()) {
            if (drop != null && drop.isAlive()) {
                drop.getPersistentData().putLong(DEATH_DROP_GRACE_UNTIL, protectedUntil);
            }
        }
    }
}
