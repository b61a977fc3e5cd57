/*
 * Subscribes to NeoForge's post-tick entity event so every server-side armor stand runs
 * Puppetry.tick after its own update each tick.
 */
package com.jalvilix.martialarts.core;

import net.minecraft.world.entity.decoration.ArmorStand;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/** Delegates server-side armor stand ticking to the legacy puppet logic. */
@EventBusSubscriber(modid = "martialarts")
public final class PuppetryEvents {

    private PuppetryEvents() {
    }

    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Post event) {
        // Client copies of armor stands are skipped, so the legacy logic runs on the server only.
        if (event.getEntity() instanceof ArmorStand stand && !stand.level().isClientSide()) {
            Puppetry.tick(stand);
        }
    }
}
