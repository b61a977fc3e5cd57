/*
 * Static predicates shared by Spirit fauna decide what counts as a beast or a settlement resident,
 * who may target whom, which hits are ignored, and where natural spawns are allowed. The targeting
 * checks are layered: canRival builds on canBeOrderedAgainst, which relies on arePeacefulKin and
 * on alliance checks. The threat checks build on isAggressiveOnSight. The spawn rules combine a
 * local density cap with a wilderness test that rejects warded ground, villages and areas where
 * residents are present. The class holds no state and cannot be instantiated.
 */
package com.jalvilix.martialarts.entity;

import com.jalvilix.martialarts.core.DuelManager;
import com.jalvilix.martialarts.core.OwnedCompanions;
import com.jalvilix.martialarts.core.SpiritLanternWard;
import com.jalvilix.martialarts.entity.boss.DivineBeastBossEntity;
import com.jalvilix.martialarts.entity.boss.FloodDragonEntity;
import com.jalvilix.martialarts.entity.boss.JadeSerpentEntity;
import com.jalvilix.martialarts.entity.boss.StoneColossusEntity;
import com.jalvilix.martialarts.entity.wave4.WaveFourSpiritBeast;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.AABB;

/** Shared wilderness rules for natural Spirit fauna. */
public final class SpiritBeastEcology {
	/**
	 * Horizontal reach of the resident scan in isWildernessSpawn; that scan's vertical reach is 48
	 * blocks.
	 */
	public static final double SETTLEMENT_EXCLUSION_RADIUS = 96.0;
	/** Section radius passed to the village proximity check. */
	public static final int VILLAGE_SECTION_RADIUS = 6;
	/**
	 * A natural spawn within this many blocks of an unbonded member joins that group without the
	 * first-member roll.
	 */
	private static final double SOCIAL_ENCOUNTER_JOIN_RADIUS = 12.0;

	private SpiritBeastEcology() {
	}

	/**
	 * Membership is a fixed instanceof list, so a fauna class left out of it is invisible to the
	 * threat and kin-attack rules that call this.
	 */
	public static boolean isBeast(LivingEntity entity) {
		return entity instanceof SpiritBeastEntity
			|| entity instanceof DivineBeastBossEntity
			|| entity instanceof JadeSerpentEntity
			|| entity instanceof StoneColossusEntity
			|| entity instanceof DemonApeEntity
			|| entity instanceof QiStagEntity
			|| entity instanceof SpiritCraneEntity
			|| entity instanceof FloodDragonEntity
			|| entity instanceof KunEntity
			|| entity instanceof InkKrakenEntity
			|| entity instanceof MoonJellyEntity
			|| entity instanceof SpiritKoiEntity
			|| entity instanceof WaveFourSpiritBeast;
	}

	/**
	 * Residents are excluded as beast targets, and any resident nearby blocks a wilderness spawn.
	 */
	public static boolean isSettlementResident(LivingEntity entity) {
		return entity instanceof AbstractVillager
			|| entity instanceof ChildEntity
			|| entity instanceof CivilianEntity
			|| entity instanceof GrandmasterEntity
			|| entity instanceof GuardEntity
			|| entity instanceof ImmortalMasterEntity
			|| entity instanceof MasterEntity
			|| entity instanceof MerchantEntity
			|| entity instanceof ScholarEntity;
	}

	/**
	 * Bonded beasts never count as aggressive on sight, whatever their temperament profile says.
	 */
	public static boolean isAggressiveOnSight(Mob beast) {
		return isBeast(beast)
			&& !OwnedCompanions.isBondedBeast(beast)
			&& SpiritBeastBehaviorMatrix.profile(beast).temperament()
			== SpiritBeastBehaviorMatrix.Temperament.AGGRESSIVE;
	}

	/**
	 * Beasts count as automatic threats only when aggressive on sight; other
	 * mobs count when they are enemies.
	 */
	public static boolean isAutomaticCombatThreat(Mob mob) {
		// Beasts are judged by temperament alone, even if their class also implements Enemy.
		return isBeast(mob)
			? isAggressiveOnSight(mob)
			: mob instanceof Enemy;
	}

	/**
	 * Allies are never threats; otherwise a mob is a threat when it is an
	 * automatic threat or is targeting the defender.
	 */
	public static boolean isCombatThreatTo(Mob mob, LivingEntity defender) {
		if (OwnedCompanions.allied(mob, defender)) {
			return false;
		}
		return isAutomaticCombatThreat(mob) || mob.getTarget() == defender;
	}

	/** Bonded beasts only rival the entity they are currently targeting. */
	public static boolean canRival(Mob hunter, LivingEntity target) {
		// A bonded hunter passes only for the entity it is already targeting, so every other
		// target is rejected for it.
		return canBeOrderedAgainst(hunter, target)
			&& (!OwnedCompanions.isBondedBeast(hunter) || hunter.getTarget() == target);
	}

