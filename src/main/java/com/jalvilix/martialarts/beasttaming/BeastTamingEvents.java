/*
 * Connects game events to beast taming on the server side. Living entities carrying a bond that
 * match a taming profile are reconciled with bag storage and then ticked each tick. Incoming
 * damage is checked at highest priority to cancel friendly hits, hits from pacified wild mobs and
 * hits a bonded beast may not make; surviving damage is scaled and may prompt defence. Target
 * changes are filtered the same way, juvenile livestock drop no loot or experience, and a death
 * notifies the service for a bonded victim and rewards a bonded killer. Projectile damage is
 * attributed to the projectile's owner throughout.
 */
package com.jalvilix.martialarts.beasttaming;

import com.jalvilix.martialarts.core.GluttonyPath;
import com.jalvilix.martialarts.core.ModAttachments;
import com.jalvilix.martialarts.core.OwnedCompanions;
import com.jalvilix.martialarts.entity.BeastThreatBalance;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * Wires game events into beast taming: ticking bonded beasts, blocking friendly or pacified
 * attacks, filtering targets, suppressing juvenile drops and rewarding bonded kills.
 */
@EventBusSubscriber(modid = "martialarts")
public final class BeastTamingEvents {
	private BeastTamingEvents() {}

	@SubscribeEvent
	public static void onEntityTick(EntityTickEvent.Post event) {
		// Client-side, dead or removed entities and any without the bond attachment are skipped
		// before the profile lookup.
		if (!(event.getEntity() instanceof LivingEntity living)
				|| living.level().isClientSide() || !living.isAlive() || living.isRemoved()
				|| !living.hasData(ModAttachments.BEAST_BOND)) return;
		if (BeastTamingProfiles.find(living).isPresent()) {
			// Storage is reconciled before the tick so the service sees the beast's stored state
			// for this tick.
			BeastBagStorageData.get(living.level().getServer()).reconcileLoadedBeast(living.getUUID());
			BeastTamingService.tick(living);
		}
	}

	/**
	 * Highest priority lets these cancellations happen before other listeners act on the damage.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onIncomingDamage(LivingIncomingDamageEvent event) {
		LivingEntity victim = event.getEntity();
		LivingEntity attacker = livingAttacker(event.getSource());
		// Damage with no living source, such as falling or fire, passes through untouched.
		if (attacker == null) return;

		if (BeastTamingService.blocksFriendlyDamage(victim, event.getSource())) {
			event.setCanceled(true);
			return;
		}
		// Pacified mobs that are not bonded beasts deal no damage at all.
		if (attacker instanceof Mob attackerMob && BeastTamingService.isPacified(attackerMob)
				&& !OwnedCompanions.isBondedBeast(attackerMob)) {
			event.setCanceled(true);
			return;
		}
		if (attacker instanceof Mob attackerMob
				&& attacker.hasData(ModAttachments.BEAST_BOND)
				&& OwnedCompanions.isBondedBeast(attacker)
				&& !BeastTamingService.canAttack(attackerMob, victim)) {
			event.setCanceled(true);
			return;
		}

		// Scaling may reduce damage to zero, in which case no defence response is triggered.
		event.setAmount(BeastThreatBalance.scaleBeastClashDamage(attacker, victim, event.getAmount()));
		if (event.getAmount() <= 0.0F) return;

		// Players and bonded beasts that take real damage call defend with the attacker.
		if (victim instanceof Player || OwnedCompanions.isBondedBeast(victim)) {
			BeastTamingService.defend(victim, attacker);
		}
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onChangeTarget(LivingChangeTargetEvent event) {
		if (!(event.getEntity() instanceof Mob mob)) return;
		LivingEntity target = event.getNewAboutToBeSetTarget();
		if (target == null) return;
		// A pacified mob loses its new target unless it is a bonded beast allowed to attack that
		// target; a null target is never blocked.
		if (BeastTamingService.isPacified(mob) && (!OwnedCompanions.isBondedBeast(mob)
				|| !BeastTamingService.canAttack(mob, target))) {
			event.setNewAboutToBeSetTarget(null);
		}
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onJuvenileDrops(LivingDropsEvent event) {
		if (BeastLivestockService.isJuvenile(event.getEntity())) event.setCanceled(true);
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onJuvenileExperience(LivingExperienceDropEvent event) {
		if (BeastLivestockService.isJuvenile(event.getEntity())) {
			// Experience is zeroed and the event cancelled.
			event.setDroppedExperience(0);
			event.setCanceled(true);
		}
	}

	/**
	 * Lowest priority lets other listeners act on the death first.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onDeath(LivingDeathEvent event) {
		LivingEntity victim = event.getEntity();
		if (OwnedCompanions.isBondedBeast(victim)) {
			BeastTamingService.onDeath(victim);
		}
		LivingEntity killer = livingAttacker(event.getSource());
		if (killer != null && OwnedCompanions.isBondedBeast(killer)) {
			// Killing a starvation hunter gives no bonded-kill reward, though a bonded victim's
			// onDeath has already run above.
			if (GluttonyPath.isStarvationHunter(victim)) return;
			BeastTamingService.onBondedKill(killer);
		}
	}

	private static LivingEntity livingAttacker(DamageSource source) {
		Entity attacker = source.getEntity();
		// Falls back to the projectile's owner only when the source entity is not living; anything
		// that still is not living yields null.
		if (!(attacker instanceof LivingEntity)
				&& source.getDirectEntity() instanceof Projectile projectile) {
			attacker = projectile.getOwner();
		}
		return attacker instanceof LivingEntity living ? living : null;
	}
}
