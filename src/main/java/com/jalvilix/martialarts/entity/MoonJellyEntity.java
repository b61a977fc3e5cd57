/*
 * Defines a small water spirit beast that never attacks, with a local population cap and natural
 * spawns only in deep wilderness water. The constructor passes its spawn and swim tuning to the
 * shared water-beast base, registerGoals adds a cohesion goal on top of the base movement goals,
 * and checkNaturalSpawn gates each natural spawn.
 */
package com.jalvilix.martialarts.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

/** Small, fragile, non-attacking water spirit beast with a local population cap. */
public final class MoonJellyEntity extends AbstractSpiritWaterBeastEntity {
    public static final double MAX_HEALTH = 12.0D;
    /**
     * The same cap is passed to the base constructor and to the natural-spawn count check, so both
     * use one limit.
     */
    public static final int LOCAL_CAP = 8;
    public static final double LOCAL_RADIUS = 48.0D;
    public static final float SWIM_INPUT_SCALE = 0.018F;

    public MoonJellyEntity(EntityType<? extends MoonJellyEntity> type, Level level) {
        super(type, level, 85, LOCAL_CAP, 0.72F, SWIM_INPUT_SCALE);
        // Drops 1 experience point.
        this.xpReward = 1;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes().add(Attributes.MAX_HEALTH, MAX_HEALTH)
                .add(Attributes.MOVEMENT_SPEED, 0.12D).add(Attributes.KNOCKBACK_RESISTANCE, 0.2D);
    }

    @Override protected void registerGoals() { registerWaterMovementGoals(0.45D, 90); goalSelector.addGoal(4, new SpiritBeastCohesionGoal(this, 0.72D)); }
    /**
     * Returning false for every target means it never picks a fight.
     */
    @Override public boolean canAttack(LivingEntity target) { return false; }

    public static boolean checkNaturalSpawn(EntityType<? extends MoonJellyEntity> type, ServerLevelAccessor level,
            EntitySpawnReason reason, BlockPos pos, RandomSource random) {
        // All checks must pass. The position must sit at least 3 blocks below sea level, so with
        // sea level 63 only y of 60 or less qualifies; it also needs water clearance for the moon
        // jelly size profile, fewer moon jellies nearby than the cap, and wilderness ground.
        return pos.getY() <= level.getSeaLevel() - 3 && hasWaterClearance(level, pos, BeastSizeProfiles.MOON_JELLY)
                && belowLocalCap(level, pos, MoonJellyEntity.class, LOCAL_RADIUS, 32.0D, LOCAL_CAP)
                && isWilderness(level, pos);
    }
}