	/** Physical/peaceable filter for deliberate obedience to an owner order. */
	public static boolean canBeOrderedAgainst(Mob hunter, LivingEntity target) {
		// Players, residents, mobs of the same type, peaceful kin and allies in either direction
		// are all excluded; the hunter's own temperament is not checked here.
		return target != hunter
			&& target.isAlive()
			&& !target.isSpectator()
			&& !(target instanceof Player)
			&& !isSettlementResident(target)
			&& target.getType() != hunter.getType()
			&& !arePeacefulKin(hunter, target)
			&& !OwnedCompanions.allied(hunter, target)
			&& !hunter.isAlliedTo(target)
			&& !target.isAlliedTo(hunter);
	}

	public static boolean arePeacefulKin(LivingEntity first, LivingEntity second) {
		// Two mobs of the same type are always kin, whatever their class.
		if (first.getType() == second.getType()) {
			return true;
		}
		// Stone colossi tolerate tier-3 spirit beasts.
		return first instanceof StoneColossusEntity && isStoneBeast(second)
			|| second instanceof StoneColossusEntity && isStoneBeast(first);
	}

	private static boolean isStoneBeast(LivingEntity entity) {
		return entity instanceof SpiritBeastEntity beast && beast.getTier() == 3;
	}

	/**
	 * True when the attacker, or a projectile's owner, is allied to the victim
	 * or is a beast that is peaceful kin of a beast victim.
	 */
	public static boolean sameSpeciesAttack(LivingEntity victim, DamageSource source) {
		Entity attackerEntity = source.getEntity();
		// The projectile's owner stands in only when the credited entity is not living, so a
		// living shooter credited by the source is judged directly.
		if (!(attackerEntity instanceof LivingEntity) && source.getDirectEntity() instanceof Projectile projectile) {
			attackerEntity = projectile.getOwner();
		}
		if (attackerEntity instanceof LivingEntity attacker) {
			// Mixed pairs such as a colossus and a tier-3 spirit beast also count, through
			// arePeacefulKin; an attacker that is not a beast counts only through alliance.
			return OwnedCompanions.allied(attacker, victim)
				|| isBeast(attacker) && isBeast(victim) && arePeacefulKin(attacker, victim);
		}
		return false;
	}

	/** Uses local density to preserve rare individuals while allowing clustered groups. */
	public static <T extends Mob> boolean allowsSocialSpawnMember(ServerLevelAccessor level,
		Class<T> species, EntitySpawnReason reason, BlockPos pos, RandomSource random,
		double densityRadius, int localCap, int firstMemberRoll) {
		// Density counts only living members of the given class within densityRadius horizontally
		// and 20 blocks vertically of the spawn block.
		AABB neighborhood = new AABB(pos).inflate(densityRadius, 20.0, densityRadius);
		List<T> nearby = level.getEntitiesOfClass(species, neighborhood, Entity::isAlive);
		// The cap applies to every spawn reason; for example, a cap of 4 rejects a spawn when 4
		// members are already in range.
		if (nearby.size() >= localCap) {
			return false;
		}
		// A spawn that is not natural needs only to be under the cap, with no group or rarity
		// roll.
		if (reason != EntitySpawnReason.NATURAL) {
			return true;
		}
		// Join distance is measured from the centre of the spawn block.
		double x = pos.getX() + 0.5;
		double y = pos.getY() + 0.5;
		double z = pos.getZ() + 0.5;
		boolean joiningEncounter = nearby.stream().anyMatch(member ->
			!OwnedCompanions.isBondedBeast(member)
				&& member.distanceToSqr(x, y, z) <= SOCIAL_ENCOUNTER_JOIN_RADIUS * SOCIAL_ENCOUNTER_JOIN_RADIUS);
		// A lone first member spawns with chance 1 in firstMemberRoll; Math.max keeps nextInt's
		// bound positive, so a roll of 0 or 1 always succeeds and a roll of 2 succeeds about half
		// the time.
		return joiningEncounter || random.nextInt(Math.max(1, firstMemberRoll)) == 0;
	}

	public static boolean isDuelingPlayerAttack(DamageSource source) {
		// Both the credited entity and the direct entity are checked, so a dueling player's hit
		// counts whether it lands directly or through a projectile.
		return isDuelingPlayerOrProjectile(source.getEntity())
			|| isDuelingPlayerOrProjectile(source.getDirectEntity());
	}

	private static boolean isDuelingPlayerOrProjectile(Entity entity) {
		if (entity instanceof ServerPlayer player) {
			return DuelManager.isDueling(player);
		}
		return entity instanceof Projectile projectile
			&& projectile.getOwner() instanceof ServerPlayer player
			&& DuelManager.isDueling(player);
	}

	/** Rejects spawns in warded areas, near villages or near settlement residents. */
	public static boolean isWildernessSpawn(ServerLevel level, BlockPos pos) {
		// The ward and village-section checks run before the costlier entity scan.
		if (SpiritLanternWard.isProtected(level, pos)
			|| level.isCloseToVillage(pos, VILLAGE_SECTION_RADIUS)) {
			return false;
		}
		// Any settlement resident inside a box of 96 blocks horizontally and 48 vertically rejects
		// the spawn.
		AABB area = new AABB(pos).inflate(SETTLEMENT_EXCLUSION_RADIUS, 48.0, SETTLEMENT_EXCLUSION_RADIUS);
		return level.getEntitiesOfClass(LivingEntity.class, area, SpiritBeastEcology::isSettlementResident)
			.isEmpty();
	}
}
