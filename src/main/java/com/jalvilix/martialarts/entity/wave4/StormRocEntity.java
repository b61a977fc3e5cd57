/*
 * A large hostile flyer made entirely by overriding the tuning hooks of its flying base class: a
 * dive assault on a 60-tick cooldown, a wide, high orbit and strong dive knockback. Natural
 * spawning needs the shared flying check, then either daylight or a thunderstorm.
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

public final class StormRocEntity extends AbstractWaveFourFlyingBeast {
    public StormRocEntity(EntityType<? extends StormRocEntity> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Max health goes through BeastThreatBalance.runtimeMaxHealth, while
        // authoredEffectiveHealth returns the raw 3200.
        return createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, BeastThreatBalance.runtimeMaxHealth(3_200.0D))
                .add(Attributes.ATTACK_DAMAGE, 125.0D)
                .add(Attributes.ARMOR, 8.0D)
                .add(Attributes.ARMOR_TOUGHNESS, 4.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.65D)
                .add(Attributes.MOVEMENT_SPEED, 0.30D)
                .add(Attributes.FLYING_SPEED, 0.50D)
                .add(Attributes.FOLLOW_RANGE, 32.0D);
    }

    public static boolean checkNaturalSpawn(EntityType<? extends StormRocEntity> type,
            ServerLevelAccessor level, EntitySpawnReason reason, BlockPos pos, RandomSource random) {
        if (!WaveFourBeastSupport.checkFlyingSpawn(type, level, reason, pos, random,
                StormRocEntity.class, 128.0D, 1, 10, false, false, 120)) {
            return false;
        }

        // Either condition is enough, so it spawns during daylight, or during thunder at any hour.
        return level.getLevel().isBrightOutside() || level.getLevel().isThundering();
    }

    @Override
    public double authoredEffectiveHealth() {
        return 3_200.0D;
    }

    @Override
    protected AssaultStyle assaultStyle() {
        return AssaultStyle.DIVE;
    }

    @Override
    protected int assaultCooldownTicks() {
        // 60 ticks is 3 s between assaults, compared with 28 for the thunder moth.
        return 60;
    }

    @Override
    protected double orbitRadius() {
        // It circles at radius 11 and height 13, far wider and higher than the thunder moth's 5.5
        // and 3.5.
        return 11.0D;
    }

    @Override
    protected double orbitHeight() {
        return 13.0D;
    }

    @Override
    protected double pursuitSpeed() {
        return 1.00D;
    }

    @Override
    protected double diveKnockback() {
        // Sets knockback for the dive assault chosen above.
        return 2.25D;
    }

    @Override
    protected double contactReach() {
        return 2.10D;
    }
}
