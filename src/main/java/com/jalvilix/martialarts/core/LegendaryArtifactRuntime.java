/*
 * Runs the server side of three legendary artifacts. The gourd holds a timed stance that turns
 * hostile projectiles, rival spirit sword shots and incoming hits into stored charge, then spends
 * that charge as a piercing beam. The seal places a timed zone at the aimed spot that pulses buffs
 * to allies, slows and pulls enemies, and ends in a blast. The lotus triggers on lethal damage: it
 * restores the player and holds them in a cocoon. Each player's live state sits in three static
 * maps, and tick must run every server tick to count it down and end it. Persistent charge,
 * ownership and cooldowns live in LegendaryArtifactService.
 */
package com.jalvilix.martialarts.core;

import com.jalvilix.martialarts.artifact.LegendaryArtifactData;
import com.jalvilix.martialarts.artifact.LegendaryArtifactProgression;
import com.jalvilix.martialarts.artifact.LegendaryArtifactService;
import com.jalvilix.martialarts.artifact.LegendaryArtifactType;
import com.jalvilix.martialarts.artifact.LegendaryArtifactTypes;
import com.jalvilix.martialarts.entity.SpiritBeastEcology;
import com.jalvilix.martialarts.entity.TechniqueEffectEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.arrow.ThrownTrident;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Server-side handling of legendary artifact uses and their transient artifact states. */
public final class LegendaryArtifactRuntime {
	/**
	 * Cooldowns in milliseconds, passed to LegendaryArtifactService.tryActivate. Gourd absorption
	 * uses the PRIMARY slot and gourd release uses the SECONDARY slot, so the two run on separate
	 * timers.
	 */
	public static final long GOURD_ABSORB_COOLDOWN_MS = 45_000L;
	public static final long GOURD_RELEASE_COOLDOWN_MS = 90_000L;
	public static final long SEAL_COOLDOWN_MS = 180_000L;

	/**
	 * Minimum dot product between the normalized eye-to-point vector and the look vector. A point
	 * about 83 degrees off the look axis still passes; points to the side or behind fail.
	 */
	private static final double GOURD_PROJECTILE_CONE_DOT = 0.12;
	/**
	 * Transient per-player states, keyed by player UUID, at most one of each kind per player.
	 * Entries are added by the use and rebirth methods and removed only through clearGourd,
	 * clearSeal and clearLotus, which also discard the linked visual entity.
	 */
	private static final Map<UUID, GourdState> GOURDS = new HashMap<>();
	private static final Map<UUID, SealState> SEALS = new HashMap<>();
	private static final Map<UUID, LotusState> LOTUSES = new HashMap<>();

	private LegendaryArtifactRuntime() {}

	/**
	 * A cocooned player cannot act. prepare claims and attunes the stack and drops any seal state.
	 * Sneaking releases the stored charge; otherwise a new absorption stance begins.
	 */
	public static boolean useGourd(ServerPlayer player, ItemStack stack) {
		if (blocksAllActions(player)) return false;
		if (!prepare(player, stack, LegendaryArtifactTypes.SWALLOWING_HEAVEN_GOURD)) return false;
		if (player.isShiftKeyDown()) return releaseGourd(player, stack);
		return startGourdStance(player, stack);
	}

