/*
 * Defines a heavily armored ground hunter: its attribute values, a sparse natural-spawn rule and
 * the health figure it reports for balance. It overrides no behavior, so all of that comes from
 * AbstractWaveFourMonsterEntity.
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
 * Solitary ground predator that hunts in the dark.
 */
public final class BoneSerpentEntity extends AbstractWaveFourMonsterEntity {
	public BoneSerpentEntity(EntityType<? extends BoneSerpentEntity> type, Level level) {
		super(type, level);
	}

	/**
	 * Armor 8 is twice the cinder hound's 4, and knockback resistance 0.5 sits on the 0 to 1
	 * scale, where it halves the push the serpent takes.
	 */
	public static AttributeSupplier.Builder createAttributes() {
		return createMonsterAttributes()
			.add(Attributes.MAX_HEALTH, BeastThreatBalance.BONE_SERPENT_HEALTH)
			.add(Attributes.ATTACK_DAMAGE, BeastThreatBalance.BONE_SERPENT_DAMAGE)
			.add(Attributes.MOVEMENT_SPEED, 0.27D)
			.add(Attributes.ARMOR, 8.0D)
			.add(Attributes.KNOCKBACK_RESISTANCE, 0.5D)
			.add(Attributes.FOLLOW_RANGE, 28.0D);
	}

	public static boolean checkNaturalSpawn(EntityType<? extends BoneSerpentEntity> type, ServerLevelAccessor level, EntitySpawnReason reason, BlockPos pos, RandomSource random) {
		// Solitary: one per 96-block area, and a natural first spawn passes 1 roll in 8.
		return WaveFourBeastSupport.checkGroundSpawn(type, level, reason, pos, random, BoneSerpentEntity.class, 96.0D, 1, 8, false, true);
	}

	@Override
	public double authoredEffectiveHealth() {
		// Reports the raw health constant alone; the armor set in createAttributes is not folded
		// into this figure.
		return BeastThreatBalance.BONE_SERPENT_HEALTH;
	}
}
