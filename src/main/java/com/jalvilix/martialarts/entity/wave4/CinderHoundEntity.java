/*
 * Defines a fast ground pack hunter. Only its attribute values and natural-spawn rule are set
 * here; every behavior comes from AbstractWaveFourMonsterEntity.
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
 * Fire-immune pack hunter of the dark wilds.
 */
public final class CinderHoundEntity extends AbstractWaveFourMonsterEntity {
	public CinderHoundEntity(EntityType<? extends CinderHoundEntity> type, Level level) {
		super(type, level);
	}

	public static AttributeSupplier.Builder createAttributes() {
		// Movement speed 0.32 is the highest base speed among the beasts in these files, paired
		// with light armor of 4 and no knockback resistance.
		return createMonsterAttributes()
			.add(Attributes.MAX_HEALTH, BeastThreatBalance.CINDER_HOUND_HEALTH)
			.add(Attributes.ATTACK_DAMAGE, BeastThreatBalance.CINDER_HOUND_DAMAGE)
			.add(Attributes.MOVEMENT_SPEED, 0.32D)
			.add(Attributes.ARMOR, 4.0D)
			.add(Attributes.FOLLOW_RANGE, 24.0D);
	}

	public static boolean checkNaturalSpawn(EntityType<? extends CinderHoundEntity> type, ServerLevelAccessor level, EntitySpawnReason reason, BlockPos pos, RandomSource random) {
		// A pack: up to 4 within 48 blocks; a natural first member passes 1 roll in 3.
		return WaveFourBeastSupport.checkGroundSpawn(type, level, reason, pos, random, CinderHoundEntity.class, 48.0D, 4, 3, false, true);
	}

	@Override
	public double authoredEffectiveHealth() {
		// Matches the MAX_HEALTH set in createAttributes, since both read CINDER_HOUND_HEALTH.
		return BeastThreatBalance.CINDER_HOUND_HEALTH;
	}
}
