/*
 * Runs a large water boss that chases and melees targets and periodically charges a tidal pulse
 * that hits nearby enemies, and decides where it may spawn naturally. Each server aiStep counts
 * down the pulse cooldown. When the target is in range, it starts a 30-tick windup during which
 * navigation stays stopped, movement is damped and melee is blocked through doHurtTarget. The
 * windup then releases one pulse on up to eight of the nearest attackable living entities.
 * Incoming damage is rescaled against effectiveMaxHealth before the normal damage handling runs.
 */
package com.jalvilix.martialarts.entity.boss;

import com.jalvilix.martialarts.core.EffectiveHealthCarrier;
import com.jalvilix.martialarts.entity.AbstractSpiritWaterBeastEntity;
import com.jalvilix.martialarts.entity.BeastIndividualStrength;
import com.jalvilix.martialarts.entity.BeastSizeProfiles;
import com.jalvilix.martialarts.entity.BeastThreatBalance;
import com.jalvilix.martialarts.entity.SpiritWaterMeleeAttackGoal;

import java.util.Comparator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.AABB;

public final class FloodDragonEntity extends AbstractSpiritWaterBeastEntity implements BossEntity, EffectiveHealthCarrier {
	/**
	 * The attribute value is the 180000 base passed through runtimeMaxHealth, while
	 * effectiveMaxHealth multiplies the raw 180000 by the individual strength multiplier instead
	 * of using this constant.
	 */
	public static final double MAX_HEALTH = BeastThreatBalance.runtimeMaxHealth(180000.0);
	public static final double MELEE_DAMAGE = 540.0;
	public static final double ARMOR = 16.0;
	public static final float TIDAL_DAMAGE = 480.0F;
	public static final int TIDAL_WINDUP_TICKS = 30;
	public static final int TIDAL_COOLDOWN_TICKS = 140;
	public static final int TIDAL_TARGET_CAP = 8;
	public static final double TIDAL_RADIUS = 9.0;
	public static final int NATURAL_SPAWN_ROLL = 32;
	public static final int LOCAL_CAP = 1;
	public static final double LOCAL_RADIUS = 128.0;
	public static final double DETECTION_RANGE = 64.0;
	public static final double PURSUIT_SPEED = 1.28;
	public static final double MELEE_REACH_PADDING = 1.5;
	public static final int MELEE_INTERVAL_TICKS = 20;
	public static final float SWIM_INPUT_SCALE = 0.065F;

	/**
	 * Starting at 90 rather than 0 delays the first pulse until 90 server aiStep calls after the
	 * entity is created.
	 */
	private int tidalCooldown = 90;
	/**
	 * Zero means no pulse is charging; a positive value is the number of windup ticks left before
	 * release.
	 */
	private int tidalWindup;

	public FloodDragonEntity(EntityType<? extends FloodDragonEntity> type, Level level) {
		super(type, level, 55, 7, 1.0F, SWIM_INPUT_SCALE);
		// Keeps the boss from despawning when no player is nearby.
		this.setPersistenceRequired();
	}

	public static AttributeSupplier.Builder createAttributes() {
		return Mob.createMobAttributes()
				.add(Attributes.MAX_HEALTH, MAX_HEALTH)
				.add(Attributes.ATTACK_DAMAGE, MELEE_DAMAGE)
				.add(Attributes.ATTACK_KNOCKBACK, 1.1)
				.add(Attributes.MOVEMENT_SPEED, 0.38)
				.add(Attributes.ARMOR, ARMOR)
				.add(Attributes.ARMOR_TOUGHNESS, 8.0)
				.add(Attributes.KNOCKBACK_RESISTANCE, 0.90)
				.add(Attributes.FOLLOW_RANGE, DETECTION_RANGE);
	}

