/*
 * Sets up a daytime diving flyer. It uses the same hooks as the blood bat, but it dives instead of
 * making contact, waits longer between assaults, and circles wider and higher. Health again comes
 * from one BeastThreatBalance constant, used by both the attribute builder and
 * authoredEffectiveHealth.
 */
package com.jalvilix.martialarts.entity.wave4;

import com.jalvilix.martialarts.entity.BeastThreatBalance;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

/**
 * Small diving flyer of the daytime sky that hunts in flocks.
 */
public final class GaleShrikeEntity extends AbstractWaveFourFlyingBeast {
    public GaleShrikeEntity(EntityType<? extends GaleShrikeEntity> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Flying speed 0.45 and follow range 24 are both above the blood bat's 0.4 and 20.
        return createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, BeastThreatBalance.GALE_SHRIKE_HEALTH)
                .add(Attributes.ATTACK_DAMAGE, BeastThreatBalance.GALE_SHRIKE_DAMAGE)
                .add(Attributes.MOVEMENT_SPEED, 0.25D)
                .add(Attributes.FLYING_SPEED, 0.45D)
                .add(Attributes.FOLLOW_RANGE, 24.0D);
    }

    public static boolean checkNaturalSpawn(EntityType<? extends GaleShrikeEntity> type,
            ServerLevelAccessor level, EntitySpawnReason reason, BlockPos pos, RandomSource random) {
        // Uses the same helper as the blood bat, but both boolean flags are flipped and the first
        // and last numbers are larger: 64 and 72, against 48 and 56.
        return WaveFourBeastSupport.checkFlyingSpawn(type, level, reason, pos, random,
                GaleShrikeEntity.class, 64.0D, 4, 4, true, false, 72);
    }

    @Override
    public double authoredEffectiveHealth() {
        return BeastThreatBalance.GALE_SHRIKE_HEALTH;
    }

    @Override
    protected AssaultStyle assaultStyle() {
        return AssaultStyle.DIVE;
    }

    @Override
    protected int assaultCooldownTicks() {
        // 40 ticks, or two seconds at 20 ticks per second, between dives.
        return 40;
    }

    @Override
    protected double orbitRadius() {
        return 7.0D;
    }

    @Override
    protected double orbitHeight() {
        // Orbits 8.0 up, well above the bat's 3.0, which leaves height for each dive.
        return 8.0D;
    }

    @Override
    protected double pursuitSpeed() {
        return 1.1D;
    }
}
