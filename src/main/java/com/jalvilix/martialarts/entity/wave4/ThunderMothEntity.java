/*
 * A small hostile flyer that uses contact assaults from its flying base class, with a short
 * cooldown and a tight, low orbit. Each successful assault slows the target. If the target is in
 * water or standing in rain, it also takes extra scaled damage. In bright daylight under open sky
 * the moth removes itself, unless it has a custom name or is a bonded beast.
 */
package com.jalvilix.martialarts.entity.wave4;

import com.jalvilix.martialarts.core.OwnedCompanions;
import com.jalvilix.martialarts.entity.BeastIndividualStrength;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

public final class ThunderMothEntity extends AbstractWaveFourFlyingBeast {
    public ThunderMothEntity(EntityType<? extends ThunderMothEntity> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 140.0D)
                .add(Attributes.ATTACK_DAMAGE, 24.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.22D)
                .add(Attributes.FLYING_SPEED, 0.35D)
                .add(Attributes.FOLLOW_RANGE, 20.0D)
                .add(Attributes.ARMOR, 2.0D);
    }

    public static boolean checkNaturalSpawn(EntityType<? extends ThunderMothEntity> type,
            ServerLevelAccessor level, EntitySpawnReason reason, BlockPos pos, RandomSource random) {
        // Spawning relies entirely on the shared flying check, with no daylight or weather
        // condition added.
        return WaveFourBeastSupport.checkFlyingSpawn(type, level, reason, pos, random,
                ThunderMothEntity.class, 56.0D, 3, 5, false, true, 64);
    }

    @Override
    public double authoredEffectiveHealth() {
        return 140.0D;
    }

    @Override
    protected AssaultStyle assaultStyle() {
        return AssaultStyle.CONTACT;
    }

    @Override
    protected int assaultCooldownTicks() {
        // 28 ticks is 1.4 s between assaults.
        return 28;
    }

    @Override
    protected double orbitRadius() {
        return 5.5D;
    }

    @Override
    protected double orbitHeight() {
        return 3.5D;
    }

    @Override
    protected double pursuitSpeed() {
        return 1.0D;
    }

    @Override
    protected void onSuccessfulAssault(ServerLevel level, LivingEntity target) {
        target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 0, false, true));
        // isRainingAt is true only where rain actually falls at that position, so a covered or
        // snowy spot gives no bonus.
        if (target.isInWater() || level.isRainingAt(target.blockPosition())) {
            // The extra hit counts as a mob attack by this moth, with a base of 8 scaled through
            // BeastIndividualStrength.
            target.hurtServer(level, level.damageSources().mobAttack(this),
                    BeastIndividualStrength.scaledDamage(this, 8.0F));
        }
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, target.getX(), target.getY() + target.getBbHeight() * 0.55D,
                target.getZ(), 10, 0.35D, 0.45D, 0.35D, 0.08D);
    }

    @Override
    protected boolean tickSpeciesFlight(ServerLevel level) {
        // Checked on each flight tick. A custom name or an owner bond exempts the moth from
        // vanishing in daylight.
        if (level.isBrightOutside() && level.canSeeSky(blockPosition())
                && !hasCustomName() && !OwnedCompanions.isBondedBeast(this)) {
            discard();
        }
        return false;
    }
}
