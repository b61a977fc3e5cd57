/*
 * Builds the explosion damage calculator that both projectile entities pass to `Level.explode`. It
 * refuses every block and hands each entity decision to the projectile's `canAffect`. Rejected
 * entities get neither damage nor knockback, while allowed ones take the standard amount scaled by
 * the cast multiplier.
 */
package com.jalvilix.martialarts.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.ExplosionDamageCalculator;
import net.minecraft.world.level.block.state.BlockState;

/** Explosion policy shared by projectile entities; no terrain is ever broken or damaged. */
final class TechniqueProjectileSafety {
    private TechniqueProjectileSafety() {
    }

    static ExplosionDamageCalculator explosionCalculator(TechniqueProjectile projectile) {
        return new ExplosionDamageCalculator() {
            @Override
            public boolean shouldBlockExplode(Explosion explosion, BlockGetter level, BlockPos pos, BlockState state, float power) {
                return false;
            }

            @Override
            public boolean shouldDamageEntity(Explosion explosion, Entity entity) {
                return projectile.canAffect(entity);
            }

            @Override
            public float getKnockbackMultiplier(Entity entity) {
                // Zero knockback keeps rejected entities, such as the caster, from being pushed
                // even though the blast reaches them.
                return projectile.canAffect(entity) ? super.getKnockbackMultiplier(entity) : 0.0F;
            }

            @Override
            public float getEntityDamageAmount(Explosion explosion, Entity entity, float exposure) {
                if (!projectile.canAffect(entity)) {
                    return 0.0F;
                }
                // Example: a base blast amount of 10 with a multiplier of 0.5 deals 5.
                return super.getEntityDamageAmount(explosion, entity, exposure) * projectile.castDamageMultiplier();
            }
        };
    }
}
