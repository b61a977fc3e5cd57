/*
 * Shared cast context that lets the explosion calculator and the explosion event handler judge
 * every technique projectile the same way. Implementers supply the caster UUID, multiplier and
 * validity flag, and the default methods turn the UUID into a live caster and decide which
 * entities a hit may touch.
 */
package com.jalvilix.martialarts.entity;

import com.jalvilix.martialarts.core.Technique;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.jspecify.annotations.Nullable;

/** Shared cast context for custom martial-arts projectiles and their explosions. */
public interface TechniqueProjectile {
    Entity projectileEntity();

    Technique technique();

    @Nullable UUID techniqueCasterId();

    float castDamageMultiplier();

    boolean hasValidCastContext();

    /**
     * Returns null off the server, with no stored id, or when the id resolves to nothing, to a
     * non-living entity or to a dead one.
     */
    default @Nullable LivingEntity resolveTechniqueCaster() {
        Entity projectile = projectileEntity();
        UUID casterId = techniqueCasterId();
        if (casterId != null && projectile.level() instanceof ServerLevel level) {
            Entity resolved = level.getEntity(casterId);
            return resolved instanceof LivingEntity living && living.isAlive() ? living : null;
        }
        return null;
    }

    /** The caster and targets rejected by the technique are never valid blast or direct-impact targets. */
    default boolean canAffect(Entity candidate) {
        // The cheap local checks come first, so non-living entities, dead targets and spectators
        // are refused before any caster lookup.
        if (!hasValidCastContext() || !(candidate instanceof LivingEntity target) || !target.isAlive() || target.isSpectator()) {
            return false;
        }
        // Also false whenever the caster cannot be resolved, so the projectile of a dead caster
        // harms no one.
        LivingEntity caster = resolveTechniqueCaster();
        return caster != null
                && target != caster
                && Technique.allowedTarget(caster, target);
    }
}
