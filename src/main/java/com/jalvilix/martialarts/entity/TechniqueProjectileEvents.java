package com.jalvilix.martialarts.entity;

import net.minecraft.world.level.Explosion;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.ExplosionEvent;

/** Filters projectile explosions before Minecraft applies block changes, entity damage or knockback. */
@EventBusSubscriber(modid = "martialarts")
public final class TechniqueProjectileEvents {
    private TechniqueProjectileEvents() {}

    @SubscribeEvent
    public static void onExplosionDetonate(ExplosionEvent.Detonate event) {
        Explosion explosion = event.getExplosion();
        // Only explosions whose direct source is a technique projectile are filtered; all others
        // pass unchanged.
        if (!(explosion.getDirectSourceEntity() instanceof TechniqueProjectile projectile)) {
            return;
        }

        // Custom projectiles never break terrain.
        event.getAffectedBlocks().clear();

        // Drop every entity the projectile may not affect, such as the caster.
        event.getAffectedEntities().removeIf(entity -> !projectile.canAffect(entity));
    }
}
