/*
 * Runs the server-side effects of a spirit vessel's formations. A ward formation fills an aegis
 * charge pool, and absorbDamage spends that charge and fuel to cut incoming damage. An offense
 * formation periodically strikes nearby hostile mobs on the pilot's behalf, paying fuel for each
 * hit. tick drives the recharge and the sword pulse, while absorbDamage is called separately when
 * damage arrives. The utility formation scales wind speed, turning and lift drain. Tier tables set
 * capacity, target count, range and damage, all zero for GRAND_SWORD.
 */
package com.jalvilix.martialarts.formation;

import com.jalvilix.martialarts.artifact.SpiritVesselTier;
import com.jalvilix.martialarts.core.Technique;
import com.jalvilix.martialarts.entity.SpiritBeastEcology;
import com.jalvilix.martialarts.entity.SpiritVesselEntity;

import java.util.Comparator;
import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class VesselModuleService {
	/**
	 * Conversion rates between units: one point of prevented damage costs 10 charge units and 120
	 * fuel.
	 */
	private static final int AEGIS_UNITS_PER_DAMAGE = 10;
	private static final int AEGIS_FUEL_PER_DAMAGE = 120;
	private static final float AEGIS_REDUCTION = 0.35f;
	private static final float AEGIS_PER_HIT_CAP = 4.0f;
	/**
	 * Recharge waits this many game ticks after the last absorbed hit. It then adds 10 units once
	 * every 20 vessel ticks, about one second.
	 */
	private static final long AEGIS_RECHARGE_DELAY = 100L;
	private static final int AEGIS_RECHARGE_PER_SECOND = 10;
	private static final int SWORD_PULSE_TICKS = 40;
	private static final int SWORD_FUEL_PER_TARGET = 360;

	private VesselModuleService() {
	}

	public static void tick(SpiritVesselEntity vessel, ServerPlayer pilot) {
		if (!(vessel.level() instanceof ServerLevel level)) {
			return;
		}
		// Recharge runs even with no pilot. The sword pulse needs the owner aboard and an
		// unanchored vessel, and fires only on every 40th vessel tick.
		tickAegisRecharge(vessel, level);
		if (pilot != null
				&& vessel.hasFormation(SpiritVesselEntity.FORMATION_OFFENSE)
				&& vessel.isOwner(pilot)
				&& !vessel.isAnchored()
				&& vessel.vesselTick() % SWORD_PULSE_TICKS == 0) {
			fireSwordBattery(vessel, pilot, level);
		}
	}

	private static void tickAegisRecharge(SpiritVesselEntity vessel, ServerLevel level) {
		if (!vessel.hasFormation(SpiritVesselEntity.FORMATION_WARD)) {
			// Removing the ward formation empties the stored charge, so a ward added again starts
			// from zero.
			if (vessel.aegisCharge() != 0) {
				vessel.setAegisCharge(0);
			}
			return;
		}
		int capacity = aegisCapacity(vessel.vesselTier());
		if (vessel.aegisCharge() < capacity
				&& vessel.fuel() > 0
				&& level.getGameTime() - vessel.aegisLastHit() >= AEGIS_RECHARGE_DELAY
				&& vessel.vesselTick() % 20 == 0) {
			// The min keeps charge at capacity. For example, a skiff at 395 of 400 rises only to
			// 400.
			vessel.setAegisCharge(Math.min(capacity, vessel.aegisCharge() + AEGIS_RECHARGE_PER_SECOND));
		}
	}

	public static float absorbDamage(SpiritVesselEntity vessel, DamageSource source, float amount) {
		if (amount <= 0.0f
				|| source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
				|| !vessel.hasFormation(SpiritVesselEntity.FORMATION_WARD)
				|| vessel.fuel() <= 0
				|| vessel.aegisCharge() <= 0) {
			return amount;
		}

		// Trace: a 20 damage hit gives desired min(4, 7) = 4. Charge 25 allows 2.5, and fuel 600
		// allows 5, so 2.5 is prevented. That costs 25 charge and 300 fuel, and the method returns
		// 17.5.
		float desired = Math.min(AEGIS_PER_HIT_CAP, amount * AEGIS_REDUCTION);
		float byCharge = vessel.aegisCharge() / (float)AEGIS_UNITS_PER_DAMAGE;
		float byFuel = vessel.fuel() / (float)AEGIS_FUEL_PER_DAMAGE;
		float prevented = Math.min(desired, Math.min(byCharge, byFuel));
		// Tiny amounts are let through whole, so they do not spend the minimum of 1 charge and 1
		// fuel.
		if (prevented < 0.1f) {
			return amount;
		}

		int charge = Math.max(1, Mth.ceil(prevented * AEGIS_UNITS_PER_DAMAGE));
		int fuel = Math.max(1, Mth.ceil(prevented * AEGIS_FUEL_PER_DAMAGE));
		// Fuel is taken before charge. If consumeFuel refuses, no charge is spent and the full
		// damage passes.
		if (!vessel.consumeFuel(fuel)) {
			return amount;
		}
		vessel.setAegisCharge(Math.max(0, vessel.aegisCharge() - charge));
		vessel.markAegisHit();
		if (vessel.level() instanceof ServerLevel level) {
			level.sendParticles(ParticleTypes.ENCHANT,
					vessel.getX(),
					vessel.getY() + vessel.getBbHeight() * 0.65,
					vessel.getZ(),
					7,
					vessel.getBbWidth() * 0.35,
					0.45,
					vessel.getBbWidth() * 0.35,
					0.0);
		}
		return Math.max(0.0f, amount - prevented);
	}

	private static void fireSwordBattery(SpiritVesselEntity vessel, ServerPlayer pilot, ServerLevel level) {
		// Targets are capped by fuel as well as tier. For example, 1000 fuel / 360 gives 2, so an
		// ark's limit of 4 drops to 2.
		int affordable = vessel.fuel() / SWORD_FUEL_PER_TARGET;
		int limit = Math.min(swordMaxTargets(vessel.vesselTier()), affordable);
		if (limit <= 0) {
			return;
		}

		double radius = swordRange(vessel.vesselTier());
		// The box is flattened to 0.55 of the radius vertically. The squared-distance test in the
		// filter then trims its corners to a sphere. Survivors are sorted nearest first before the
		// limit is applied.
		AABB field = vessel.getBoundingBox().inflate(radius, radius * 0.55, radius);
		List<Mob> targets = level.getEntitiesOfClass(
						Mob.class,
						field,
						mob -> mob.isAlive()
								&& SpiritBeastEcology.isCombatThreatTo(mob, pilot)
								&& Technique.allowedTarget(pilot, mob)
								&& vessel.distanceToSqr(mob) <= radius * radius
								&& clearPath(level, vessel, mob)).stream()
				.sorted(Comparator.comparingDouble(vessel::distanceToSqr))
				.limit(limit)
				.toList();
		if (targets.isEmpty()) {
			return;
		}

		int hits = 0;
		for (Mob target : targets) {
			// Fuel is checked again for each target because earlier hits in this pulse have spent
			// it.
			if (vessel.fuel() < SWORD_FUEL_PER_TARGET) {
				break;
			}
			// Fuel is charged only when hurtServer reports that the damage landed, so a rejected
			// hit costs nothing.
			if (target.hurtServer(level, level.damageSources().playerAttack(pilot), swordDamage(vessel.vesselTier()))) {
				if (!vessel.consumeFuel(SWORD_FUEL_PER_TARGET)) {
					break;
				}
				hits++;
				level.sendParticles(ParticleTypes.SWEEP_ATTACK,
						target.getX(),
						target.getY() + target.getBbHeight() * 0.55,
						target.getZ(),
						2,
						0.25,
						0.35,
						0.25,
						0.0);
				level.sendParticles(ParticleTypes.END_ROD,
						target.getX(),
						target.getY() + target.getBbHeight() * 0.55,
						target.getZ(),
						4,
						0.18,
						0.28,
						0.18,
						0.015);
			}
		}
		if (hits > 0) {
			level.playSound(null, vessel.blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 0.75f, 1.35f);
		}
	}

	private static boolean clearPath(ServerLevel level, SpiritVesselEntity vessel, Mob target) {
		// The ray runs from 72% of the vessel's height to the target's eye. It tests block
		// colliders only, ignores fluids, and passes the vessel as the context entity.
		Vec3 start = new Vec3(vessel.getX(), vessel.getY() + vessel.getBbHeight() * 0.72, vessel.getZ());
		Vec3 end = target.getEyePosition();
		BlockHitResult hit = level.clip(new ClipContext(
				start,
				end,
				ClipContext.Block.COLLIDER,
				ClipContext.Fluid.NONE,
				vessel));
		// A block hit within 0.5 blocks of the eye still counts as a clear path, so mobs pressed
		// against a wall can be struck.
		return hit.getType() == HitResult.Type.MISS || hit.getLocation().distanceToSqr(end) <= 0.25;
	}

	public static float windSpeedMultiplier(SpiritVesselEntity vessel) {
		return vessel.hasFormation(SpiritVesselEntity.FORMATION_UTILITY) ? 1.10f : 1.0f;
	}

	public static float windTurnMultiplier(SpiritVesselEntity vessel) {
		return vessel.hasFormation(SpiritVesselEntity.FORMATION_UTILITY) ? 1.12f : 1.0f;
	}

	public static int adjustedLiftDrain(SpiritVesselEntity vessel, int drain) {
		// The utility formation waives every fourth tick's lift drain.
		if (drain > 0 && vessel.hasFormation(SpiritVesselEntity.FORMATION_UTILITY)) {
			return vessel.vesselTick() % 4 == 0 ? 0 : drain;
		}
		// Without the utility formation, or with a drain of zero or less, a negative drain is
		// clamped to zero.
		return Math.max(0, drain);
	}

	public static int aegisCapacity(SpiritVesselTier tier) {
		// These switches name every tier, so a new tier must be added to each one.
		return switch (tier) {
			case GRAND_SWORD -> 0;
			case SPIRIT_SKIFF -> 400;
			case CLOUD_CUTTER -> 700;
			case HEAVENLY_BARGE -> 1100;
			case CLOUD_PALACE_ARK -> 1600;
		};
	}

	public static int swordMaxTargets(SpiritVesselTier tier) {
		return switch (tier) {
			case GRAND_SWORD -> 0;
			case SPIRIT_SKIFF -> 1;
			case CLOUD_CUTTER -> 2;
			case HEAVENLY_BARGE -> 3;
			case CLOUD_PALACE_ARK -> 4;
		};
	}

	public static double swordRange(SpiritVesselTier tier) {
		return switch (tier) {
			case GRAND_SWORD -> 0.0;
			case SPIRIT_SKIFF -> 10.0;
			case CLOUD_CUTTER -> 14.0;
			case HEAVENLY_BARGE -> 18.0;
			case CLOUD_PALACE_ARK -> 20.0;
		};
	}

	public static float swordDamage(SpiritVesselTier tier) {
		return switch (tier) {
			case GRAND_SWORD -> 0.0f;
			case SPIRIT_SKIFF -> 4.0f;
			case CLOUD_CUTTER -> 5.0f;
			case HEAVENLY_BARGE -> 6.0f;
			case CLOUD_PALACE_ARK -> 7.0f;
		};
	}
}
