/*
 * A wither-skull projectile for the shadow bolt technique, built by `launch` on the server with
 * the caster's UUID and a clamped multiplier. On hitting an allowed target it deals direct damage
 * scaled by the multiplier, and on Normal or Hard difficulty it also applies Wither to a living
 * target. Every impact then runs the inherited block-hit handling and a small block-safe explosion
 * at the projectile's position before discarding it. Caster id, multiplier and validity flag
 * survive save, load and `restoreFrom`, and `canAffect` uses the flag and id to filter both the
 * direct hit and the blast.
 */
package com.jalvilix.martialarts.entity;

import com.jalvilix.martialarts.core.Technique;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.hurtingprojectile.WitherSkull;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** Shadow Bolt projectile. Explosion is server-side only and custom-safe for allies and the caster. */
public final class TechniqueShadowBoltEntity extends WitherSkull implements TechniqueProjectile {
    private static final String SAVED_TECHNIQUE = Technique.SHADOW_BOLT.name();
    /**
     * Half the fireball's blast power, paired with a higher direct damage.
     */
    private static final float EXPLOSION_POWER = 1.0F;
    private static final float DIRECT_DAMAGE = 8.0F;

    private @Nullable UUID techniqueCasterId;
    /**
     * Scales the direct hit and the blast, and is kept within 0.25 to 4.0.
     */
    private float castDamageMultiplier = 1.0F;
    /**
     * True after `launch`; it becomes false only when loaded data names a different technique, and
     * then `canAffect` refuses everything.
     */
    private boolean validCastContext = true;

    public TechniqueShadowBoltEntity(EntityType<? extends TechniqueShadowBoltEntity> type, Level level) {
        super(type, level);
    }

    /**
     * Returns an unspawned projectile that the caller must add to the level; its velocity is the
     * unit direction scaled by the inherited `accelerationPower`.
     */
    public static TechniqueShadowBoltEntity launch(
            ServerLevel level,
            LivingEntity caster,
            Vec3 direction,
            float castDamageMultiplier) {
        TechniqueShadowBoltEntity projectile = new TechniqueShadowBoltEntity(ModEntities.TECHNIQUE_SHADOW_BOLT.get(), level);
        projectile.setOwner(caster);
        projectile.techniqueCasterId = caster.getUUID();
        projectile.castDamageMultiplier = sanitizeMultiplier(castDamageMultiplier);
        projectile.setRot(caster.getYRot(), caster.getXRot());
        projectile.setDeltaMovement(safeDirection(direction).scale(projectile.accelerationPower));
        return projectile;
    }

    @Override
    protected void onHitEntity(EntityHitResult hitResult) {
        // Client-side hits and rejected entities, including the caster, take no direct damage.
        if (!(level() instanceof ServerLevel level) || !canAffect(hitResult.getEntity())) {
            return;
        }
        LivingEntity caster = resolveTechniqueCaster();
        // A caster who died or left the level cancels the direct hit.
        if (caster == null) {
            return;
        }
        Entity target = hitResult.getEntity();
        DamageSource source = damageSources().witherSkull(this, caster);
        // Example: a multiplier of 4.0 gives 8 × 4 = 32 damage.
        boolean hurt = target.hurtServer(level, source, DIRECT_DAMAGE * castDamageMultiplier);
        // A refused or blocked hit ends here, so no enchantment effects and no Wither follow.
        if (!hurt) {
            return;
        }
        EnchantmentHelper.doPostAttackEffects(level, target, source);
        if (target instanceof LivingEntity livingTarget) {
            // Hard gives 40 s and Normal 10 s, while Easy and Peaceful give none; seconds become
            // ticks at 20 per second, so Hard applies 800 ticks at amplifier 1, credited to the
            // caster.
            int witherSeconds = level.getDifficulty() == Difficulty.HARD ? 40
                    : level.getDifficulty() == Difficulty.NORMAL ? 10 : 0;
            if (witherSeconds > 0) {
                livingTarget.addEffect(new MobEffectInstance(MobEffects.WITHER, 20 * witherSeconds, 1), caster);
            }
        }
    }

