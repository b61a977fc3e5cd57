/*
 * Defines a ground-spawning crane mob with fixed base attributes, a natural-spawn rule and combat
 * filtering. Spawns need solid ground, brightness above 8, room under a local cap of 4 within 40
 * blocks, and wilderness. Its goals float, fight, flee demon apes, regroup with kin and wander,
 * and its only target goal is retaliation. canAttack screens every target again at each strike and
 * on each server AI step. Players who know the Crane style are never attacked and count as allies.
 */
package com.jalvilix.martialarts.entity;

import com.jalvilix.martialarts.core.DuelManager;
import com.jalvilix.martialarts.core.FightingStyle;
import com.jalvilix.martialarts.core.MartialData;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.AvoidEntityGoal;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

/** Spirit crane that avoids demon apes and spares Crane-style practitioners. */
public final class SpiritCraneEntity extends PathfinderMob {
	private static final double DENSITY_RADIUS = 40.0;
	private static final int LOCAL_CAP = 4;

	public SpiritCraneEntity(EntityType<? extends SpiritCraneEntity> type, Level level) {
		super(type, level);
	}

	public static AttributeSupplier.Builder createAttributes() {
		return PathfinderMob.createMobAttributes()
			.add(Attributes.MAX_HEALTH, 36.0)
			.add(Attributes.ATTACK_DAMAGE, 6.0)
			.add(Attributes.MOVEMENT_SPEED, 0.27)
			.add(Attributes.FOLLOW_RANGE, 18.0);
	}

	public static boolean checkNaturalSpawn(EntityType<? extends SpiritCraneEntity> type,
		ServerLevelAccessor level, EntitySpawnReason reason, BlockPos pos, RandomSource random) {
		// blocksMotion on the block below requires solid footing, and raw brightness above 8, with
		// no sky darkening applied, keeps spawns to lit places.
		return level.getBlockState(pos.below()).blocksMotion()
			&& level.getRawBrightness(pos, 0) > 8
			&& SpiritBeastEcology.allowsSocialSpawnMember(
				level, SpiritCraneEntity.class, reason, pos, random, DENSITY_RADIUS, LOCAL_CAP, 2)
			&& (!(level instanceof ServerLevel server) || SpiritBeastEcology.isWildernessSpawn(server, pos));
	}

	@Override
	protected void registerGoals() {
		goalSelector.addGoal(0, new FloatGoal(this));
		// Melee outranks avoidance, so a crane that has a target fights rather than fleeing nearby
		// apes.
		goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.05, false));
		goalSelector.addGoal(3, new AvoidEntityGoal<>(this, DemonApeEntity.class, 12.0F, 1.0, 1.25));
		// Cohesion outranks random strolling, so an idle crane drifts back toward its group before
		// it wanders.
		goalSelector.addGoal(4, new SpiritBeastCohesionGoal(this, 0.85));
		goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 0.7));
		goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 8.0F));
		goalSelector.addGoal(9, new RandomLookAroundGoal(this));
		// Retaliation is the only target goal registered, so the crane's own goals pick a target
		// only after it is hurt.
		targetSelector.addGoal(1, new HurtByTargetGoal(this));
	}

	public static boolean isCranePractitioner(Entity entity) {
		return entity instanceof Player player
			&& MartialData.get(player).knowsStyle(FightingStyle.CRANE);
	}

	@Override
	protected boolean considersEntityAsAlly(Entity entity) {
		// Crane-style players count as allies through this hook, in addition to the default rule.
		return isCranePractitioner(entity) || super.considersEntityAsAlly(entity);
	}

	@Override
	public boolean canAttack(LivingEntity target) {
		if (isCranePractitioner(target)) {
			return false;
		}
		// A player must be a server player that NightEncounterService accepts and must not be
		// dueling; any other target must pass the shared rival filter instead.
		if (target instanceof Player) {
			if (!(target instanceof ServerPlayer player)
				|| !NightEncounterService.isValidSurvivalTarget(player)
				|| DuelManager.isDueling(player)) {
				return false;
			}
		} else if (!SpiritBeastEcology.canRival(this, target)) {
			return false;
		}
		// These final checks apply to every target, including players that passed above.
		return target.getType() != this.getType()
			&& !isAlliedTo(target)
			&& !target.isAlliedTo(this)
			&& super.canAttack(target);
	}

	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
		// Returning false drops damage from allies, peaceful kin and dueling players entirely.
		if (SpiritBeastEcology.sameSpeciesAttack(this, source)
			|| SpiritBeastEcology.isDuelingPlayerAttack(source)) {
			return false;
		}
		return super.hurtServer(level, source, amount);
	}

	@Override
	public boolean doHurtTarget(ServerLevel level, Entity target) {
		// Checked again at strike time, because a target can become ineligible after it was
		// chosen.
		if (target instanceof LivingEntity livingTarget && !canAttack(livingTarget)) {
			return false;
		}
		return super.doHurtTarget(level, target);
	}

	@Override
	public void aiStep() {
		super.aiStep();
		// Strength setup runs on the server only, on every AI step.
		if (!level().isClientSide()) {
			BeastIndividualStrength.ensureApplied(this);
		}
		// Drops a target that no longer qualifies, such as a player who learned the Crane style or
		// began a duel, and halts the pursuit path.
		if (!level().isClientSide() && getTarget() != null && !canAttack(getTarget())) {
			setTarget(null);
			getNavigation().stop();
		}
	}
}
