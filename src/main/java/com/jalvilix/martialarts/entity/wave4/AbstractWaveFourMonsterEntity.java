/*
 * Builds the goals for hostile wave-four beasts. They melee whatever the targeting goals pick:
 * first whatever hurt them, then nearby server players, then other non-player living entities.
 * Every candidate is filtered by WaveFourBeastSupport.canAttack, and the canAttack override
 * applies that rule on top of the vanilla one. Incoming damage is first gated and scaled by
 * WaveFourBeastSupport, and the shared per-tick logic runs after the vanilla AI step.
 */
package com.jalvilix.martialarts.entity.wave4;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * Hostile ground wave-four beast base. It hunts players and rival beasts that pass the wave-four
 * attack rules, the same targets the flying beasts take.
 */
public abstract class AbstractWaveFourMonsterEntity extends Monster implements WaveFourSpiritBeast {
	protected AbstractWaveFourMonsterEntity(EntityType<? extends AbstractWaveFourMonsterEntity> type, Level level) {
		super(type, level);
	}

	@Override
	public boolean naturallyAggressive() {
		return true;
	}

	@Override
	protected void registerGoals() {
		this.goalSelector.addGoal(0, new FloatGoal(this));
		// Lower numbers take priority. Melee runs at 1.15 times base speed and drops the chase
		// once the target is out of sight.
		this.goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.15D, false));
		this.goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 0.8D));
		this.goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 10.0F));
		this.goalSelector.addGoal(9, new RandomLookAroundGoal(this));
		// Retaliation outranks hunting, and players outrank other creatures.
		this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
		// Only visible server players that pass the wave-four rule become targets.
		this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true,
				(target, level) -> target instanceof ServerPlayer && WaveFourBeastSupport.canAttack(this, target)));
		// Searches on about one tick in 20, needs sight but not a reachable path, and skips
		// players, since the goal above handles them.
		this.targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(this, LivingEntity.class, 20, true, false,
				(target, level) -> !(target instanceof Player) && WaveFourBeastSupport.canAttack(this, target)));
	}

	@Override
	public boolean canAttack(LivingEntity target) {
		// Both rules must agree, so even a retaliation target is dropped if the wave-four rule
		// rejects it.
		return WaveFourBeastSupport.canAttack(this, target) && super.canAttack(target);
	}

	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
		// Rejected damage returns false before vanilla handling runs. Accepted damage is scaled
		// first, so vanilla armor and effects apply to the scaled amount.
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
