/*
 * A fireball projectile for the chi fireball technique. `launch` builds it on the server with the
 * caster's UUID and a clamped damage multiplier. On any hit it deals direct damage to an allowed
 * target, then sets off a block-safe explosion at the impact point and removes itself. The caster
 * is looked up again by UUID at impact through the shared `TechniqueProjectile` defaults, so a
 * dead or absent caster means no direct damage. Save, load and `restoreFrom` carry the caster id,
 * multiplier and validity flag, and `canAffect` depends on the flag and the id.
 */
package com.jalvilix.martialarts.entity;

import com.jalvilix.martialarts.core.Technique;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.hurtingprojectile.Fireball;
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

/** Chi Fireball projectile. Explosion is server-side only and custom-safe for allies and the caster. */
public final class TechniqueFireballEntity extends Fireball implements TechniqueProjectile {
    /**
     * Written into save data and compared on load; a saved name that differs marks the loaded
     * projectile as having no valid cast context.
     */
    private static final String SAVED_TECHNIQUE = Technique.CHI_FIREBALL.name();
    private static final float EXPLOSION_POWER = 2.0F;
    private static final float DIRECT_DAMAGE = 6.0F;

    private @Nullable UUID techniqueCasterId;
    /**
     * Scales both direct-hit damage and explosion damage, and is kept within 0.25 to 4.0 by
     * `sanitizeMultiplier`.
     */
    private float castDamageMultiplier = 1.0F;
    /**
     * True for freshly built projectiles; only `readAdditionalSaveData` or `restoreFrom` can clear
     * it, and while it is false `canAffect` rejects every entity.
     */
    private boolean validCastContext = true;

    public TechniqueFireballEntity(EntityType<? extends TechniqueFireballEntity> type, Level level) {
        super(type, level);
    }

    /**
     * Returns the projectile without adding it to the level, so the caller must spawn it; its
     * velocity is the unit direction times the inherited `accelerationPower`.
     */
    public static TechniqueFireballEntity launch(
            ServerLevel level,
            LivingEntity caster,
            Vec3 direction,
            float castDamageMultiplier) {
        TechniqueFireballEntity projectile = new TechniqueFireballEntity(ModEntities.TECHNIQUE_FIREBALL.get(), level);
        projectile.setOwner(caster);
        projectile.techniqueCasterId = caster.getUUID();
        projectile.castDamageMultiplier = sanitizeMultiplier(castDamageMultiplier);
        projectile.setRot(caster.getYRot(), caster.getXRot());
        projectile.setDeltaMovement(safeDirection(direction).scale(projectile.accelerationPower));
        return projectile;
    }

    @Override
    protected void onHitEntity(EntityHitResult hitResult) {
        // Rejects client-side hits and any entity that `canAffect` refuses, such as the caster, so
        // neither takes direct damage.
        if (!(level() instanceof ServerLevel level) || !canAffect(hitResult.getEntity())) {
            return;
        }
        LivingEntity caster = resolveTechniqueCaster();
        if (caster == null) {
            return;
        }
        Entity target = hitResult.getEntity();
        DamageSource source = damageSources().fireball(this, caster);
        // Example: a multiplier of 1.5 gives 6 × 1.5 = 9 damage; enchantment post-attack effects
        // run only when the hurt call reports success.
        if (target.hurtServer(level, source, DIRECT_DAMAGE * castDamageMultiplier)) {
            EnchantmentHelper.doPostAttackEffects(level, target, source);
        }
    }

    @Override
    protected void onHit(HitResult hitResult) {
        // Everything below, including the explosion and `discard`, runs only on the server.
        if (!(level() instanceof ServerLevel level)) {
            return;
        }
        // On entity hits the direct damage is applied first, before the explosion runs.
        if (hitResult instanceof EntityHitResult entityHit) {
            onHitEntity(entityHit);
            level.gameEvent(GameEvent.PROJECTILE_LAND, hitResult.getLocation(), GameEvent.Context.of(this, null));
        } else if (hitResult instanceof BlockHitResult blockHit) {
            level.gameEvent(
                    GameEvent.PROJECTILE_LAND,
                    blockHit.getBlockPos(),
                    GameEvent.Context.of(this, level.getBlockState(blockHit.getBlockPos())));
        }

        // The blast is centred on the hit location rather than on the projectile's own position.
        Vec3 impact = hitResult.getLocation();
        // The caster may be null here, and the explosion still fires; `canAffect` then rejects
        // every entity, so it harms and pushes no one.
        LivingEntity caster = resolveTechniqueCaster();
        DamageSource source = damageSources().explosion(this, caster);
        // Power 2.0, fire off and `ExplosionInteraction.NONE`; the shared calculator also refuses
        // every block and zeroes damage and knockback for rejected entities.
        level.explode(
                this,
                source,
                TechniqueProjectileSafety.explosionCalculator(this),
                impact.x,
                impact.y,
                impact.z,
                EXPLOSION_POWER,
                false,
                Level.ExplosionInteraction.NONE);
        level.sendParticles(
                ParticleTypes.EXPLOSION_EMITTER,
                impact.x,
                impact.y,
                impact.z,
                1,
                0,
                0,
                0,
                0);
        // Removes the projectile after its one impact.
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
        // A missing `Technique` tag defaults to this class's own name and so counts as valid; a
        // missing caster leaves the id null, which makes `hasValidCastContext` false.
        String savedTechnique = input.getStringOr("Technique", SAVED_TECHNIQUE);
        validCastContext = SAVED_TECHNIQUE.equals(savedTechnique);
        techniqueCasterId = input.read("TechniqueCaster", UUIDUtil.CODEC).orElse(null);
        // A missing value loads as 1.0, and a stored 10.0 loads as 4.0.
        castDamageMultiplier = sanitizeMultiplier(input.getFloatOr("CastDamageMultiplier", 1.0F));
    }

    @Override
    public void restoreFrom(Entity oldEntity) {
        // Copies the cast state from the entity this one replaces, so a recreated projectile keeps
        // its caster and multiplier; a source of another class leaves the defaults.
        super.restoreFrom(oldEntity);
        if (oldEntity instanceof TechniqueFireballEntity old) {
            techniqueCasterId = old.techniqueCasterId;
            castDamageMultiplier = old.castDamageMultiplier;
            validCastContext = old.validCastContext;
        }
    }

    @Override
    public Entity projectileEntity() {
        return this;
    }

    @Override
    public Technique technique() {
        return Technique.CHI_FIREBALL;
    }

    @Override
    public @Nullable UUID techniqueCasterId() {
        return techniqueCasterId;
    }

    @Override
    public float castDamageMultiplier() {
        return castDamageMultiplier;
    }

    /**
     * Both the flag and a caster id are required, so a projectile loaded without `TechniqueCaster`
     * can never affect anything.
     */
    @Override
    public boolean hasValidCastContext() {
        return validCastContext && techniqueCasterId != null;
    }

    /**
     * A squared length under 1.0E-8 (length under 1.0E-4) counts as no direction and becomes the
     * unit +Z vector; any other vector is normalized to length 1.
     */
    private static Vec3 safeDirection(Vec3 direction) {
        return direction.lengthSqr() < 1.0E-8D ? new Vec3(0, 0, 1) : direction.normalize();
    }

    /**
     * NaN and infinities become 1.0, while finite values are clamped: 0.1 becomes 0.25, 2.5 stays
     * 2.5 and 9 becomes 4.0.
     */
    private static float sanitizeMultiplier(float multiplier) {
        return Float.isFinite(multiplier) ? Mth.clamp(multiplier, 0.25F, 4.0F) : 1.0F;
    }
}