	@Override
	protected void registerGoals() {
		registerWaterMovementGoals(0.82, 50);
		// Lower numbers take precedence, so melee pursuit at 2 outranks looking at players at 8.
		this.goalSelector.addGoal(2, new SpiritWaterMeleeAttackGoal(this, PURSUIT_SPEED, MELEE_REACH_PADDING, MELEE_INTERVAL_TICKS));
		this.goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 18.0F));
		this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
		this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(
				this,
				Player.class,
				true,
				(target, level) -> target instanceof ServerPlayer player && canAttack(player)
		));
		// Non-player living targets are searched with a random interval of 30 and must be visible,
		// but need not be reachable.
		this.targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(
				this,
				LivingEntity.class,
				30,
				true,
				false,
				(target, level) -> !(target instanceof Player) && canAttack(target)
		));
	}

	@Override
	public void aiStep() {
		super.aiStep();
		// Client copies run only the inherited step; all boss logic is server-side.
		if (!(this.level() instanceof ServerLevel level)) {
			return;
		}
		if (level.getDifficulty() == Difficulty.PEACEFUL) {
			this.discard();
			return;
		}
		// The cooldown keeps falling during the windup, so after a pulse 140 − 30 = 110 ticks
		// remain before another can start.
		if (this.tidalCooldown > 0) {
			this.tidalCooldown--;
		}
		if (this.tidalWindup > 0) {
			tickTidalWindup(level);
			// Returning here skips the trigger check, so a new windup cannot restart one already
			// in progress.
			return;
		}
		LivingEntity target = this.getTarget();
		// The trigger distance is TIDAL_RADIUS + 2 = 11 blocks, slightly beyond the pulse box so a
		// target stepping closer is still caught.
		if (this.tidalCooldown <= 0 && target != null && canAttack(target) && this.distanceTo(target) <= TIDAL_RADIUS + 2.0) {
			this.tidalWindup = TIDAL_WINDUP_TICKS;
			this.tidalCooldown = TIDAL_COOLDOWN_TICKS;
			this.getNavigation().stop();
			level.playSound(null, this.blockPosition(), SoundEvents.PLAYER_SPLASH_HIGH_SPEED, SoundSource.HOSTILE, 1.4F, 0.68F);
		}
	}

	private void tickTidalWindup(ServerLevel level) {
		this.getNavigation().stop();
		// Multiplying velocity by 0.55 each tick brings the dragon nearly to a halt within a few
		// ticks while it charges.
		this.setDeltaMovement(this.getDeltaMovement().scale(0.55));
		// Bubbles appear while the counter is 30, 25, 20, 15, 10 and 5, giving six bursts before
		// the pulse.
		if ((this.tidalWindup % 5) == 0) {
			level.sendParticles(ParticleTypes.BUBBLE, this.getX(), this.getY() + (double) this.getBbHeight() * 0.5, this.getZ(), 18, 2.2, 0.8, 2.2, 0.04);
		}
		this.tidalWindup--;
		// The pulse fires on the call that decrements the counter to 0, which is the 30th windup
		// call.
		if (this.tidalWindup == 0) {
			releaseTidalPulse(level);
		}
	}

	private void releaseTidalPulse(ServerLevel level) {
		level.playSound(null, this.blockPosition(), SoundEvents.PLAYER_SPLASH_HIGH_SPEED, SoundSource.HOSTILE, 1.8F, 0.55F);
		level.sendParticles(ParticleTypes.SPLASH, this.getX(), this.getY() + (double) this.getBbHeight() * 0.45, this.getZ(), 16, 4.95, 1.2, 4.95, 0.16);
		// The box grows outward from the dragon's own hitbox, 9 blocks horizontally and 3
		// vertically, so the reach counts from its edges and is larger at the corners.
		AABB bounds = this.getBoundingBox().inflate(TIDAL_RADIUS, 3.0, TIDAL_RADIUS);
		// Candidates are sorted by squared distance to the dragon and cut to the closest
		// TIDAL_TARGET_CAP (8).
		level.getEntitiesOfClass(LivingEntity.class, bounds, entity -> entity != this && entity.isAlive() && canAttack(entity)).stream()
				.sorted(Comparator.comparingDouble(this::distanceToSqr))
				.limit(TIDAL_TARGET_CAP)
				.forEach(victim -> {
					float tidalDamage = BeastIndividualStrength.scaledDamage(this, TIDAL_DAMAGE);
					// When the hit is refused, the victim gets neither slowness nor knockback.
					if (!victim.hurtServer(level, level.damageSources().mobAttack(this), tidalDamage)) {
						return;
					}
					// Slowness lasts 80 ticks at amplifier 1, which is level II.
					victim.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 80, 1));
					double dx = victim.getX() - this.getX();
					double dz = victim.getZ() - this.getZ();
					// The push uses only the horizontal offset from the dragon, so height
					// differences do not change its direction.
					victim.knockback(1.25, -dx, -dz, level.damageSources().mobAttack(this), tidalDamage);
				});
	}

	@Override
	public double effectiveMaxHealth() {
		// This value feeds the incoming-damage scaling in hurtServer.
		return 180000.0 * BeastIndividualStrength.multiplier(this);
	}

	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
		// Damage is rescaled before the inherited handler sees it, so armor and the health change
		// work on the scaled amount.
		return super.hurtServer(level, source, BeastThreatBalance.scaleIncomingDamage(source, amount, effectiveMaxHealth()));
	}

	@Override
	public boolean doHurtTarget(ServerLevel level, Entity target) {
		// The check short-circuits, so during a windup the inherited attack is never called and no
		// melee lands.
		return this.tidalWindup <= 0 && super.doHurtTarget(level, target);
	}

	@Override
	public int bossXp() {
		return 140;
	}

	@Override
	public boolean requiresCustomPersistence() {
		return true;
	}

	public static boolean checkNaturalSpawn(
			EntityType<? extends FloodDragonEntity> type,
			ServerLevelAccessor level,
			EntitySpawnReason reason,
			BlockPos pos,
			RandomSource random
	) {
		// The position must be at least 12 blocks below sea level; with a sea level of 63, that
		// means y 51 or lower. The cheaper checks come before the local cap and wilderness checks.
		return level.getDifficulty() != Difficulty.PEACEFUL
				&& pos.getY() <= level.getSeaLevel() - 12
				&& hasWaterClearance(level, pos, BeastSizeProfiles.FLOOD_DRAGON)
				&& passesNaturalThrottle(reason, random, NATURAL_SPAWN_ROLL)
				&& belowLocalCap(level, pos, FloodDragonEntity.class, LOCAL_RADIUS, DETECTION_RANGE, LOCAL_CAP)
				&& isWilderness(level, pos);
	}
}
