/*
 * Sets up a night flyer. Static builders supply its attribute values and its natural-spawn check,
 * and the protected overrides give AbstractWaveFourFlyingBeast a contact assault, a 24-tick
 * cooldown and a tight, low orbit. Health comes from the same BeastThreatBalance constant in both
 * createAttributes and authoredEffectiveHealth, so changing that one constant moves both.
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
 * Small contact flyer of the night sky that hunts in flocks.
 */
public final class BloodBatEntity extends AbstractWaveFourFlyingBeast {
    public BloodBatEntity(EntityType<? extends BloodBatEntity> type, Level level) {
        super(type, level);
    }

    /**
     * Starts from the shared monster attributes and takes health and damage from
     * BeastThreatBalance, with a flying speed of 0.4 next to a ground movement speed of 0.25.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, BeastThreatBalance.BLOOD_BAT_HEALTH)
                .add(Attributes.ATTACK_DAMAGE, BeastThreatBalance.BLOOD_BAT_DAMAGE)
                .add(Attributes.MOVEMENT_SPEED, 0.25D)
                .add(Attributes.FLYING_SPEED, 0.4D)
                .add(Attributes.FOLLOW_RANGE, 20.0D);
    }

    public static boolean checkNaturalSpawn(EntityType<? extends BloodBatEntity> type,
            ServerLevelAccessor level, EntitySpawnReason reason, BlockPos pos, RandomSource random) {
        // Hands the whole decision to WaveFourBeastSupport.checkFlyingSpawn, passing this class
        // and this bat's own numeric limits.
        return WaveFourBeastSupport.checkFlyingSpawn(type, level, reason, pos, random,
                BloodBatEntity.class, 48.0D, 5, 5, false, true, 56);
    }

    @Override
    public double authoredEffectiveHealth() {
        return BeastThreatBalance.BLOOD_BAT_HEALTH;
    }

    @Override
    protected AssaultStyle assaultStyle() {
        return AssaultStyle.CONTACT;
    }

    @Override
    protected int assaultCooldownTicks() {
        // 24 ticks is 1.2 seconds at the game's 20 ticks per second, shorter than the gale
        // shrike's 40-tick cooldown.
        return 24;
    }

    @Override
    protected double orbitRadius() {
        // Together with the height below, this gives a tighter and lower circle than the shrike's
        // 7.0 and 8.0.
        return 4.5D;
    }

    @Override
    protected double orbitHeight() {
        return 3.0D;
    }

    @Override
    protected double pursuitSpeed() {
        return 1.05D;
    }
}