    @Override
    protected void onHit(HitResult hitResult) {
        // Game events and block handling here run on both sides; only the explosion below is
        // limited to the server.
        if (hitResult instanceof EntityHitResult entityHit) {
            onHitEntity(entityHit);
            level().gameEvent(GameEvent.PROJECTILE_LAND, hitResult.getLocation(), GameEvent.Context.of(this, null));
        } else if (hitResult instanceof BlockHitResult blockHit) {
            // Block impacts go through the inherited `onHitBlock` before the explosion.
            onHitBlock(blockHit);
            level().gameEvent(
                    GameEvent.PROJECTILE_LAND,
                    blockHit.getBlockPos(),
                    GameEvent.Context.of(this, level().getBlockState(blockHit.getBlockPos())));
        }

        if (!(level() instanceof ServerLevel level)) {
            return;
        }

        // With a null caster the blast still fires, but `canAffect` rejects every entity, so it
        // harms and pushes no one.
        LivingEntity caster = resolveTechniqueCaster();
        DamageSource source = damageSources().explosion(this, caster);
        // Centred on the projectile's current coordinates rather than the hit location, at power
        // 1.0 with no fire and no block interaction.
        level.explode(
                this,
                source,
                TechniqueProjectileSafety.explosionCalculator(this),
                getX(),
                getY(),
                getZ(),
                EXPLOSION_POWER,
                false,
                Level.ExplosionInteraction.NONE);
        // The projectile is removed after its single impact.
        discard();
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putString("Technique", SAVED_TECHNIQUE);
        output.storeNullable("TechniqueCaster", UUIDUtil.CODEC, techniqueCasterId);
        output.putFloat("CastDamageMultiplier", castDamageMultiplier);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        // A missing tag defaults to this class's name and stays valid; any other saved name marks
        // the context invalid.
        String savedTechnique = input.getStringOr("Technique", SAVED_TECHNIQUE);
        validCastContext = SAVED_TECHNIQUE.equals(savedTechnique);
        techniqueCasterId = input.read("TechniqueCaster", UUIDUtil.CODEC).orElse(null);
        // Missing, NaN or infinite values load as 1.0, and out-of-range values are clamped.
        castDamageMultiplier = sanitizeMultiplier(input.getFloatOr("CastDamageMultiplier", 1.0F));
    }

    @Override
    public void restoreFrom(Entity oldEntity) {
        // Carries the cast state over from the entity this one replaces; a source of another class
        // keeps the defaults.
        super.restoreFrom(oldEntity);
        if (oldEntity instanceof TechniqueShadowBoltEntity old) {
            techniqueCasterId = old.techniqueCasterId;
            castDamageMultiplier = old.castDamageMultiplier;
            validCastContext = old.validCastContext;
        }
    }

    @Override public Entity projectileEntity() { return this; }
    @Override public Technique technique() { return Technique.SHADOW_BOLT; }
    @Override public @Nullable UUID techniqueCasterId() { return techniqueCasterId; }
    @Override public float castDamageMultiplier() { return castDamageMultiplier; }
    /**
     * Needs both the flag and a stored caster id.
     */
    @Override public boolean hasValidCastContext() { return validCastContext && techniqueCasterId != null; }

    /**
     * A near-zero vector becomes the unit +Z vector; any other vector is normalized.
     */
    private static Vec3 safeDirection(Vec3 direction) {
        return direction.lengthSqr() < 1.0E-8D ? new Vec3(0, 0, 1) : direction.normalize();
    }

    /**
     * For example, 0.1 becomes 0.25, 9 becomes 4.0 and NaN becomes 1.0.
     */
    private static float sanitizeMultiplier(float multiplier) {
        return Float.isFinite(multiplier) ? Mth.clamp(multiplier, 0.25F, 4.0F) : 1.0F;
    }
}