	public static boolean useSeal(ServerPlayer player, ItemStack stack) {
		if (blocksAllActions(player)) return false;
		if (!prepare(player, stack, LegendaryArtifactTypes.MOUNTAIN_RIVER_IMPERIAL_SEAL)) return false;
		// The seal targets the first solid block along the aim ray, limited to loaded chunks and
		// 32 blocks.
		if (!(player.level() instanceof ServerLevel level)) return false;
		// The seal's radius, duration, damage and buffs all come from a profile picked by the
		// player's cultivation realm.
		var profile = LegendaryArtifactProgression.seal(MartialData.get(player).realm);

		Vec3 start = player.getEyePosition();
		Vec3 look = LockOnState.aimDirection(player);
		// Walks the aim ray in 2-block steps and keeps the last sample whose chunk is loaded. If
		// the 6-block sample is unloaded, far stays at the 4-block point. The ray is never traced
		// into unloaded terrain.
		Vec3 far = start;
		for (int distance = 2; distance <= 32; distance += 2) {
			Vec3 sample = start.add(look.scale(distance));
			if (!level.isLoaded(BlockPos.containing(sample))) break;
			far = sample;
		}
		// 16 is 4 blocks squared. If fewer than 4 blocks of the path are loaded, the cast is
		// refused before any cooldown is spent.
		if (start.distanceToSqr(far) < 16.0) {
			artifactStatus(player, "target_unloaded", Component.translatable("message.martialarts.artifact_target_unloaded"));
			return false;
		}
		BlockHitResult hit = level.clip(new ClipContext(start, far,
				ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
		// With no block hit, the zone sits in mid-air at the far sample.
		Vec3 center = hit.getType() == HitResult.Type.MISS ? far : hit.getLocation();
		BlockPos targetPos = BlockPos.containing(center);
		if (!level.isLoaded(targetPos)) {
			artifactStatus(player, "target_unloaded", Component.translatable("message.martialarts.artifact_target_unloaded"));
			return false;
		}
		// Lifts the centre 0.08 above the hit surface and keeps it at least one block above the
		// level's minimum Y.
		center = new Vec3(center.x, Math.max(level.getMinY() + 1, center.y + 0.08), center.z);

		// Activation, and so the cooldown, happens only after every targeting check has passed. A
		// refused target costs nothing.
		var activation = LegendaryArtifactService.tryActivate(player, stack,
				LegendaryArtifactService.AbilitySlot.PRIMARY, SEAL_COOLDOWN_MS, 0.0, false);
		if (!activation.success()) {
			feedbackFailure(player, activation.failure(), activation.readyAtMillis());
			return false;
		}
		// prepare does not clear a seal for a seal use, so a previous zone is removed here,
		// without its final impact, before the new one is stored.
		clearSeal(player);
		// The visual starts 6.5 blocks above the centre, heads straight down, and outlives the
		// zone by 10 ticks.
		var visual = TechniqueEffectEntity.spawn(level, player,
				TechniqueEffectEntity.VisualVariant.IMPERIAL_SEAL,
				center.add(0.0, 6.5, 0.0), new Vec3(0.0, -1.0, 0.0),
				profile.durationTicks() + 10, 0.72F);
		// The stored revision is passed to later charge and validity checks. A successful
		// activation is expected to carry a record; orElseThrow throws otherwise.
		SEALS.put(player.getUUID(), new SealState(activation.artifactId(),
				activation.record().orElseThrow().revision(), level.dimension(), center,
				profile, profile.durationTicks(), visual.getUUID()));
		level.playSound(null, center.x, center.y, center.z, SoundEvents.RESPAWN_ANCHOR_DEPLETE,
				SoundSource.PLAYERS, 1.25F, 0.58F);
		artifactTransition(player, "seal_cast", level.getGameTime(),
				Component.translatable("message.martialarts.seal_cast"));
		return true;
	}

	/**
	 * Using the lotus only claims and attunes it and reports its status. The rebirth itself is
	 * triggered from tryLotusRebirth when damage would be lethal. prepare also clears any gourd or
	 * seal state here.
	 */
	public static boolean useLotus(ServerPlayer player, ItemStack stack) {
		if (blocksAllActions(player)) return false;
		if (!prepare(player, stack, LegendaryArtifactTypes.SAMSARA_NIRVANA_LOTUS)) return false;
		long now = System.currentTimeMillis();
		// A missing record gives 0, which is always in the past, so the lotus reads as attuned
		// rather than on cooldown.
		long readyAt = LegendaryArtifactService.validate(player.level().getServer(), stack)
				.record().map(LegendaryArtifactData.ArtifactRecord::primaryReadyAtMillis).orElse(0L);
		if (readyAt > now) {
			PlayerFeedback.cooldownMillis(player,
					PlayerFeedback.key("artifact", "lotus_attunement"), readyAt,
					PlayerFeedback.Priority.PROGRESS,
					seconds -> Component.translatable("message.martialarts.lotus_attuned_cooldown", seconds));
		} else {
			PlayerFeedback.transition(player, PlayerFeedback.key("artifact", "lotus_attuned"),
					now, PlayerFeedback.Priority.CONFIRMATION,
					Component.translatable("message.martialarts.lotus_attuned"));
		}
		return true;
	}

	private static boolean startGourdStance(ServerPlayer player, ItemStack stack) {
		var profile = LegendaryArtifactProgression.gourd(MartialData.get(player).realm);
		// Starting the stance uses the PRIMARY cooldown, even if the gourd is already full.
		var activation = LegendaryArtifactService.tryActivate(player, stack,
				LegendaryArtifactService.AbilitySlot.PRIMARY, GOURD_ABSORB_COOLDOWN_MS, 0.0, false);
		if (!activation.success()) {
			feedbackFailure(player, activation.failure(), activation.readyAtMillis());
			return false;
		}
		if (!(player.level() instanceof ServerLevel level)) return false;
		// Re-entering the stance replaces the old state and its visual, because prepare keeps
		// gourd state for gourd use.
		clearGourd(player);
		// The visual floats at chest height and lives 4 ticks past the stance.
		var visual = TechniqueEffectEntity.spawn(level, player,
				TechniqueEffectEntity.VisualVariant.HEAVEN_GOURD,
				player.position().add(0.0, 1.35, 0.0), player.getLookAngle(), profile.stanceTicks() + 4, 0.55F);
		GOURDS.put(player.getUUID(), new GourdState(activation.artifactId(),
				activation.record().orElseThrow().revision(), profile, profile.stanceTicks(), visual.getUUID()));
		level.playSound(null, player.blockPosition(), SoundEvents.CONDUIT_ACTIVATE,
				SoundSource.PLAYERS, 0.9F, 0.68F);
		artifactTransition(player, "gourd_stance", level.getGameTime(),
				Component.translatable("message.martialarts.gourd_stance"));
		return true;
	}

	private static boolean releaseGourd(ServerPlayer player, ItemStack stack) {
		var profile = LegendaryArtifactProgression.gourd(MartialData.get(player).realm);
		var validation = LegendaryArtifactService.validate(player.level().getServer(), stack);
		// Release needs the stack to be the canonical copy for this player with a readable record.
		// The failure reason is shown with no cooldown time.
		if (!validation.isCanonicalFor(player.getUUID()) || validation.record().isEmpty()) {
			feedbackFailure(player, validation.failure(), 0L);
			return false;
		}
		double stored = validation.record().get().storedCharge();
		// Less than one unit of charge counts as empty.
		if (stored < 1.0) {
			artifactStatus(player, "gourd_empty", Component.translatable("message.martialarts.gourd_empty"));
			return false;
		}
		if (!(player.level() instanceof ServerLevel level)) return false;
		// Turns the player toward a lock-on target first, so aimDirection matches the cast.
		LockOnState.faceForCast(player);
		Vec3 direction = LockOnState.aimDirection(player);
		// The beam starts 1.25 blocks in front of the eyes, which keeps the player out of their
		// own beam.
		Vec3 start = player.getEyePosition().add(direction.scale(1.25));
		Vec3 intended = start;
		// Same loaded-chunk walk as the seal, up to releaseRange truncated to an int. A range of
		// 20.9 samples up to 20 blocks.
		for (int distance = 2; distance <= (int) profile.releaseRange(); distance += 2) {
			Vec3 sample = start.add(direction.scale(distance));
			if (!level.isLoaded(BlockPos.containing(sample))) break;
			intended = sample;
		}
		if (start.distanceToSqr(intended) < 16.0) {
			artifactStatus(player, "target_unloaded", Component.translatable("message.martialarts.artifact_target_unloaded"));
			return false;
		}
		BlockHitResult hit = level.clip(new ClipContext(start, intended,
				ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
		// On a block hit, the end point is pulled back 0.25 blocks along the beam so it stays
		// outside the block.
		Vec3 end = hit.getType() == HitResult.Type.MISS ? intended
				: hit.getLocation().subtract(direction.scale(0.25));

		// Runs only after targeting succeeds. The activation reports consumedCharge, which drives
		// the damage and healing below.
		var activation = LegendaryArtifactService.tryActivate(player, stack,
				LegendaryArtifactService.AbilitySlot.SECONDARY, GOURD_RELEASE_COOLDOWN_MS, 0.0, true);
		if (!activation.success()) {
			feedbackFailure(player, activation.failure(), activation.readyAtMillis());
			return false;
		}
		// Releasing ends any running stance.
		clearGourd(player);

		// The 0.1 floor keeps the visual lifetime computed below positive.
		double length = Math.max(0.1, start.distanceTo(end));
		double pierceRadius = 1.65;
		// The box is only a broad query. Targets must also have their bounding-box centre within
		// 1.65 blocks of the beam segment.
		AABB box = new AABB(start, end).inflate(1.6);
		// The closest targets to the player come first, capped at the profile's releaseTargets.
		List<LivingEntity> targets = level.getEntitiesOfClass(LivingEntity.class, box,
				entity -> entity != player && entity.isAlive() && !entity.isSpectator()
						&& Technique.allowedTarget(player, entity)
						&& distanceToSegment(entity.getBoundingBox().getCenter(), start, end) <= pierceRadius)
				.stream()
				.sorted(Comparator.comparingDouble(player::distanceToSqr))
				.limit(profile.releaseTargets())
				.toList();
		// Damage is 10 + 3 per realm + charge × per-charge rate, capped. With realm 2, 20 charge
		// and a rate of 0.5: 10 + 6 + 10 = 26, unless the cap is lower.
		float damage = (float) Math.min(profile.releaseDamageCap(),
				10.0 + MartialData.get(player).realm * 3.0
						+ activation.consumedCharge() * profile.releaseDamagePerCharge());
		int rank = 0;
		for (LivingEntity target : targets) {
			// Each later target takes 7% less, with a floor of 58%. Rank 0 takes 100%, rank 3
			// takes 79%, and rank 6 and beyond take 58%.
			float adjusted = damage * Math.max(0.58F, 1.0F - rank * 0.07F);
			if (target.hurtServer(level, level.damageSources().playerAttack(player), adjusted)) {
				// The direction argument points from target to player, so the hit pushes the
				// target away from the caster. Knockback applies only when the hurt call lands.
				target.knockback(0.62, player.getX() - target.getX(), player.getZ() - target.getZ(),
						level.damageSources().playerAttack(player), adjusted);
				// hurtMarked makes the server send the changed velocity to clients.
				target.hurtMarked = true;
			}
			rank++;
		}
		// Release healing scales with the consumed charge and is capped. Nothing heals when the
		// result is zero.
		float releaseHealing = (float) Math.min(profile.releaseHealingCap(),
				activation.consumedCharge() * profile.releaseHealingPerCharge());
		if (releaseHealing > 0.0F) BodyHealthService.heal(player, releaseHealing);
		TechniqueEffectEntity.spawn(level, player, TechniqueEffectEntity.VisualVariant.AZURE_DRAGON,
				start.add(direction.scale(2.25)), direction, Math.max(10, Mth.ceil(length / 0.42) + 5), 0.92F);
		sendBeamParticles(level, start, end);
		level.playSound(null, player.blockPosition(), SoundEvents.ENDER_DRAGON_GROWL,
				SoundSource.PLAYERS, 1.15F, 1.45F);
		artifactTransition(player, "gourd_released", level.getGameTime(),
				Component.translatable("message.martialarts.gourd_released",
						Mth.floor(activation.consumedCharge()), targets.size()));
		return true;
	}

	/**
	 * Must run once per server tick for each player. Leaving a server level, dying or spectating
	 * ends every artifact state at once.
	 */
	public static void tick(ServerPlayer player) {
		if (!(player.level() instanceof ServerLevel level) || !player.isAlive()
				|| player.isSpectator()) {
			clear(player);
			return;
		}
		tickGourd(player, level);
		tickSeal(player, level);
		tickLotus(player, level);
	}

	private static void tickGourd(ServerPlayer player, ServerLevel level) {
		// Every 1200 ticks, each usable gourd the player owns loses 10% of its charge, carried or
		// not. Then the carried canonical stack's mirror is refreshed to show the new value.
		if (player.tickCount % 1200 == 0) {
			LegendaryArtifactData.get(level.getServer())
					.artifactsOwnedBy(player.getUUID()).stream()
					.filter(record -> record.typeId().equals(LegendaryArtifactTypes.SWALLOWING_HEAVEN_GOURD.id()))
					.filter(LegendaryArtifactData.ArtifactRecord::usable)
					.filter(record -> record.storedCharge() > 0.0)
					.forEach(record -> LegendaryArtifactService.setCharge(level.getServer(),
							record.artifactId(), record.revision(), record.storedCharge() * 0.90));
			LegendaryArtifactService.findCanonicalCarried(player, LegendaryArtifactTypes.SWALLOWING_HEAVEN_GOURD)
					.ifPresent(carried -> LegendaryArtifactService.refreshStackMirror(level.getServer(), carried.stack()));
		}
		GourdState state = GOURDS.get(player.getUUID());
		if (state == null) return;
		// The counter is decremented before the check, so a stance of N ticks ends on its Nth
		// tick. It also ends at once when the gourd is no longer the attuned, carried copy.
		if (--state.ticksRemaining <= 0
				|| !validAttunedCarried(player, state.artifactId, LegendaryArtifactTypes.SWALLOWING_HEAVEN_GOURD)) {
			clearGourd(player);
			return;
		}
		var carried = LegendaryArtifactService.findCanonicalCarried(player,
				LegendaryArtifactTypes.SWALLOWING_HEAVEN_GOURD);
		if (carried.isEmpty()) {
			clearGourd(player);
			return;
		}
		double cap = gourdCapacity(player, state.profile);
		// A full gourd, with a small epsilon for rounding, skips absorption and the stance
		// particles but keeps counting down.
		if (carried.get().record().storedCharge() + 0.0000001 >= cap) return;
		absorbProjectiles(player, level, state, carried.get().stack(), cap);
		if (player.tickCount % 4 == 0) {
			level.sendParticles(ParticleTypes.REVERSE_PORTAL,
					player.getX(), player.getY() + 1.15, player.getZ(), 5, 0.55, 0.65, 0.55, 0.02);
		}
	}

	/**
	 * Pulls nearby projectiles and rival spirit sword shots into the gourd. Each success adds
	 * charge, refreshes the stack mirror and plays feedback.
	 */
	private static void absorbProjectiles(ServerPlayer player, ServerLevel level, GourdState state,
			ItemStack canonicalStack, double cap) {
		Vec3 eye = player.getEyePosition();
		Vec3 look = player.getLookAngle().normalize();
		AABB area = player.getBoundingBox().inflate(state.profile.projectileRadius());
		// Candidates must be alive, not tridents, inside the profile's sphere, owned by a living
		// entity this player may fight, in front of the player and in direct line of sight. The
		// nearest 12 are taken.
		List<Projectile> projectiles = level.getEntitiesOfClass(Projectile.class, area,
				projectile -> projectile.isAlive() && !(projectile instanceof ThrownTrident)
						&& player.distanceToSqr(projectile) <= state.profile.projectileRadius()
						* state.profile.projectileRadius()
						&& hostileProjectile(player, projectile)
						&& inAbsorptionCone(eye, look, projectile.position())
						&& clearProjectilePath(level, player, eye, projectile.position())).stream()
				.sorted(Comparator.comparingDouble(player::distanceToSqr)).limit(12).toList();
		for (Projectile projectile : projectiles) {
			double estimate = projectileCharge(projectile);
			// addCharge is capped at cap. If nothing was added, the projectile is left alive and
			// keeps flying.
			var result = LegendaryArtifactService.addCharge(level.getServer(), state.artifactId,
					state.revision, estimate, cap);
			if (!result.success() || result.charge() <= result.previousCharge()) continue;
			projectile.discard();
			LegendaryArtifactService.refreshStackMirror(level.getServer(), canonicalStack);
			absorbedFeedback(level, player, projectile.position());
		}
		// Only spirit sword shots cast by another player whom the caster may target are
		// considered. The nearest 5 are taken.
		List<TechniqueEffectEntity> swords = level.getEntitiesOfClass(TechniqueEffectEntity.class, area,
				effect -> effect.variant() == TechniqueEffectEntity.VisualVariant.SPIRIT_SWORD_SHOT
						&& player.distanceToSqr(effect) <= state.profile.projectileRadius()
						* state.profile.projectileRadius()
						&& effect.owner() instanceof ServerPlayer caster && caster != player
						&& Technique.allowedTarget(caster, player)
						&& inAbsorptionCone(eye, look, effect.position())
						&& clearProjectilePath(level, player, eye, effect.position())).stream()
				.sorted(Comparator.comparingDouble(player::distanceToSqr)).limit(5).toList();
		for (TechniqueEffectEntity sword : swords) {
			if (!(sword.owner() instanceof ServerPlayer caster)) continue;
			// Charge is re-read each pass because projectiles absorbed above, or earlier swords,
			// may have filled the gourd.
			var currentValidation = LegendaryArtifactService.validate(level.getServer(), canonicalStack);
			double currentCharge = currentValidation.record()
					.map(LegendaryArtifactData.ArtifactRecord::storedCharge).orElse(cap);
			if (currentCharge >= cap) break;
			// Reserves one unit first, then asks the caster's technique state how much damage the
			// shot carried. Zero cancelled damage rolls the charge back to its earlier value.
			var reservation = LegendaryArtifactService.addCharge(level.getServer(), state.artifactId,
					state.revision, 1.0, cap);
			if (!reservation.success() || reservation.charge() <= reservation.previousCharge()) continue;
			float canceledDamage = ImmortalTechniqueState.absorbSwordShot(caster, sword.getUUID());
			if (canceledDamage <= 0.0F) {
				LegendaryArtifactService.setCharge(level.getServer(), state.artifactId,
						state.revision, reservation.previousCharge());
				continue;
			}
			// The final charge replaces the reservation: earlier value plus cancelled damage,
			// capped. With 10 earlier, 6 cancelled and a cap of 40, the result is 16.
			double finalCharge = Math.min(cap, reservation.previousCharge() + canceledDamage);
			var committed = LegendaryArtifactService.setCharge(level.getServer(), state.artifactId,
					state.revision, finalCharge);
			sword.discard();
			if (!committed.success()) continue;
			LegendaryArtifactService.refreshStackMirror(level.getServer(), canonicalStack);
			absorbedFeedback(level, player, sword.position());
		}
	}

	/**
	 * Returns the damage left after the friendly seal multiplier and then gourd absorption. Damage
	 * that bypasses invulnerability, and zero or negative amounts, pass through unchanged.
	 */
	public static float mitigateIncoming(ServerPlayer player, DamageSource source, float amount) {
		if (amount <= 0.0F || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return amount;
		float adjusted = amount;
		adjusted *= (float) friendlySealDamageMultiplier(player);
		GourdState state = GOURDS.get(player.getUUID());
		// Absorption needs a live stance, and self-inflicted damage is never absorbed.
		if (state == null || state.ticksRemaining <= 0 || source.getEntity() == player) return adjusted;
		if (!(source.getEntity() instanceof LivingEntity attacker)
				|| !Technique.allowedTarget(player, attacker)
				|| !validAttunedCarried(player, state.artifactId, LegendaryArtifactTypes.SWALLOWING_HEAVEN_GOURD)) {
			return adjusted;
		}
		if (!(player.level() instanceof ServerLevel level)) return adjusted;
		// The threat point is the direct entity, such as an arrow, when there is one, otherwise
		// the attacker's eyes. It must lie in the front cone with no blocks in the way.
		Vec3 threat = source.getDirectEntity() == null ? attacker.getEyePosition() : source.getDirectEntity().position();
		Vec3 eye = player.getEyePosition();
		if (!inAbsorptionCone(eye, player.getLookAngle().normalize(), threat)
				|| !clearProjectilePath(level, player, eye, threat)) return adjusted;
		var carried = LegendaryArtifactService.findCanonicalCarried(player,
				LegendaryArtifactTypes.SWALLOWING_HEAVEN_GOURD);
		if (carried.isEmpty()) return adjusted;
		// The requested charge is damage × damageAbsorption, and only the charge actually stored
		// is subtracted. With 10 damage, 0.6 absorption and room for only 2, the player takes 8.
		double requested = adjusted * state.profile.damageAbsorption();
		var result = LegendaryArtifactService.addCharge(player.level().getServer(), state.artifactId,
				state.revision, requested, gourdCapacity(player, state.profile));
		if (!result.success()) return adjusted;
		double absorbed = Math.max(0.0, result.charge() - result.previousCharge());
		if (absorbed <= 0.0) return adjusted;
		LegendaryArtifactService.refreshStackMirror(player.level().getServer(), carried.get().stack());
		absorbedFeedback(level, player, player.getEyePosition());
		return (float) Math.max(0.0, adjusted - absorbed);
	}

	/**
	 * Checks a specific gourd holder, using the projectile's current position.
	 */
	public static boolean tryAbsorbProjectileImpact(ServerPlayer player, Projectile projectile) {
		return tryAbsorbProjectileImpact(player, projectile, projectile.position());
	}

	/**
	 * Handles a projectile about to hit something. The query box uses the largest possible gourd
	 * radius, then each player is checked against their own stance radius. Up to 8 nearest
	 * defenders are tried, and the first to absorb ends the search.
	 */
	public static boolean tryAbsorbProjectileImpact(Projectile projectile, Vec3 position) {
		if (projectile == null || position == null || !(projectile.level() instanceof ServerLevel level)) return false;
		double maximumRadius = LegendaryArtifactProgression.maximumGourdProjectileRadius();
		AABB area = new AABB(position, position).inflate(maximumRadius);
		List<ServerPlayer> defenders = level.getEntitiesOfClass(ServerPlayer.class, area, player -> {
			if (!player.isAlive() || player.isSpectator()
					|| !(GOURDS.get(player.getUUID()) instanceof GourdState state)) return false;
			return player.distanceToSqr(position) <= state.profile.projectileRadius()
					* state.profile.projectileRadius() && state.ticksRemaining > 0;
		}).stream().sorted(Comparator.comparingDouble(player -> player.distanceToSqr(position))).limit(8).toList();
		for (ServerPlayer defender : defenders) {
			if (tryAbsorbProjectileImpact(defender, projectile, position)) return true;
		}
		return false;
	}

	/**
	 * Applies the same filters as the per-tick sweep. It returns true only when charge was
	 * actually added and the projectile was discarded; otherwise the impact proceeds.
	 */
	private static boolean tryAbsorbProjectileImpact(ServerPlayer player, Projectile projectile, Vec3 position) {
		if (projectile == null || !projectile.isAlive() || projectile instanceof ThrownTrident
				|| !(player.level() instanceof ServerLevel level)) return false;
		GourdState state = GOURDS.get(player.getUUID());
		if (state == null || state.ticksRemaining <= 0 || !hostileProjectile(player, projectile)
				|| player.distanceToSqr(position) > state.profile.projectileRadius() * state.profile.projectileRadius()
				|| !inAbsorptionCone(player.getEyePosition(), player.getLookAngle().normalize(), position)
				|| !clearProjectilePath(level, player, player.getEyePosition(), position)
				|| !validAttunedCarried(player, state.artifactId, LegendaryArtifactTypes.SWALLOWING_HEAVEN_GOURD)) return false;
		var carried = LegendaryArtifactService.findCanonicalCarried(player,
				LegendaryArtifactTypes.SWALLOWING_HEAVEN_GOURD);
		if (carried.isEmpty()) return false;
		var result = LegendaryArtifactService.addCharge(level.getServer(), state.artifactId, state.revision,
				projectileCharge(projectile), gourdCapacity(player, state.profile));
		if (!result.success() || result.charge() <= result.previousCharge()) return false;
		projectile.discard();
		LegendaryArtifactService.refreshStackMirror(level.getServer(), carried.get().stack());
		absorbedFeedback(level, player, position);
		return true;
	}

	/**
	 * Fires only when the hit would be lethal and a carried, canonical lotus can be activated.
	 * Returning true means the rebirth was applied.
	 */
	public static boolean tryLotusRebirth(ServerPlayer player, DamageSource source, float amount) {
		if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
		boolean bodyRoute = BodyHealthService.routesToBody(source);
		// Body-routed damage is compared with body health. Other damage is compared with health
		// plus absorption: 6 health, 4 absorption and 10 damage counts as lethal.
		double relevantDamage = bodyRoute ? BodyHealthService.previewBodyDamage(player, amount) : amount;
		double relevantHealth = bodyRoute ? BodyHealthService.current(player)
				: player.getHealth() + player.getAbsorptionAmount();
		if (relevantDamage < relevantHealth) return false;
		var profile = LegendaryArtifactProgression.lotus(MartialData.get(player).realm);
		var carried = LegendaryArtifactService.findCanonicalCarried(player,
				LegendaryArtifactTypes.SAMSARA_NIRVANA_LOTUS);
		if (carried.isEmpty()) return false;
		// The profile cooldown is charged on activation. A lotus still on cooldown returns false
		// and the damage proceeds.
		var activation = LegendaryArtifactService.tryActivate(player, carried.get().stack(),
				LegendaryArtifactService.AbilitySlot.PRIMARY, profile.cooldownMillis(), 0.0, false);
		if (!activation.success()) return false;
		if (!(player.level() instanceof ServerLevel level)) return false;

		// Absorption is zeroed, then health is raised to at least max × restorationFraction, and
		// never below 1. With 20 max and 0.3, health becomes at least 6.
		player.setAbsorptionAmount(0.0F);
		BodyHealthService.restoreAtLeastFraction(player, profile.restorationFraction());
		player.setHealth(Math.max(player.getHealth(), Math.max(1.0F,
				(float) (player.getMaxHealth() * profile.restorationFraction()))));
		MartialData data = MartialData.get(player);
		data.energy = LegendaryArtifactProgression.restoredResourceAtLeast(
				data.energy, data.maxEnergy(), profile.restorationFraction());
		data.stamina = LegendaryArtifactProgression.restoredResourceAtLeast(
				data.stamina, data.maxStamina(), profile.restorationFraction());
		// Removes up to the profile's count of harmful effects, strongest first.
		clearHarmfulEffects(player, profile.harmfulEffectsCleared());
		player.stopUsingItem();
		if (profile.fullRecovery()) {
			player.extinguishFire();
			player.setTicksFrozen(0);
			player.setAirSupply(player.getMaxAirSupply());
		}
		// Resistance amplifier 4 is level V, which in vanilla cancels all reducible damage, and
		// Slowness IV holds the player in place. Both last 10 ticks past the cocoon.
		player.addEffect(new MobEffectInstance(MobEffects.RESISTANCE,
				profile.cocoonTicks() + 10, 4, false, false, true));
		player.addEffect(new MobEffectInstance(MobEffects.SLOWNESS,
				profile.cocoonTicks() + 10, 3, false, false, true));
		// Energy and stamina changed above, so the martial data is synced to the client.
		MartialData.sync(player);

		clearLotus(player);
		var visual = TechniqueEffectEntity.spawn(level, player,
				TechniqueEffectEntity.VisualVariant.NIRVANA_LOTUS,
				player.position().add(0.0, 0.15, 0.0), new Vec3(0.0, 1.0, 0.0),
				profile.cocoonTicks() + 8, 0.72F);
		// A LOTUSES entry makes isCocooned true, which blocks artifact use and techniques until
		// tickLotus clears it.
		LOTUSES.put(player.getUUID(), new LotusState(activation.artifactId(),
				activation.record().orElseThrow().revision(), profile,
				profile.cocoonTicks(), visual.getUUID()));
		level.playSound(null, player.blockPosition(), SoundEvents.TOTEM_USE,
				SoundSource.PLAYERS, 1.0F, 0.72F);
		level.sendParticles(ParticleTypes.TOTEM_OF_UNDYING, player.getX(), player.getY() + 1.0,
				player.getZ(), 70, 0.65, 0.95, 0.65, 0.28);
		player.sendSystemMessage(Component.translatable("message.martialarts.lotus_rebirth"));
		return true;
	}

	/**
	 * The zone collapses without its final impact if the owner changes dimension or stops carrying
	 * the attuned seal. Only the natural expiry triggers sealFinalImpact.
	 */
	private static void tickSeal(ServerPlayer player, ServerLevel level) {
		SealState state = SEALS.get(player.getUUID());
		if (state == null) return;
		if (!level.dimension().equals(state.dimension)
				|| !validAttunedCarried(player, state.artifactId, LegendaryArtifactTypes.MOUNTAIN_RIVER_IMPERIAL_SEAL)) {
			clearSeal(player);
			return;
		}
		state.ticksRemaining--;
		if (state.ticksRemaining <= 0) {
			sealFinalImpact(player, level, state);
			clearSeal(player);
			return;
		}
		// Pulses come every 10 ticks and ground particles every 4, both counted on the remaining
		// ticks.
		if (state.ticksRemaining % 10 == 0) sealPulse(player, level, state);
		if (state.ticksRemaining % 4 == 0) {
			level.sendParticles(new DustParticleOptions(0x58D6A5, 1.2F),
					state.center.x, state.center.y + 0.25, state.center.z, 18,
					state.profile.radius() * 0.68, 0.18, state.profile.radius() * 0.68, 0.01);
		}
	}

	/**
	 * Blesses the owner on every pulse, even when the owner is outside the zone. Allies inside it
	 * are blessed, and hostile enemies inside it are slowed, weakened and pulled toward the
	 * centre.
	 */
	private static void sealPulse(ServerPlayer owner, ServerLevel level, SealState state) {
		applySealBlessing(owner, state.profile);
		double radius = state.profile.radius();
		// The box reaches the radius sideways and 7 blocks up and down. The sphere check then
		// trims it to the true radius.
		AABB area = new AABB(state.center, state.center).inflate(radius, 7.0, radius);
		List<LivingEntity> entities = level.getEntitiesOfClass(LivingEntity.class, area,
				entity -> entity != owner && entity.isAlive() && !entity.isSpectator()
						&& entity.distanceToSqr(state.center) <= radius * radius
						&& (entity instanceof ServerPlayer ally && (owner.isAlliedTo(ally) || ally.isAlliedTo(owner))
						|| hostileEnemy(owner, entity))).stream()
				.sorted(Comparator.comparingDouble(entity -> entity.distanceToSqr(state.center)))
				.limit(state.profile.maxTargets()).toList();
		for (LivingEntity entity : entities) {
			if (entity == owner) continue;
			if (entity instanceof ServerPlayer ally && (owner.isAlliedTo(ally) || ally.isAlliedTo(owner))) {
				applySealBlessing(ally, state.profile);
				continue;
			}
			if (!hostileEnemy(owner, entity)) continue;
			entity.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 32, 1, false, true), owner);
			entity.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 32, 1, false, true), owner);
			// The pull is horizontal only. Current velocity is damped to 72%, then a pull toward
			// the centre and a small downward push are added. Entities already at the centre are
			// not pulled.
			Vec3 pull = state.center.subtract(entity.position()).multiply(1.0, 0.0, 1.0);
			if (pull.lengthSqr() > 0.000001) {
				Vec3 velocity = entity.getDeltaMovement().scale(0.72)
						.add(pull.normalize().scale(state.profile.pullStrength()))
						.add(0.0, -0.045, 0.0);
				entity.setDeltaMovement(velocity);
				entity.hurtMarked = true;
			}
			if (entity instanceof ServerPlayer target) {
				// Caught players lose any air-step or wings state, so they cannot stay airborne
				// inside the zone.
				AirStepState.clear(target);
				WingsState.clear(target);
			}
			// Pulses fall on multiples of 10 remaining ticks, so damage lands on every second
			// pulse.
			if (state.ticksRemaining % 20 == 0) {
				entity.hurtServer(level, level.damageSources().playerAttack(owner),
						state.profile.pulseDamage());
			}
		}
	}

	/**
	 * On expiry, hostile enemies inside the sphere take finalDamage, nearest first up to
	 * maxTargets. Those actually hurt are knocked outward from the centre.
	 */
	private static void sealFinalImpact(ServerPlayer owner, ServerLevel level, SealState state) {
		double radius = state.profile.radius();
		AABB area = new AABB(state.center, state.center).inflate(radius, 7.0, radius);
		List<LivingEntity> targets = level.getEntitiesOfClass(LivingEntity.class, area,
				entity -> hostileEnemy(owner, entity)
						&& entity.distanceToSqr(state.center) <= radius * radius).stream()
				.sorted(Comparator.comparingDouble(entity -> entity.distanceToSqr(state.center)))
				.limit(state.profile.maxTargets()).toList();
		float damage = state.profile.finalDamage();
		for (LivingEntity target : targets) {
			if (!target.hurtServer(level, level.damageSources().playerAttack(owner), damage)) continue;
			target.knockback(0.92, state.center.x - target.getX(), state.center.z - target.getZ(),
					level.damageSources().playerAttack(owner), damage);
			target.hurtMarked = true;
		}
		level.sendParticles(ParticleTypes.EXPLOSION, state.center.x, state.center.y + 0.5,
				state.center.z, 4, 2.0, 0.5, 2.0, 0.0);
		level.sendParticles(ParticleTypes.END_ROD, state.center.x, state.center.y + 0.5,
				state.center.z, 90, radius * 0.65, 1.2, radius * 0.65, 0.12);
		level.playSound(null, BlockPos.containing(state.center), SoundEvents.GENERIC_EXPLODE.value(),
				SoundSource.PLAYERS, 1.2F, 0.62F);
	}

	/**
	 * Runs the cocoon each tick. It stays valid while the record exists, is usable, keeps its
	 * revision and is owned by the player. Carrying it is not required.
	 */
	private static void tickLotus(ServerPlayer player, ServerLevel level) {
		LotusState state = LOTUSES.get(player.getUUID());
		if (state == null) return;
		var record = LegendaryArtifactData.get(level.getServer()).artifact(state.artifactId);
		if (record == null || !record.usable() || record.revision() != state.revision
				|| !record.isOwner(player.getUUID())) {
			clearLotus(player);
			return;
		}
		player.stopUsingItem();
		// Each tick, fall distance is reset and velocity damped, which holds the cocooned player
		// near where the rebirth happened.
		player.fallDistance = 0.0;
		player.setDeltaMovement(player.getDeltaMovement().multiply(0.35, 0.55, 0.35));
		player.hurtMarked = true;
		state.ticksRemaining--;
		if (player.tickCount % 3 == 0) {
			level.sendParticles(ParticleTypes.END_ROD, player.getX(), player.getY() + 0.9,
					player.getZ(), 5, 0.65, 0.75, 0.65, 0.025);
		}
		// The bloom fires only if the profile has one, and the cocoon ends either way.
		if (state.ticksRemaining <= 0) {
			if (state.profile.hasBloom()) lotusBloom(player, level, state.profile);
			clearLotus(player);
		}
	}

	/**
	 * A single burst within bloomRadius, and 5 blocks up or down, affecting at most 32 entities
	 * nearest the player. Depending on the profile, the player and allies are healed and hostile
	 * enemies are damaged. An entity that qualifies for both is only healed.
	 */
	private static void lotusBloom(ServerPlayer player, ServerLevel level, LegendaryArtifactProgression.LotusProfile profile) {
		double radius = profile.bloomRadius();
		AABB area = player.getBoundingBox().inflate(radius, 5.0, radius);
		List<LivingEntity> affected = level.getEntitiesOfClass(LivingEntity.class, area,
				entity -> entity.isAlive() && !entity.isSpectator()
						&& player.distanceToSqr(entity) <= radius * radius
						&& ((profile.healingBloom() && (entity == player || player.isAlliedTo(entity) || entity.isAlliedTo(player)))
						|| (profile.damagingBloom() && hostileEnemy(player, entity)))).stream()
				.sorted(Comparator.comparingDouble(player::distanceToSqr)).limit(32).toList();
		for (LivingEntity entity : affected) {
			if (profile.healingBloom() && (entity == player || player.isAlliedTo(entity) || entity.isAlliedTo(player))) {
				if (entity instanceof ServerPlayer target) {
					// Healing is the smaller of max × bloomHealingFraction and bloomHealingCap.
					// Players heal through the body-health pool and other entities through vanilla
					// health.
					BodyHealthService.heal(target, Math.min(BodyHealthService.maximum(target)
							* profile.bloomHealingFraction(), profile.bloomHealingCap()));
				} else {
					entity.heal(Math.min((float) (entity.getMaxHealth() * profile.bloomHealingFraction()),
							profile.bloomHealingCap()));
				}
			} else if (profile.damagingBloom() && hostileEnemy(player, entity)
					&& entity.hurtServer(level, level.damageSources().playerAttack(player), profile.bloomDamage())) {
				entity.knockback(1.05, player.getX() - entity.getX(), player.getZ() - entity.getZ(),
						level.damageSources().playerAttack(player), profile.bloomDamage());
				entity.hurtMarked = true;
			}
		}
		TechniqueEffectEntity.spawn(level, player, TechniqueEffectEntity.VisualVariant.NIRVANA_LOTUS,
				player.position().add(0.0, 0.15, 0.0), new Vec3(0.0, 1.0, 0.0), 45, 1.18F);
		level.sendParticles(ParticleTypes.TOTEM_OF_UNDYING, player.getX(), player.getY() + 1.0,
				player.getZ(), 120, 2.2, 1.3, 2.2, 0.32);
		level.playSound(null, player.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME,
				SoundSource.PLAYERS, 1.4F, 0.72F);
		artifactTransition(player, "lotus_bloom", level.getGameTime(),
				Component.translatable("message.martialarts.lotus_bloom"));
	}

	/**
	 * Removes up to maximum harmful effects, highest amplifier first, then longest duration. Zero
	 * or a negative maximum removes none. The sorted list is built before any removal, so removal
	 * does not disturb the loop.
	 */
	private static void clearHarmfulEffects(ServerPlayer player, int maximum) {
		if (maximum <= 0) return;
		List<MobEffectInstance> effects = new ArrayList<>(player.getActiveEffects()).stream()
				.filter(effect -> effect.getEffect().value().getCategory() == MobEffectCategory.HARMFUL)
				.sorted(Comparator.comparingInt(MobEffectInstance::getAmplifier).reversed()
						.thenComparing(Comparator.comparingInt(MobEffectInstance::getDuration).reversed()))
				.toList();
		int removed = 0;
		for (MobEffectInstance effect : effects) {
			player.removeEffect(effect.getEffect());
			if (++removed >= maximum) break;
		}
	}

	public static boolean isCocooned(ServerPlayer player) {
		return LOTUSES.containsKey(player.getUUID());
	}

	public static boolean blocksAllActions(ServerPlayer player) {
		return isCocooned(player);
	}

	/**
	 * True when the player stands inside any seal in their dimension whose caster is in the same
	 * level and counts them as a hostile enemy. Creative players and the caster are never counted.
	 */
	public static boolean movementSuppressed(ServerPlayer player) {
		for (Map.Entry<UUID, SealState> entry : SEALS.entrySet()) {
			SealState state = entry.getValue();
			if (!player.level().dimension().equals(state.dimension)
					|| player.position().distanceToSqr(state.center) > state.profile.radius()
					* state.profile.radius()) continue;
			if (player.level() instanceof ServerLevel level
					&& level.getPlayerByUUID(entry.getKey()) instanceof ServerPlayer caster
					&& hostileEnemy(caster, player)) return true;
		}
		return false;
	}

	/**
	 * Cocooned players are blocked from everything. Inside a hostile seal, only the listed
	 * movement techniques are blocked.
	 */
	public static boolean blocksTechnique(ServerPlayer player, Technique technique) {
		if (blocksAllActions(player)) return true;
		if (!movementSuppressed(player)) return false;
		return switch (technique) {
			case WIND_STEP, CRANE_ASCENSION, CHI_NOVA, SERPENT_LUNGE, PHOENIX_DIVE,
					WINGS_OF_THE_PHOENIX, STATIC_RUSH, BLINK_STEP, TIGER_ASSAULT,
					CRANE_CYCLONE -> true;
			default -> false;
		};
	}

	public static boolean blocksTechnique(ServerPlayer player, ImmortalTechnique technique) {
		if (blocksAllActions(player)) return true;
		if (!movementSuppressed(player)) return false;
		return technique == ImmortalTechnique.BLOOD_MIST_STEP
				|| technique == ImmortalTechnique.SEVEN_STAR_CLOUD_STEP;
	}

	/**
	 * Ends all three states and discards their visuals. The seal's final impact does not fire.
	 */
	public static void clear(ServerPlayer player) {
		clearGourd(player);
		clearSeal(player);
		clearLotus(player);
	}

	/**
	 * Fails with feedback unless the player ends up as the stack's owner and attunement succeeds.
	 * It then drops the gourd and seal states of other artifact types; lotus state is left alone.
	 */
	private static boolean prepare(ServerPlayer player, ItemStack stack,
			LegendaryArtifactType expectedType) {
		var claim = LegendaryArtifactService.claimOrGetOwner(player, stack, expectedType);
		if (claim.owner().filter(player.getUUID()::equals).isEmpty()) {
			feedbackFailure(player, claim.failure(), 0L);
			return false;
		}
		var attunement = LegendaryArtifactService.attune(player, stack);
		if (!attunement.success()) {
			feedbackFailure(player, attunement.failure(), 0L);
			return false;
		}
		if (expectedType != LegendaryArtifactTypes.SWALLOWING_HEAVEN_GOURD) clearGourd(player);
		if (expectedType != LegendaryArtifactTypes.MOUNTAIN_RIVER_IMPERIAL_SEAL) clearSeal(player);
		return true;
	}

	/**
	 * Requires both that the player's attuned artifact is this id and that the canonical carried
	 * artifact of the type has the same id.
	 */
	private static boolean validAttunedCarried(ServerPlayer player, UUID artifactId,
			LegendaryArtifactType type) {
		var attuned = LegendaryArtifactService.attunedArtifact(player.level().getServer(), player.getUUID());
		if (attuned.filter(artifactId::equals).isEmpty()) return false;
		return LegendaryArtifactService.findCanonicalCarried(player, type)
				.filter(carried -> carried.record().artifactId().equals(artifactId)).isPresent();
	}

	/**
	 * Returns the lowest incomingDamageMultiplier among seals covering the player that were cast
	 * by the player or an ally. Overlapping seals do not stack; with none, the result is 1.0.
	 */
	private static double friendlySealDamageMultiplier(ServerPlayer player) {
		double best = 1.0;
		for (Map.Entry<UUID, SealState> entry : SEALS.entrySet()) {
			SealState state = entry.getValue();
			if (!player.level().dimension().equals(state.dimension)
					|| player.position().distanceToSqr(state.center) > state.profile.radius()
					* state.profile.radius()) continue;
			if (!(player.level() instanceof ServerLevel level)
					|| !(level.getPlayerByUUID(entry.getKey()) instanceof ServerPlayer caster)) continue;
			if (caster == player || caster.isAlliedTo(player) || player.isAlliedTo(caster)) {
				best = Math.min(best, state.profile.incomingDamageMultiplier());
			}
		}
		return best;
	}

	/**
	 * The 32-tick Resistance outlasts the 10-tick pulse interval, so it never lapses while the
	 * zone lasts. Energy is capped at max and skipped while Spiritual Rain is channelled, and
	 * regenDirty is set only when the value changed.
	 */
	private static void applySealBlessing(ServerPlayer player, LegendaryArtifactProgression.SealProfile profile) {
		if (profile.grantsResistance()) {
			player.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 32,
					profile.resistanceAmplifier(), false, true));
		}
		MartialData data = MartialData.get(player);
		if (!SpiritualRainTechnique.isChanneling(player, data)) {
			int before = data.energy;
			data.energy = Math.min(data.maxEnergy(), data.energy + profile.energyPerPulse());
			if (data.energy != before) data.regenDirty = true;
		}
	}

	/**
	 * Players count as hostile unless in creative. Other entities must be Mobs that the ecology
	 * marks as a combat threat, so non-mob living entities never count.
	 */
	private static boolean hostileEnemy(ServerPlayer caster, LivingEntity entity) {
		if (entity == caster || !entity.isAlive() || entity.isSpectator()
				|| !Technique.allowedTarget(caster, entity)) return false;
		if (entity instanceof ServerPlayer target) return !target.isCreative();
		return entity instanceof Mob mob && SpiritBeastEcology.isCombatThreatTo(mob, caster);
	}

	/**
	 * Projectiles with no owner, a non-living owner, or the player as owner are never hostile.
	 */
	private static boolean hostileProjectile(ServerPlayer player, Projectile projectile) {
		Entity owner = projectile.getOwner();
		return owner instanceof LivingEntity living && owner != player
				&& Technique.allowedTarget(player, living);
	}

	/**
	 * With look (0,0,1), a point toward (1,0,1) gives about 0.71 and passes, while one toward
	 * (1,0,0.1) gives about 0.10 and fails. A point exactly at the eye is rejected.
	 */
	private static boolean inAbsorptionCone(Vec3 eye, Vec3 look, Vec3 point) {
		Vec3 direction = point.subtract(eye);
		if (direction.lengthSqr() <= 0.000001) return false;
		return direction.normalize().dot(look) >= GOURD_PROJECTILE_CONE_DOT;
	}

	/**
	 * A block hit within 0.5 blocks of the point still counts as clear, so a projectile against a
	 * wall can be absorbed.
	 */
	private static boolean clearProjectilePath(ServerLevel level, ServerPlayer player, Vec3 eye, Vec3 projectile) {
		BlockHitResult hit = level.clip(new ClipContext(eye, projectile,
				ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
		return hit.getType() == HitResult.Type.MISS
				|| hit.getLocation().distanceToSqr(projectile) <= 0.25;
	}

	/**
	 * Matches substrings of the entity type's registry path in order, so the first match wins.
	 * "small_fireball" gives 14, and anything unmatched gives 5.
	 */
	private static double projectileCharge(Projectile projectile) {
		String id = BuiltInRegistries.ENTITY_TYPE.getKey(projectile.getType()).getPath();
		if (id.contains("fireball") || id.contains("wither_skull")) return 14.0;
		if (id.contains("trident")) return 11.0;
		if (id.contains("arrow") || id.contains("spear")) return 8.0;
		if (id.contains("potion")) return 6.0;
		return 5.0;
	}

	/**
	 * Capacity comes from the profile, the player's maximum body health and the gourd type's hard
	 * cap.
	 */
	private static double gourdCapacity(ServerPlayer player, LegendaryArtifactProgression.GourdProfile profile) {
		return LegendaryArtifactProgression.gourdCapacity(profile, BodyHealthService.maximum(player),
				LegendaryArtifactTypes.SWALLOWING_HEAVEN_GOURD.hardChargeCap());
	}

	/**
	 * Projects the point onto the segment, clamps to the ends, and measures. From (0,0,0) to
	 * (10,0,0), the point (12,1,0) clamps to the end at a distance of about 2.24. A near-zero
	 * segment falls back to distance from start.
	 */
	private static double distanceToSegment(Vec3 point, Vec3 start, Vec3 end) {
		Vec3 segment = end.subtract(start);
		double lengthSqr = segment.lengthSqr();
		if (lengthSqr <= 0.00000001) return point.distanceTo(start);
		double t = Mth.clamp(point.subtract(start).dot(segment) / lengthSqr, 0.0, 1.0);
		return point.distanceTo(start.add(segment.scale(t)));
	}

	/**
	 * Draws about two points per block, at least 8 steps, with every third point a reverse-portal
	 * particle. A 3-block beam gives 8 steps and 9 points.
	 */
	private static void sendBeamParticles(ServerLevel level, Vec3 start, Vec3 end) {
		Vec3 delta = end.subtract(start);
		int steps = Math.max(8, Mth.ceil(delta.length() * 2.0));
		for (int step = 0; step <= steps; step++) {
			Vec3 point = start.add(delta.scale(step / (double) steps));
			if (step % 3 == 0) {
				level.sendParticles(ParticleTypes.REVERSE_PORTAL, point.x, point.y, point.z, 2,
						0.08, 0.08, 0.08, 0.01);
			} else {
				level.sendParticles(ParticleTypes.END_ROD, point.x, point.y, point.z, 2,
						0.08, 0.08, 0.08, 0.01);
			}
		}
	}

	private static void absorbedFeedback(ServerLevel level, ServerPlayer player, Vec3 position) {
		level.sendParticles(ParticleTypes.REVERSE_PORTAL, position.x, position.y, position.z,
				12, 0.22, 0.22, 0.22, 0.08);
		level.playSound(null, player.blockPosition(), SoundEvents.CONDUIT_AMBIENT_SHORT,
				SoundSource.PLAYERS, 0.45F, 1.45F);
	}

	/**
	 * Turns a service failure into player feedback. Only COOLDOWN uses readyAtMillis, so callers
	 * pass 0 where no cooldown applies. Unlisted failures show their lowercased name in the
	 * generic message.
	 */
	private static void feedbackFailure(ServerPlayer player,
			LegendaryArtifactService.Failure failure, long readyAtMillis) {
		if (failure == LegendaryArtifactService.Failure.COOLDOWN) {
			PlayerFeedback.cooldownMillis(player,
					PlayerFeedback.key("artifact", "activation_cooldown"), readyAtMillis,
					PlayerFeedback.Priority.PROGRESS,
					seconds -> Component.translatable("message.martialarts.artifact_cooldown", seconds));
		} else if (failure == LegendaryArtifactService.Failure.NOT_ATTUNED) {
			artifactStatus(player, "not_attuned",
					Component.translatable("message.martialarts.artifact_not_attuned"));
		} else if (failure == LegendaryArtifactService.Failure.REALM_TOO_LOW) {
			artifactStatus(player, "realm_too_low",
					Component.translatable("message.martialarts.artifact_realm_too_low",
							Component.translatable("realm.martialarts.1")));
		} else if (failure == LegendaryArtifactService.Failure.OWNER_ALREADY_HAS_TYPE) {
			artifactStatus(player, "duplicate_type",
					Component.translatable("message.martialarts.artifact_duplicate_type"));
		} else {
			PlayerFeedback.status(player, PlayerFeedback.key("artifact", "activation_failure"),
					failure, PlayerFeedback.Priority.WARNING,
					Component.translatable("message.martialarts.artifact_failure",
							failure.name().toLowerCase(Locale.ROOT)));
		}
	}

	private static void artifactStatus(ServerPlayer player, String subject, Component message) {
		PlayerFeedback.status(player, PlayerFeedback.key("artifact", subject),
				PlayerFeedback.Priority.WARNING, message);
	}

	private static void artifactTransition(ServerPlayer player, String subject,
			Object token, Component message) {
		PlayerFeedback.transition(player, PlayerFeedback.key("artifact", subject),
				token, PlayerFeedback.Priority.CONFIRMATION, message);
	}

	private static void clearGourd(ServerPlayer player) {
		GourdState removed = GOURDS.remove(player.getUUID());
		if (removed != null) discardVisual(player, removed.visualId);
	}

	private static void clearSeal(ServerPlayer player) {
		SealState removed = SEALS.remove(player.getUUID());
		if (removed != null) discardVisual(player, removed.visualId);
	}

	private static void clearLotus(ServerPlayer player) {
		LotusState removed = LOTUSES.remove(player.getUUID());
		if (removed != null) discardVisual(player, removed.visualId);
	}

	/**
	 * Searches every server level, because the visual may be in another dimension from the player,
	 * and stops at the first match.
	 */
	private static void discardVisual(ServerPlayer player, UUID id) {
		if (id == null || player.level().getServer() == null) return;
		for (ServerLevel level : player.level().getServer().getAllLevels()) {
			Entity visual = level.getEntity(id);
			if (visual != null) {
				visual.discard();
				return;
			}
		}
	}

	/**
	 * The revision and artifact id are checked on every charge change, and ticksRemaining counts
	 * down in tickGourd.
	 */
	private static final class GourdState {
		private final UUID artifactId;
		private final long revision;
		private final LegendaryArtifactProgression.GourdProfile profile;
		private int ticksRemaining;
		private final UUID visualId;

		private GourdState(UUID artifactId, long revision,
				LegendaryArtifactProgression.GourdProfile profile,
				int ticksRemaining, UUID visualId) {
			this.artifactId = artifactId;
			this.revision = revision;
			this.profile = profile;
			this.ticksRemaining = ticksRemaining;
			this.visualId = visualId;
		}
	}

	/**
	 * The centre and dimension are fixed at cast time. Zone checks compare against them, not the
	 * owner's position.
	 */
	private static final class SealState {
		private final UUID artifactId;
		private final long revision;
		private final ResourceKey<Level> dimension;
		private final Vec3 center;
		private final LegendaryArtifactProgression.SealProfile profile;
		private int ticksRemaining;
		private final UUID visualId;

		private SealState(UUID artifactId, long revision, ResourceKey<Level> dimension, Vec3 center,
				LegendaryArtifactProgression.SealProfile profile, int ticksRemaining, UUID visualId) {
			this.artifactId = artifactId;
			this.revision = revision;
			this.dimension = dimension;
			this.center = center;
			this.profile = profile;
			this.ticksRemaining = ticksRemaining;
			this.visualId = visualId;
		}
	}

	/**
	 * ticksRemaining counts down the cocoon. While the entry exists, the player is cocooned.
	 */
	private static final class LotusState {
		private final UUID artifactId;
		private final long revision;
		private final LegendaryArtifactProgression.LotusProfile profile;
		private int ticksRemaining;
		private final UUID visualId;

		private LotusState(UUID artifactId, long revision,
				LegendaryArtifactProgression.LotusProfile profile,
				int ticksRemaining, UUID visualId) {
			this.artifactId = artifactId;
			this.revision = revision;
			this.profile = profile;
			this.ticksRemaining = ticksRemaining;
			this.visualId = visualId;
		}
	}
}
