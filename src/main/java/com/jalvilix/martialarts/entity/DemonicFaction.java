/*
 * Decides who belongs to the Demonic faction (cultivators and merchants) and finds the real source
 * of damage, following technique projectiles to their caster and other projectiles to their owner.
 * The cultivator calls isFriendlyFire to cancel hits between members and clearFriendlyRetaliation
 * each tick to forget member attackers and allied targets.
 */
package com.jalvilix.martialarts.entity;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.Projectile;

/** Demonic faction membership and allegiance helpers. */
public final class DemonicFaction {
	private DemonicFaction() {}

	public static boolean isMember(Entity entity) {
		return entity instanceof DemonicCultivatorEntity || entity instanceof DemonicMerchantEntity;
	}

	/**
	 * An entity is never its own ally; both sides must be members, and the faction policy must
	 * also agree.
	 */
	public static boolean areAllies(Entity first, Entity second) {
		return first != null
				&& second != null
				&& first != second
				&& isMember(first)
				&& isMember(second)
				&& NpcFactionPolicy.areAllies(first, second);
	}

	/**
	 * Returns only members: the entity itself, a member caster of a technique projectile, or a
	 * member owner of any projectile; otherwise null.
	 */
	public static Entity resolveAttacker(Entity sourceEntity) {
		if (isMember(sourceEntity)) return sourceEntity;
		if (sourceEntity instanceof TechniqueProjectile projectile) {
			LivingEntity caster = projectile.resolveTechniqueCaster();
			if (isMember(caster)) return caster;
		}
		if (sourceEntity instanceof Projectile projectile && isMember(projectile.getOwner())) {
			return projectile.getOwner();
		}
		return null;
	}

	/**
	 * Unlike resolveAttacker, any attacker is accepted. The causing entity is tried before the
	 * direct one, and a result that is not living becomes null.
	 */
	public static LivingEntity resolveLivingAttacker(DamageSource source) {
		Entity attacker = resolveAnyAttacker(source.getEntity());
		if (attacker == null) attacker = resolveAnyAttacker(source.getDirectEntity());
		return attacker instanceof LivingEntity living ? living : null;
	}

	/**
	 * Only member victims are protected. A member hurt by its own projectile is not friendly fire,
	 * so that damage still applies.
	 */
	public static boolean isFriendlyFire(LivingEntity victim, DamageSource source) {
		if (!isMember(victim)) return false;
		Entity attacker = resolveAttacker(source.getEntity());
		if (attacker == null) attacker = resolveAttacker(source.getDirectEntity());
		return attacker != null && attacker != victim;
	}

	/**
	 * Forgets a remembered attacker that belongs to the Demonic faction and drops
	 * an allied target. Attackers from outside the faction are left untouched.
	 */
	public static void clearFriendlyRetaliation(Mob resident) {
		if (isMember(resident.getLastHurtByMob())) resident.setLastHurtByMob(null);
		// Uses areAllies, so a member target that the faction policy does not count as an ally
		// stays targeted.
		if (areAllies(resident, resident.getTarget())) {
			resident.setTarget(null);
			resident.getNavigation().stop();
		}
	}

	/**
	 * When a technique projectile has no caster, the owner check and then the entity itself are
	 * tried; the result may be null.
	 */
	private static Entity resolveAnyAttacker(Entity sourceEntity) {
		if (sourceEntity instanceof TechniqueProjectile projectile) {
			LivingEntity caster = projectile.resolveTechniqueCaster();
			if (caster != null) return caster;
		}
		if (sourceEntity instanceof Projectile projectile && projectile.getOwner() != null) {
			return projectile.getOwner();
		}
		return sourceEntity;
	}
}
