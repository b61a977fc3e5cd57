/*
 * Base class for neutral wave-four beasts that never pick targets on their own. The only target
 * goal is retaliation, and the canAttack override makes every target pass both
 * WaveFourBeastSupport.canAttack and the vanilla rule. Incoming damage is gated and scaled by
 * WaveFourBeastSupport before vanilla handling, and the shared per-tick logic runs after the
 * vanilla AI step.
 */
package com.jalvilix.martialarts.entity.wave4;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * Neutral wave-four beast base. It only fights back against what hurt it, and every target must
 * pass the wave-four attack rules.
 */
public abstract class AbstractWaveFourNeutralEntity extends PathfinderMob implements WaveFourSpiritBeast {
	protected AbstractWaveFourNeutralEntity(EntityType<? extends AbstractWaveFourNeutralEntity> type, Level level) {
		super(type, level);
	}

	@Override
	public boolean naturallyAggressive() {
		return false;
	}

	@Override
	protected void registerGoals() {
		this.goalSelector.addGoal(0, new FloatGoal(this));
		// Melee only acts once HurtByTargetGoal has set a target; at other times the stroll and
		// look goals run.
		this.goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.15D, false));
		this.goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 0.8D));
		this.goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 8.0F));
		this.goalSelector.addGoal(9, new RandomLookAroundGoal(this));
		// Retaliation only: no goal picks a target on its own.
		this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
	}

	@Override
	public boolean canAttack(LivingEntity target) {
		// A beast hurt by something the wave-four rule forbids does not fight back.
		return WaveFourBeastSupport.canAttack(this, target) && super.canAttack(target);
	}

	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
		// Rejected damage returns false before vanilla handling runs. Accepted damage is scaled
		// before armor and effects apply.
		if (!WaveFourBeastSupport.canReceiveDamage(this, source)) {
			return false;
		}
		return super.hurtServer(level, source, WaveFourBeastSupport.scaleIncoming(this, source, amount));
	}

	@Override
	public void aiStep() {
		super.aiStep();
		// Runs after the vanilla AI step, once per tick.
		WaveFourBeastSupport.tickCommon(this);
	}
}
