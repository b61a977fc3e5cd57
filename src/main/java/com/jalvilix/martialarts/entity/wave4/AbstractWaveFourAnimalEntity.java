package com.jalvilix.martialarts.entity.wave4;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

/**
 * Peaceful wave-four animal base. It never starts a fight, takes damage through the wave-four
 * ally and scaling rules, and leaves feeding and breeding to Animal.
 */
public abstract class AbstractWaveFourAnimalEntity extends Animal implements WaveFourSpiritBeast {
	protected AbstractWaveFourAnimalEntity(EntityType<? extends AbstractWaveFourAnimalEntity> type, Level level) {
		super(type, level);
	}

	@Override
	public boolean naturallyAggressive() {
		return false;
	}

	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
		if (!WaveFourBeastSupport.canReceiveDamage(this, source)) {
			return false;
		}
		return super.hurtServer(level, source, WaveFourBeastSupport.scaleIncoming(this, source, amount));
	}

	@Override
	public void aiStep() {
		super.aiStep();
		WaveFourBeastSupport.tickCommon(this);
	}
}
