/*
 * Defines every martial-arts technique as an enum constant. Each constant carries its costs,
 * cooldown, stat requirement and base price, and overrides perform with its own combat logic.
 * execute is the single entry point: it can block a player through LegendaryArtifactRuntime, plays
 * the arm swing, and for players runs perform inside a TechniqueMastery scope so that
 * damage-scaling calls made during perform belong to that technique. A typical perform builds a
 * box around or ahead of the user and filters it through targets and allowedTarget. It then
 * damages each hit through hurtServer or hurtAndKnockback and finishes with TechniqueEffectEntity
 * visuals, particles and sounds. Static lookups map between constants and command ids, including
 * two legacy qi_ aliases.
 */
package com.jalvilix.martialarts.core;

import com.jalvilix.martialarts.entity.ChildEntity;
import com.jalvilix.martialarts.entity.CivilianEntity;
import com.jalvilix.martialarts.entity.GuardEntity;
import com.jalvilix.martialarts.entity.NpcFactionPolicy;
import com.jalvilix.martialarts.entity.TechniqueEffectEntity;
import com.jalvilix.martialarts.entity.TechniqueFireballEntity;
import com.jalvilix.martialarts.entity.TechniqueShadowBoltEntity;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Every technique in the game.
 * Each carries its own stamina/Qi (energy) cost, cooldown, required stat total, and mentor price.
 */
public enum Technique {

	// =====================================================================
	// Tiger Style — brute force, stamina
	// =====================================================================
	TIGER_PALM(FightingStyle.TIGER, 25, 0, 80, 15, 30) {
		// A frontal swipe. The box reaches 3 blocks along the aim and is widened by 1 on all
		// sides, and a dot-product check then trims it to a cone. Effects spawned through
		// TechniqueEffectEntity.spawn take lifetime ticks and scale as their last two arguments,
		// matching the parameter names in spawnTargetFx, so here the claw lives 10 ticks at scale
		// 2.2.
		@Override protected void perform(LivingEntity user, ServerLevel level) {
			Vec3 look = aim(user);
			TechniqueEffectEntity.spawn(level, user, TechniqueEffectEntity.VisualVariant.TIGER_CLAW, user.getEyePosition().add(look.scale(1.6)), look, 10, 2.2F);
			// expandTowards grows the box only on the side the aim points to, pitch included, so
			// looking down stretches it into the ground rather than forward.
			AABB area = user.getBoundingBox().expandTowards(look.scale(3.0)).inflate(1.0);
			DamageSource source = damage(user, level);
			for (LivingEntity target : targets(user, level, area)) {
				Vec3 toward = target.position().subtract(user.position());
				// A dot of 0.3 against the unit aim accepts targets within about 72.5 degrees of
				// it. The vector runs feet to feet, so a steep pitch lowers the dot for targets on
				// level ground. A target directly ahead scores 1 and passes, while one straight to
				// the side scores 0 and is skipped. If the two positions coincide, normalize gives
				// a zero vector, the dot is 0 and the target is skipped.
				if (toward.normalize().dot(look) >= 0.3) {
					// Vanilla knockback pushes opposite to the x/z it is given, so passing the
					// negated aim drives the target along the aim. The 8.0 is the base damage
					// before mastery scaling, 1.6 is the push strength, and 0.4 is the minimum
					// upward speed.
					if (hurtAndKnockback(target, level, source, 8.0F, 1.6D, -look.x, -look.z, 0.4D)) {
						// The crit burst appears only when hurtAndKnockback reports that the hit
						// landed.
						level.sendParticles(ParticleTypes.CRIT, target.getX(), target.getY() + 1.0D, target.getZ(), 12, 0.3D, 0.4D, 0.3D, 0.2D);
					}
				}
			}
			sound(level, user, SoundEvents.PLAYER_ATTACK_SWEEP, 1.0F, 0.7F);
			Vec3 slash = user.getEyePosition().add(look.scale(1.5D));
			level.sendParticles(ParticleTypes.SWEEP_ATTACK, slash.x, slash.y, slash.z, 3, 0.3D, 0.3D, 0.3D, 0.0D);
		}
	},
	/**
	 * A pure self-buff with no targets. Amplifier 0 means level I, and 200 ticks is 10 seconds at
	 * 20 ticks per second. Strength and Speed are applied before the visuals.
	 */
	TIGER_FURY(FightingStyle.TIGER, 40, 0, 600, 30, 81) {
		@Override protected void perform(LivingEntity user, ServerLevel level) {
			user.addEffect(new MobEffectInstance(MobEffects.STRENGTH, 200, 0));
			user.addEffect(new MobEffectInstance(MobEffects.SPEED, 200, 0));
			// horizontalAim keeps the roar effect level even when the user looks up or down.
			TechniqueEffectEntity.spawn(level, user, TechniqueEffectEntity.VisualVariant.TIGER_ROAR, user.position().add(0.0D, 1.0D, 0.0D), horizontalAim(user), 16, 1.6F);
			sound(level, user, SoundEvents.POLAR_BEAR_WARNING, 1.0F, 0.8F);
			level.sendParticles(ParticleTypes.ANGRY_VILLAGER, user.getX(), user.getY() + 1.5D, user.getZ(), 5, 0.4D, 0.4D, 0.4D, 0.0D);
			// ring places 24 CRIT particles on a 1.5-block circle, 0.5 above the feet, one every
			// 15 degrees.
			ring(level, user, ParticleTypes.CRIT, 1.5D, 24, 0.5D);
		}
	},
	/**
	 * An all-around shout. The box is inflated 5 horizontally and 2 vertically with no facing
	 * check, so anything visible and allowed nearby is hit, including targets behind the user.
	 */
	TIGER_ROAR(FightingStyle.TIGER, 35, 0, 300, 45, 162) {
		@Override protected void perform(LivingEntity user, ServerLevel level) {
			Vec3 look = aim(user);
			TechniqueEffectEntity.spawn(level, user, TechniqueEffectEntity.VisualVariant.TIGER_ROAR, user.getEyePosition().add(look.scale(1.2)), look, 18, 2.6F);
			AABB area = user.getBoundingBox().inflate(5.0D, 2.0D, 5.0D);
			DamageSource source = damage(user, level);
			for (LivingEntity target : targets(user, level, area)) {
				// away points from the user to the target. It is negated below because knockback
				// pushes opposite its input, which sends targets outward. A target standing
				// exactly on the user gets a zero vector and no horizontal push.
				Vec3 away = target.position().subtract(user.position()).normalize();
				if (hurtAndKnockback(target, level, source, 4.0F, 1.2D, -away.x, -away.z, 0.35D)) {
					// Weakness amplifier 1 is level II and lasts 160 ticks (8 seconds). It is
					// applied only to targets that actually took damage.
					target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 160, 1));
				}
			}
			sound(level, user, SoundEvents.RAVAGER_ROAR, 1.2F, 1.1F);
			ring(level, user, ParticleTypes.CLOUD, 2.0D, 24, 0.8D);
			ring(level, user, ParticleTypes.CLOUD, 4.0D, 40, 0.8D);
		}
	},

	// =====================================================================
	// Crane Style — evasion, stamina
	// =====================================================================
	CRANE_SWEEP(FightingStyle.CRANE, 20, 0, 120, 15, 30) {
		// A ring sweep around the user. The knockback strength is 0.0, and vanilla knockback does
		// nothing at zero strength, so the only movement is the 0.55 vertical floor that
		// hurtAndKnockback enforces.
		@Override protected void perform(LivingEntity user, ServerLevel level) {
			Vec3 look = aim(user);
			TechniqueEffectEntity.spawn(level, user, TechniqueEffectEntity.VisualVariant.CRANE_WING, user.getEyePosition().add(look.scale(1.5)), look, 12, 2.2F);
			AABB area = user.getBoundingBox().inflate(3.0D, 1.0D, 3.0D);
			DamageSource source = damage(user, level);
			for (LivingEntity target : targets(user, level, area)) {
				if (hurtAndKnockback(target, level, source, 3.0F, 0.0D, 0.0D, 0.0D, 0.55D)) {
					// Slowness II for 80 ticks, applied only after a landed hit.
					target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 80, 1));
				}
			}
			sound(level, user, SoundEvents.PLAYER_ATTACK_SWEEP, 1.0F, 1.4F);
			ring(level, user, ParticleTypes.CLOUD, 2.0D, 20, 0.2D);
			ring(level, user, ParticleTypes.CLOUD, 3.0D, 28, 0.2D);
		}
	},
	/**
	 * A dash with no damage. Velocity is set straight from the aim, so the push follows the facing
	 * at the moment of the cast.
	 */
	WIND_STEP(FightingStyle.CRANE, 30, 0, 160, 30, 81) {
		@Override protected void perform(LivingEntity user, ServerLevel level) {
			Vec3 look = aim(user);
			TechniqueEffectEntity.spawn(level, user, TechniqueEffectEntity.VisualVariant.CRANE_WING, user.position().add(0.0D, 0.1D, 0.0D), look, 10, 1.4F);
			// Horizontal speed is 1.8 times the aim components. Vertical speed is the larger of
			// 1.2 times the aim's y and 0.35, so a level aim still lifts the user by 0.35 and a
			// downward look cannot drive them into the ground.
			user.setDeltaMovement(look.x * 1.8D, Math.max(look.y * 1.2D, 0.35D), look.z * 1.8D);
			// Setting hurtMarked makes the server send the new velocity to the client. Without it
			// a player's own client would not see the dash.
			user.hurtMarked = true;
			sound(level, user, SoundEvents.BREEZE_SHOOT, 1.0F, 1.3F);
			level.sendParticles(ParticleTypes.CLOUD, user.getX(), user.getY() + 0.5D, user.getZ(), 16, 0.3D, 0.3D, 0.3D, 0.08D);
		}
	},
	/**
	 * Straight-up launch: the horizontal motion is kept and the vertical is replaced with 1.4,
	 * then Slow Falling for 200 ticks softens the landing.
	 */
	CRANE_ASCENSION(FightingStyle.CRANE, 30, 0, 200, 45, 162) {
		@Override protected void perform(LivingEntity user, ServerLevel level) {
			TechniqueEffectEntity.spawn(level, user, TechniqueEffectEntity.VisualVariant.CRANE_WING, user.position().add(0.0D, 0.5D, 0.0D), horizontalAim(user), 16, 2.8F);
			Vec3 motion = user.getDeltaMovement();
			user.setDeltaMovement(motion.x, 1.4D, motion.z);
			user.hurtMarked = true;
			user.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 200, 0));
			sound(level, user, SoundEvents.BREEZE_JUMP, 1.0F, 0.9F);
			ring(level, user, ParticleTypes.CLOUD, 1.2D, 20, 0.05D);
			level.sendParticles(ParticleTypes.END_ROD, user.getX(), user.getY() + 0.3D, user.getZ(), 20, 0.4D, 0.2D, 0.4D, 0.08D);
		}
	},

	// =====================================================================
	// Dragon Style — power, Qi
	// =====================================================================
	CHI_FIREBALL(FightingStyle.DRAGON, 0, 30, 100, 15, 30) {
		// Fires a projectile instead of hitting directly. The multiplier handed to launch is
		// computed here, while the mastery scope opened by execute is still active for players.
		@Override protected void perform(LivingEntity user, ServerLevel level) {
			Vec3 look = user.getLookAngle().normalize();
			TechniqueFireballEntity projectile = TechniqueFireballEntity.launch(level, user, look, TechniqueMastery.scaleActiveDamage(1.0F));
			// The projectile starts 1.5 blocks ahead horizontally and 0.2 below eye level. Only
			// the x and z of the look are used for the offset, so the spawn point does not rise or
			// fall with pitch.
			projectile.setPos(user.getX() + look.x * 1.5D, user.getEyeY() - 0.2D, user.getZ() + look.z * 1.5D);
			// The projectile is added to the level before spawnAttached is called with it, so the
			// 1200-tick CHI_ORB visual is given an entity that is already in the world.
			level.addFreshEntity(projectile);
			TechniqueEffectEntity.spawnAttached(level, user, projectile, TechniqueEffectEntity.VisualVariant.CHI_ORB, look, 1200, 1.8F);
			sound(level, user, SoundEvents.FIRECHARGE_USE, 1.0F, 0.8F);
			level.sendParticles(ParticleTypes.FLAME, user.getX() + look.x, user.getEyeY(), user.getZ() + look.z, 15, 0.2D, 0.2D, 0.2D, 0.05D);
		}
	},
	/**
	 * Point-blank explosion: a box inflated 4.5 by 1.5 by 4.5 and hit with 10 base damage, a 1.8
	 * outward push and a 0.5 lift floor. Targets that take damage burn for 60 ticks.
	 */
	CHI_NOVA(FightingStyle.DRAGON, 0, 60, 400, 30, 81) {
		@Override protected void perform(LivingEntity user, ServerLevel level) {
			TechniqueEffectEntity.spawn(level, user, TechniqueEffectEntity.VisualVariant.NOVA_RING, user.position().add(0.0D, 0.2D, 0.0D), horizontalAim(user), 18, 3.0F);
			AABB area = user.getBoundingBox().inflate(4.5D, 1.5D, 4.5D);
			DamageSource source = damage(user, level);
			for (LivingEntity target : targets(user, level, area)) {
				Vec3 away = target.position().subtract(user.position()).normalize();
				if (hurtAndKnockback(target, level, source, 10.0F, 1.8D, -away.x, -away.z, 0.5D)) {
					target.setRemainingFireTicks(60);
				}
			}
			Vec3 motion = user.getDeltaMovement();
			// Math.max keeps any faster upward motion the user already has and only raises slower
			// motion to 0.4.
			user.setDeltaMovement(motion.x, Math.max(motion.y, 0.4D), motion.z);
			user.hurtMarked = true;
			sound(level, user, SoundEvents.GENERIC_EXPLODE.value(), 1.0F, 0.6F);
			sound(level, user, SoundEvents.BLAZE_SHOOT, 1.0F, 0.5F);
			// Three flame rings at radii 1.5, 3 and 4.5 with 24, 36 and 48 points follow. This
			// keeps the spacing between particles roughly even as the circles grow.
			level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, user.getX(), user.getY() + 1.0D, user.getZ(), 1, 0.0D, 0.0D, 0.0D, 0.0D);
			ring(level, user, ParticleTypes.FLAME, 1.5D, 24, 0.9D);
			ring(level, user, ParticleTypes.FLAME, 3.0D, 36, 0.9D);
			ring(level, user, ParticleTypes.FLAME, 4.5D, 48, 0.9D);
			level.sendParticles(ParticleTypes.LAVA, user.getX(), user.getY() + 0.5D, user.getZ(), 12, 1.5D, 0.5D, 1.5D, 0.0D);
		}
	},
	/**
	 * A flame cone. The damage uses hurtServer directly, not hurtAndKnockback, so targets are
	 * burned but not pushed.
	 */
	DRAGON_BREATH(FightingStyle.DRAGON, 0, 45, 240, 45, 162) {
		@Override protected void perform(LivingEntity user, ServerLevel level) {
			Vec3 look = aim(user);
			Vec3 eye = user.getEyePosition();
			TechniqueEffectEntity.spawn(level, user, TechniqueEffectEntity.VisualVariant.DRAGON_FLAME, eye.add(look.scale(1.8)), look, 20, 2.4F);
			DamageSource source = damage(user, level);
			// Six flame puffs at 1 to 6 blocks along the aim, with spread 0.08 times the step,
			// widening from 0.08 at step 1 to 0.48 at step 6 to draw a cone.
			for (int step = 1; step <= 6; step++) {
				Vec3 p = eye.add(look.scale(step));
				level.sendParticles(ParticleTypes.FLAME, p.x, p.y, p.z, 2, 0.08D * step, 0.08D * step, 0.08D * step, 0.01D);
			}
			AABB area = user.getBoundingBox().expandTowards(look.scale(6.0)).inflate(1.5D);
			for (LivingEntity target : targets(user, level, area)) {
				// Measured from the eyes to the target's mid-height, unlike the feet-to-feet
				// checks of the melee strikes, so tall or elevated targets in the cone still line
				// up. A dot of 0.5 is a 60-degree half-angle.
				Vec3 toward = target.position().add(0.0D, target.getBbHeight() / 2.0F, 0.0D).subtract(eye);
				if (toward.normalize().dot(look) >= 0.5D) {
					if (target.hurtServer(level, source, TechniqueMastery.scaleActiveTechniqueDamage(7.0F))) {
						// 120 ticks of fire (6 seconds), only after damage lands.
						target.setRemainingFireTicks(120);
					}
				}
			}
			sound(level, user, SoundEvents.ENDER_DRAGON_SHOOT, 0.7F, 1.3F);
			sound(level, user, SoundEvents.FIRECHARGE_USE, 1.0F, 0.6F);
		}
	},

	// =====================================================================
	// Serpent Style — finesse, poison
	// =====================================================================
	VENOM_STRIKE(FightingStyle.SERPENT, 25, 0, 80, 15, 30) {
		// A narrow frontal bite: a 3-block reach, 0.8 inflation and a 0.4 dot threshold (about 66
		// degrees).
		@Override protected void perform(LivingEntity user, ServerLevel level) {
			Vec3 look = aim(user);
			TechniqueEffectEntity.spawn(level, user, TechniqueEffectEntity.VisualVariant.SERPENT_FANG, user.getEyePosition().add(look.scale(1.5)), look, 10, 1.9F);
			AABB area = user.getBoundingBox().expandTowards(look.scale(3.0)).inflate(0.8D);
			DamageSource source = damage(user, level);
			for (LivingEntity target : targets(user, level, area)) {
				Vec3 toward = target.position().subtract(user.position());
				if (toward.normalize().dot(look) >= 0.4D) {
					if (target.hurtServer(level, source, TechniqueMastery.scaleActiveTechniqueDamage(7.0F))) {
						// Poison amplifier 1 is level II for 100 ticks. The SNEEZE particles mark
						// the poisoned target.
						target.addEffect(new MobEffectInstance(MobEffects.POISON, 100, 1));
						level.sendParticles(ParticleTypes.SNEEZE, target.getX(), target.getY() + 1.0D, target.getZ(), 10, 0.3D, 0.4D, 0.3D, 0.05D);
					}
				}
			}
			sound(level, user, SoundEvents.SPIDER_AMBIENT, 1.0F, 1.5F);
		}
	},
	/**
	 * Lunge and strike in one call. Velocity is set first, but the entity has not moved yet within
	 * this call, so the damage box is still built from the current bounding box stretched 4 blocks
	 * ahead.
	 */
	SERPENT_LUNGE(FightingStyle.SERPENT, 30, 0, 160, 30, 81) {
		@Override protected void perform(LivingEntity user, ServerLevel level) {
			Vec3 look = aim(user);
			TechniqueEffectEntity.spawn(level, user, TechniqueEffectEntity.VisualVariant.SERPENT_FANG, user.getEyePosition().add(look.scale(2.0)), look, 12, 2.3F);
			// The vertical speed is floored at 0.15, so a downward look still produces a slight
			// hop.
			user.setDeltaMovement(look.x * 1.6D, Math.max(look.y, 0.15D), look.z * 1.6D);
			user.hurtMarked = true;
			AABB area = user.getBoundingBox().expandTowards(look.scale(4.0)).inflate(0.8D);
			DamageSource source = damage(user, level);
			// No facing check here, so anything in the stretched box is hit, including targets
			// beside the user within the 0.8 inflation.
			for (LivingEntity target : targets(user, level, area)) {
				if (target.hurtServer(level, source, TechniqueMastery.scaleActiveTechniqueDamage(5.0F))) {
					target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 60, 1));
				}
			}
			sound(level, user, SoundEvents.PLAYER_ATTACK_SWEEP, 1.0F, 1.8F);
			level.sendParticles(ParticleTypes.SNEEZE, user.getX() + look.x * 2.0D, user.getY() + 1.0D, user.getZ() + look.z * 2.0D, 14, 0.6D, 0.3D, 0.6D, 0.02D);
		}
	},
	/**
	 * Single-target strike. Among visible targets within 60 degrees of the look, it picks the
	 * closest and hits only that one.
	 */
	DEATH_FANG(FightingStyle.SERPENT, 45, 0, 300, 45, 162) {
		@Override protected void perform(LivingEntity user, ServerLevel level) {
			Vec3 look = user.getLookAngle();
			AABB area = user.getBoundingBox().expandTowards(look.scale(4.0)).inflate(1.0D);
			LivingEntity nearest = null;
			// Starting at Double.MAX_VALUE makes the first candidate win. Because the comparison
			// is strict, an equal-distance rival found later does not replace it.
			double bestDist = Double.MAX_VALUE;
			for (LivingEntity target : targets(user, level, area)) {
				Vec3 toward = target.position().subtract(user.position());
				if (toward.normalize().dot(look) >= 0.5D) {
					// Squared length is enough to rank distances, so no square root is taken.
					double d = toward.lengthSqr();
					if (d < bestDist) { bestDist = d; nearest = target; }
				}
			}
			if (nearest != null) {
				// The visual is spawned before the damage call, so it appears even when the hit is
				// rejected.
				spawnTargetFx(level, user, nearest, TechniqueEffectEntity.VisualVariant.SERPENT_FANG, 14, 2.8F);
				if (nearest.hurtServer(level, damage(user, level), TechniqueMastery.scaleActiveTechniqueDamage(14.0F))) {
					nearest.addEffect(new MobEffectInstance(MobEffects.WITHER, 100, 0));
					level.sendParticles(ParticleTypes.SOUL, nearest.getX(), nearest.getY() + 1.0D, nearest.getZ(), 16, 0.3D, 0.5D, 0.3D, 0.04D);
				}
			}
			// The sound plays whether or not any target was found.
			sound(level, user, SoundEvents.WITHER_SKELETON_AMBIENT, 1.0F, 0.8F);
		}
	},

	// =====================================================================
	// Demon Spear — reach, stamina
	// =====================================================================
	IMPALING_THRUST(FightingStyle.DEMON_SPEAR, 30, 0, 100, 15, 30) {
		// Short spear thrust: pierceLine with range 5, base damage 8 and witherTicks 0, which
		// disables wither.
		@Override protected void perform(LivingEntity user, ServerLevel level) {
			Vec3 look = aim(user);
			TechniqueEffectEntity.spawn(level, user, TechniqueEffectEntity.VisualVariant.PHANTOM_LANCE, user.getEyePosition().add(look.scale(2.2)), look, 10, 2.0F);
			pierceLine(user, level, 5.0, 8.0F, 0, ParticleTypes.CRIT);
			sound(level, user, SoundEvents.TRIDENT_THROW.value(), 1.0F, 0.8F);
		}
	},
	/**
	 * A 4-block ring sweep with zero push strength, so targets are only popped upward by the 0.5
	 * floor. They then get Slowness III (amplifier 2) for 100 ticks.
	 */
	SWEEPING_DOOM(FightingStyle.DEMON_SPEAR, 35, 0, 200, 30, 81) {
		@Override protected void perform(LivingEntity user, ServerLevel level) {
			Vec3 look = aim(user);
			TechniqueEffectEntity.spawn(level, user, TechniqueEffectEntity.VisualVariant.PHANTOM_LANCE, user.getEyePosition().add(look.scale(1.8)), look, 12, 2.4F);
			AABB area = user.getBoundingBox().inflate(4.0D, 1.0D, 4.0D);
			DamageSource source = damage(user, level);
			for (LivingEntity target : targets(user, level, area)) {
				if (hurtAndKnockback(target, level, source, 6.0F, 0.0D, 0.0D, 0.0D, 0.5D)) {
					target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 100, 2));
				}
			}
			sound(level, user, SoundEvents.PLAYER_ATTACK_SWEEP, 1.2F, 0.5F);
			ring(level, user, ParticleTypes.SWEEP_ATTACK, 2.5D, 10, 0.6D);
			ring(level, user, ParticleTypes.LARGE_SMOKE, 3.5D, 24, 0.3D);
		}
	},
	/**
	 * Long thrust: pierceLine with an 8-block range, 13 base damage and 100 ticks of Wither on
	 * every target it damages.
	 */
	DEMON_PIERCE(FightingStyle.DEMON_SPEAR, 50, 0, 320, 45, 162) {
		@Override protected void perform(LivingEntity user, ServerLevel level) {
			Vec3 look = aim(user);
			TechniqueEffectEntity.spawn(level, user, TechniqueEffectEntity.VisualVariant.PHANTOM_LANCE, user.getEyePosition().add(look.scale(2.6)), look, 14, 2.9F);
			pierceLine(user, level, 8.0, 13.0F, 100, ParticleTypes.SONIC_BOOM);
			sound(level, user, SoundEvents.WARDEN_SONIC_BOOM, 0.6F, 1.4F);
		}
	},

	// =====================================================================
	// Shadow Arts — stealth, Qi
	// =====================================================================
	SHADOW_BOLT(FightingStyle.SHADOW, 0, 30, 100, 15, 30) {
		// The same launch pattern as CHI_FIREBALL, with the shadow projectile and SHADOW_ORB
		// visual. Position, add-to-level order and attachment lifetime are the same.
		@Override protected void perform(LivingEntity user, ServerLevel level) {
			Vec3 look = user.getLookAngle().normalize();
			TechniqueShadowBoltEntity skull = TechniqueShadowBoltEntity.launch(level, user, look, TechniqueMastery.scaleActiveDamage(1.0F));
			skull.setPos(user.getX() + look.x * 1.5D, user.getEyeY() - 0.2D, user.getZ() + look.z * 1.5D);
			level.addFreshEntity(skull);
			TechniqueEffectEntity.spawnAttached(level, user, skull, TechniqueEffectEntity.VisualVariant.SHADOW_ORB, look, 1200, 1.7F);
			sound(level, user, SoundEvents.WITHER_AMBIENT, 0.8F, 1.4F);
			level.sendParticles(ParticleTypes.SOUL, user.getX() + look.x, user.getEyeY(), user.getZ() + look.z, 10, 0.2D, 0.2D, 0.2D, 0.03D);
		}
	},
	UMBRAL_VEIL(FightingStyle.SHADOW, 0, 40, 400, 30, 81) {
		@Override protected void perform(LivingEntity user, ServerLevel level) {
			user.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 160, 0));
			user.addEffect(new MobEffectInstance(MobEffects.SPEED, 160, 1));
			TechniqueEffectEntity.spawn(level, user, TechniqueEffectEntity.VisualVariant.VOID_RIFT, user.position().add(0.0D, 1.0D, 0.0D), horizontalAim(user), 20, 1.6F);
			sound(level, user, SoundEvents.ILLUSIONER_MIRROR_MOVE, 1.0F, 0.8F);
			ring(level, user, ParticleTypes.LARGE_SMOKE, 1.2D, 24, 1.0D);
			level.sendParticles(ParticleTypes.LARGE_SMOKE, user.getX(), user.getY() + 1.0D, user.getZ(), 20, 0.4D, 0.8D, 0.4D, 0.02D);
		}
	},
	/**
	 * An area drain that counts landed hits and heals the user 2 health per hit.
	 */
	SOUL_DRAIN(FightingStyle.SHADOW, 0, 55, 360, 45, 162) {
		@Override protected void perform(LivingEntity user, ServerLevel level) {
			AABB area = user.getBoundingBox().inflate(4.0D, 1.5D, 4.0D);
			DamageSource source = damage(user, level);
			int drained = 0;
			for (LivingEntity target : targets(user, level, area)) {
				if (target.hurtServer(level, source, TechniqueMastery.scaleActiveTechniqueDamage(6.0F))) {
					target.addEffect(new MobEffectInstance(MobEffects.WITHER, 60, 0));
					spawnTargetFx(level, user, target, TechniqueEffectEntity.VisualVariant.SHADOW_ORB, 20, 2.0F);
					drained++;
					// The midpoint of user and target feet, raised by 1, draws the soul particles
					// between the two.
					Vec3 mid = target.position().add(user.position()).scale(0.5D);
					level.sendParticles(ParticleTypes.SOUL, mid.x, mid.y + 1.0D, mid.z, 8, 0.3D, 0.3D, 0.3D, 0.05D);
				}
			}
			// Three landed hits heal 6. With no hits the heal call is skipped entirely.
			if (drained > 0) healBody(user, 2.0F * drained);
			sound(level, user, SoundEvents.SOUL_ESCAPE.value(), 1.2F, 0.7F);
			ring(level, user, ParticleTypes.SOUL, 2.5D, 30, 0.8D);
		}
	},

	// =====================================================================
	// Phoenix Style — flame, Qi
	// =====================================================================
	FLAME_WING_STRIKE(FightingStyle.PHOENIX, 0, 30, 80, 60, 81) {
		// A frontal cone strike with a 3.5-block reach, 1.2 inflation and a 0.3 dot threshold. A
		// landed hit does 9 base damage, pushes along the look and sets 80 ticks of fire.
		@Override protected void perform(LivingEntity user, ServerLevel level) {
			Vec3 look = aim(user);
			TechniqueEffectEntity.spawn(level, user, TechniqueEffectEntity.VisualVariant.PHOENIX_BLAZE, user.getEyePosition().add(look.scale(1.6)), look, 12, 2.0F);
			AABB area = user.getBoundingBox().expandTowards(look.scale(3.5)).inflate(1.2D);
			DamageSource source = damage(user, level);
			for (LivingEntity target : targets(user, level, area)) {
				Vec3 toward = target.position().subtract(user.position());
				if (toward.normalize().dot(look) >= 0.3D) {
					if (hurtAndKnockback(target, level, source, 9.0F, 1.2D, -look.x, -look.z, 0.45D)) {
						target.setRemainingFireTicks(80);
					}
				}
			}
			sound(level, user, SoundEvents.PHANTOM_FLAP, 1.2F, 1.4F);
			// arc draws 24 flame points over roughly 120 degrees in front of the user at radius
			// 2.2.
			arc(level, user, ParticleTypes.FLAME, 2.2D, 24);
		}
	},
	/**
	 * Fiery dash. The damage box reaches 5 blocks along the aim, the same length as the look*5
	 * vector passed to the follow-up NOVA_RING effect.
	 */
	PHOENIX_DIVE(FightingStyle.PHOENIX, 0, 40, 200, 90, 162) {
		@Override protected void perform(LivingEntity user, ServerLevel level) {
			Vec3 look = aim(user);
			TechniqueEffectEntity dive = TechniqueEffectEntity.spawn(level, user, TechniqueEffectEntity.VisualVariant.PHOENIX_BLAZE, user.position().add(0.0D, 1.0D, 0.0D), look, 16, 2.4F);
			// thenFx is called on the effect returned by spawn. The offset is the 5-block aim
			// vector lowered by 0.8, and the ring is oriented by horizontalAim.
			dive.thenFx(8, TechniqueEffectEntity.VisualVariant.NOVA_RING, look.scale(5.0D).add(0.0D, -0.8D, 0.0D), horizontalAim(user), 18, 3.0F);
			// 2.2 times the aim horizontally, with vertical speed at least 0.5, so the dive always
			// starts with a lift.
			user.setDeltaMovement(look.x * 2.2D, Math.max(look.y * 1.5D, 0.5D), look.z * 2.2D);
			user.hurtMarked = true;
			DamageSource source = damage(user, level);
			AABB area = user.getBoundingBox().expandTowards(look.scale(5.0)).inflate(1.2D);
			for (LivingEntity target : targets(user, level, area)) {
				// Plain hurtServer with no facing check and no push. The burn is 60 ticks.
				if (target.hurtServer(level, source, TechniqueMastery.scaleActiveTechniqueDamage(7.0F))) {
					target.setRemainingFireTicks(60);
				}
			}
			sound(level, user, SoundEvents.BLAZE_SHOOT, 1.2F, 1.6F);
			// Six flame bursts at 0 to 5 blocks along the aim, 1 block above the feet, trace the
			// dash path from the starting point.
			for (int step = 0; step <= 5; step++) {
				Vec3 p = user.position().add(look.scale(step));
				level.sendParticles(ParticleTypes.FLAME, p.x, p.y + 1.0D, p.z, 12, 0.3D, 0.3D, 0.3D, 0.03D);
			}
		}
	},
	/**
	 * Self-heal: 8 health through healBody, Regeneration II for 200 ticks and Fire Resistance for
	 * 600 ticks (30 seconds).
	 */
	REBIRTH_FLAME(FightingStyle.PHOENIX, 0, 50, 500, 120, 324) {
		@Override protected void perform(LivingEntity user, ServerLevel level) {
			healBody(user, 8.0F);
			user.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 200, 1));
			user.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 600, 0));
			TechniqueEffectEntity.spawn(level, user, TechniqueEffectEntity.VisualVariant.PHOENIX_BLAZE, user.position().add(0.0D, 1.2D, 0.0D), horizontalAim(user), 24, 2.2F);
			sound(level, user, SoundEvents.FIRECHARGE_USE, 1.0F, 1.5F);
			ring(level, user, ParticleTypes.FLAME, 1.2D, 30, 0.3D);
			ring(level, user, ParticleTypes.END_ROD, 1.6D, 20, 1.2D);
			level.sendParticles(ParticleTypes.LAVA, user.getX(), user.getY() + 1.0D, user.getZ(), 6, 0.4D, 0.6D, 0.4D, 0.0D);
		}
	},
	/**
	 * Flight start: a 1.1 upward velocity, extinguishing any fire and 30 seconds of Fire
	 * Resistance, followed by the wing visuals.
	 */
	WINGS_OF_THE_PHOENIX(FightingStyle.PHOENIX, 0, 60, 700, 165, 729) {
		@Override protected void perform(LivingEntity user, ServerLevel level) {
			Vec3 motion = user.getDeltaMovement();
			user.setDeltaMovement(motion.x, 1.1D, motion.z);
			user.hurtMarked = true;
			user.setRemainingFireTicks(0);
			user.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 600, 0));
			TechniqueEffectEntity.spawn(level, user, TechniqueEffectEntity.VisualVariant.PHOENIX_BLAZE, user.position().add(0.0D, 1.0D, 0.0D), horizontalAim(user), 14, 2.6F);
			sound(level, user, SoundEvents.PHANTOM_FLAP, 1.5F, 0.7F);
			sound(level, user, SoundEvents.FIRECHARGE_USE, 1.0F, 1.2F);
			// Only server players get the 400-tick WingsState. Other users keep just the launch
			// and effects.
			if (user instanceof ServerPlayer self) WingsState.begin(self, 400);
			// 40 points with angle pi*i/20 cover a full turn. Horizontal offset is cos times 2.5
			// and height is |sin| times 1.8. At i=0 the point sits 2.5 blocks out at base height,
			// and at i=10 it is centred 1.8 higher. The two lobes lie along the world X axis and
			// do not turn with the user's facing.
			for (int i = 0; i < 40; i++) {
				double a = Math.PI * i / 20.0D;
				double wx = Math.cos(a) * 2.5D, wy = Math.abs(Math.sin(a)) * 1.8D;
				level.sendParticles(ParticleTypes.FLAME, user.getX() + wx, user.getY() + 0.8D + wy, user.getZ(), 2, 0.05D, 0.05D, 0.05D, 0.01D);
			}
		}
	},
	/**
	 * A scaling blast. lb is the player's limitBreaks and is 0 for non-players. For lb=2 the
	 * radius is 10, damage 21, push 3.0 and vertical reach 3.0.
	 */
	PHOENIX_NOVA(FightingStyle.PHOENIX, 0, 90, 900, 225, 1458) {
		@Override protected void perform(LivingEntity user, ServerLevel level) {
			int lb = user instanceof Player p ? MartialData.get(p).limitBreaks : 0;
			TechniqueEffectEntity.spawn(level, user, TechniqueEffectEntity.VisualVariant.PHOENIX_BLAZE, user.position().add(0.0D, 1.0D, 0.0D), horizontalAim(user), 24, 3.6F);
			TechniqueEffectEntity.spawn(level, user, TechniqueEffectEntity.VisualVariant.NOVA_RING, user.position().add(0.0D, 0.2D, 0.0D), horizontalAim(user), 20, 4.0F);
			double radius = 6.0D + lb * 2.0D;
			float dmg = 15.0F + lb * 3.0F;
			double kb = 2.0D + lb * 0.5D;
			AABB area = user.getBoundingBox().inflate(radius, 2.0D + lb * 0.5D, radius);
			DamageSource source = damage(user, level);
			int struck = 0;
			for (LivingEntity target : targets(user, level, area)) {
				Vec3 away = target.position().subtract(user.position()).normalize();
				if (hurtAndKnockback(target, level, source, dmg, kb, -away.x, -away.z, 0.6D)) {
					target.setRemainingFireTicks(120);
					struck++;
				}
			}
			// Heals 2 per landed hit. With zero hits it is still called with 0.
			healBody(user, 2.0F * struck);
			sound(level, user, SoundEvents.GENERIC_EXPLODE.value(), 1.2F, 0.8F);
			sound(level, user, SoundEvents.PHANTOM_FLAP, 1.5F, 0.6F);
			// Explosion count grows with lb, so 2 at lb 0 and 4 at lb 2.
			level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, user.getX(), user.getY() + 1.0D, user.getZ(), 2 + lb, 0.5D, 0.5D, 0.5D, 0.0D);
			// Flame rings every 1.5 blocks out to the radius, with r*12 points each. At lb 0 that
			// is radii 1.5, 3, 4.5 and 6 with 18, 36, 54 and 72 points.
			for (double r = 1.5D; r <= radius; r += 1.5D) ring(level, user, ParticleTypes.FLAME, r, (int) (r * 12), 0.9D);
			ring(level, user, ParticleTypes.FIREWORK, radius * 0.5D, 40 + lb * 12, 1.5D);
			// The outer lava ring appears only after at least one limit break.
			if (lb > 0) ring(level, user, ParticleTypes.LAVA, radius, (int) (radius * 6), 0.5D);
		}
	},

	// =====================================================================
	// Thunder Style — lightning speed, stamina
	// =====================================================================
	THUNDER_JAB(FightingStyle.THUNDER, 30, 0, 70, 60, 81) {
		// Quick single-line jab using the raw look and a 0.4 cone (about 66 degrees) over 3
		// blocks, with 10 base damage.
		@Override protected void perform(LivingEntity user, ServerLevel level) {
			Vec3 look = user.getLookAngle();
			AABB area = user.getBoundingBox().expandTowards(look.scale(3.0)).inflate(0.8D);
			DamageSource source = damage(user, level);
			for (LivingEntity target : targets(user, level, area)) {
				Vec3 toward = target.position().subtract(user.position());
				if (toward.normalize().dot(look) >= 0.4D) {
					if (target.hurtServer(level, source, TechniqueMastery.scaleActiveTechniqueDamage(10.0F))) {
						// Slowness amplifier 3 (level IV) for 30 ticks briefly nearly freezes the
						// target.
						target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 30, 3));
						spawnTargetFx(level, user, target, TechniqueEffectEntity.VisualVariant.THUNDER_SIGIL, 8, 1.4F);
						level.sendParticles(ParticleTypes.ELECTRIC_SPARK, target.getX(), target.getY() + 1.0D, target.getZ(), 16, 0.3D, 0.5D, 0.3D, 0.15D);
					}
				}
			}
			sound(level, user, SoundEvents.LIGHTNING_BOLT_IMPACT, 0.8F, 1.6F);
		}
	},
	/**
	 * Electric dash with a 2.4 horizontal multiplier and a 0.2 vertical floor. It also grants
	 * Speed III for 100 ticks and hits everything in a 5-block box ahead with no facing check.
	 */
	STATIC_RUSH(FightingStyle.THUNDER, 35, 0, 180, 90, 162) {
		@Override protected void perform(LivingEntity user, ServerLevel level) {
			Vec3 look = aim(user);
			TechniqueEffectEntity.spawn(level, user, TechniqueEffectEntity.VisualVariant.THUNDER_SIGIL, user.position().add(0.0D, 1.0D, 0.0D), look, 10, 1.6F);
			user.setDeltaMovement(look.x * 2.4D, Math.max(look.y, 0.2D), look.z * 2.4D);
			user.hurtMarked = true;
			user.addEffect(new MobEffectInstance(MobEffects.SPEED, 100, 2));
			DamageSource source = damage(user, level);
			AABB area = user.getBoundingBox().expandTowards(look.scale(5.0)).inflate(1.0D);
			for (LivingEntity target : targets(user, level, area)) {
				if (target.hurtServer(level, source, TechniqueMastery.scaleActiveTechniqueDamage(6.0F))) {
					level.sendParticles(ParticleTypes.ELECTRIC_SPARK, target.getX(), target.getY() + 1.0D, target.getZ(), 10, 0.3D, 0.4D, 0.3D, 0.12D);
				}
			}
			sound(level, user, SoundEvents.BREEZE_SHOOT, 1.0F, 1.8F);
			for (int step = 0; step <= 5; step++) {
				Vec3 p = user.position().add(look.scale(step));
				level.sendParticles(ParticleTypes.ELECTRIC_SPARK, p.x, p.y + 0.8D, p.z, 6, 0.2D, 0.4D, 0.2D, 0.08D);
			}
		}
	},
	/**
	 * Single-target lightning. It picks the nearest visible target within 60 degrees over 6
	 * blocks. With none, it strikes a point 5 blocks ahead of the eyes instead. This technique
	 * plays no sound call of its own.
	 */
	LIGHTNING_PALM(FightingStyle.THUNDER, 45, 0, 300, 120, 324) {
		@Override protected void perform(LivingEntity user, ServerLevel level) {
			Vec3 look = user.getLookAngle();
			AABB area = user.getBoundingBox().expandTowards(look.scale(6.0)).inflate(1.5D);
			LivingEntity nearest = null;
			double bestDist = Double.MAX_VALUE;
			for (LivingEntity target : targets(user, level, area)) {
				Vec3 toward = target.position().subtract(user.position());
				if (toward.normalize().dot(look) >= 0.5D) {
					double d = toward.lengthSqr();
					if (d < bestDist) { bestDist = d; nearest = target; }
				}
			}
			if (nearest != null) {
				spawnTargetFx(level, user, nearest, TechniqueEffectEntity.VisualVariant.THUNDER_SIGIL, 12, 2.0F);
				if (nearest.hurtServer(level, damage(user, level), TechniqueMastery.scaleActiveTechniqueDamage(14.0F))) {
					// The bolt is created with visualOnly true, so in vanilla it is only a visual
					// and does not itself damage or ignite. It appears only when the
					// 14-base-damage hit lands.
					strikeLightning(level, nearest.position(), true);
				}
			} else {
				Vec3 p = user.getEyePosition().add(look.scale(5.0));
				TechniqueEffectEntity.spawn(level, user, TechniqueEffectEntity.VisualVariant.THUNDER_SIGIL, p, look, 12, 2.0F);
				strikeLightning(level, p, true);
			}
		}
	},
	/**
	 * A 5-block ring burst with zero push strength and a 0.8 lift floor, followed by Slowness III
	 * for 80 ticks.
	 */
	STORM_CIRCLE(FightingStyle.THUNDER, 55, 0, 400, 165, 729) {
		@Override protected void perform(LivingEntity user, ServerLevel level) {
			TechniqueEffectEntity.spawn(level, user, TechniqueEffectEntity.VisualVariant.STORM_RING, user.position().add(0.0D, 0.2D, 0.0D), horizontalAim(user), 18, 3.0F);
			AABB area = user.getBoundingBox().inflate(5.0D, 1.5D, 5.0D);
			DamageSource source = damage(user, level);
			for (LivingEntity target : targets(user, level, area)) {
				if (hurtAndKnockback(target, level, source, 8.0F, 0.0D, 0.0D, 0.0D, 0.8D)) {
					target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 80, 2));
				}
			}
			sound(level, user, SoundEvents.LIGHTNING_BOLT_THUNDER, 1.0F, 1.4F);
			ring(level, user, ParticleTypes.ELECTRIC_SPARK, 2.0D, 30, 0.5D);
			ring(level, user, ParticleTypes.ELECTRIC_SPARK, 3.5D, 44, 1.2D);
			ring(level, user, ParticleTypes.CLOUD, 5.0D, 40, 0.2D);
		}
	},
	/**
	 * Chain lightning around the user, limited to six landed hits.
	 */
	JUDGMENT_BOLT(FightingStyle.THUNDER, 70, 0, 800, 225, 1458) {
		@Override protected void perform(LivingEntity user, ServerLevel level) {
			AABB area = user.getBoundingBox().inflate(8.0D, 4.0D, 8.0D);
			DamageSource source = damage(user, level);
			int struck = 0;
			for (LivingEntity target : targets(user, level, area)) {
				// The check sits at the top of the loop, so once six hits have landed the
				// remaining targets are skipped. Targets whose hurtServer returned false do not
				// count toward the six.
				if (struck >= 6) break;
				if (target.hurtServer(level, source, TechniqueMastery.scaleActiveTechniqueDamage(10.0F))) {
					spawnTargetFx(level, user, target, TechniqueEffectEntity.VisualVariant.THUNDER_SIGIL, 16, 3.0F);
					strikeLightning(level, target.position(), true);
					struck++;
				}
			}
			// With no landed hits, a sigil and bolt are placed 4 blocks ahead of the eyes so the
			// cast is still visible.
			if (struck == 0) {
				Vec3 look = aim(user);
				Vec3 fallback = user.getEyePosition().add(look.scale(4.0D));
				TechniqueEffectEntity.spawn(level, user, TechniqueEffectEntity.VisualVariant.THUNDER_SIGIL, fallback, look, 16, 3.0F);
				strikeLightning(level, fallback, true);
			}
			ring(level, user, ParticleTypes.ELECTRIC_SPARK, 2.0D, 40, 1.0D);
		}
	},

	// =====================================================================
	// Blood Demon Style — drain, stamina
	// =====================================================================
	BLOOD_REND(FightingStyle.BLOOD_DEMON, 30, 0, 80, 60, 81) {
		// A frontal claw with lifesteal: 3 health for each target that takes damage. Two landed
		// hits heal 6.
		@Override protected void perform(LivingEntity user, ServerLevel level) {
			Vec3 look = aim(user);
			TechniqueEffectEntity.spawn(level, user, TechniqueEffectEntity.VisualVariant.BLOOD_CLAW, user.getEyePosition().add(look.scale(1.5)), look, 10, 2.2F);
			AABB area = user.getBoundingBox().expandTowards(look.scale(3.0)).inflate(1.0D);
			DamageSource source = damage(user, level);
			for (LivingEntity target : targets(user, level, area)) {
				Vec3 toward = target.position().subtract(user.position());
				if (toward.normalize().dot(look) >= 0.4D) {
					if (target.hurtServer(level, source, TechniqueMastery.scaleActiveTechniqueDamage(9.0F))) {
						healBody(user, 3.0F);
						bloodBurst(level, target);
					}
				}
			}
			sound(level, user, SoundEvents.PLAYER_ATTACK_SWEEP, 1.0F, 0.6F);
		}
	},
	CRIMSON_CHAINS(FightingStyle.BLOOD_DEMON, 40, 0, 240, 90, 162) {
		@Override protected void perform(LivingEntity user, ServerLevel level) {
			AABB area = user.getBoundingBox().inflate(4.5D, 1.5D, 4.5D);
			DamageSource source = damage(user, level);
			for (LivingEntity target : targets(user, level, area)) {
				if (target.hurtServer(level, source, TechniqueMastery.scaleActiveTechniqueDamage(5.0F))) {
					target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 120, 4));
					target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 120, 0));
					spawnTargetFx(level, user, target, TechniqueEffectEntity.VisualVariant.CRIMSON_CHAINS, 20, 2.2F);
					Vec3 diff = target.position().subtract(user.position());
					// f takes 0.2, 0.35, 0.5, 0.65, 0.8 and about 0.95. The next step passes 1.0,
					// so six particles run from near the user to near the target without touching
					// either end.
					for (double f = 0.2D; f <= 1.0D; f += 0.15D) {
						Vec3 p = user.position().add(diff.scale(f));
						level.sendParticles(RED_DUST, p.x, p.y + 1.0D, p.z, 2, 0.05D, 0.05D, 0.05D, 0.0D);
					}
				}
			}
			sound(level, user, SoundEvents.WITHER_SKELETON_AMBIENT, 1.0F, 0.6F);
		}
	},
	/**
	 * Single-target drain within 60 degrees over 4 blocks. A landed 12-base-damage hit applies
	 * Wither II for 120 ticks and heals the user 4.
	 */
	HEMORRHAGE(FightingStyle.BLOOD_DEMON, 50, 0, 300, 120, 324) {
		@Override protected void perform(LivingEntity user, ServerLevel level) {
			Vec3 look = user.getLookAngle();
			AABB area = user.getBoundingBox().expandTowards(look.scale(4.0)).inflate(1.0D);
			LivingEntity nearest = null;
			double bestDist = Double.MAX_VALUE;
			for (LivingEntity target : targets(user, level, area)) {
				Vec3 toward = target.position().subtract(user.position());
				if (toward.normalize().dot(look) >= 0.5D) {
					double d = toward.lengthSqr();
					if (d < bestDist) { bestDist = d; nearest = target; }
				}
			}
			if (nearest != null) {
				spawnTargetFx(level, user, nearest, TechniqueEffectEntity.VisualVariant.BLOOD_CLAW, 12, 2.5F);
				if (nearest.hurtServer(level, damage(user, level), TechniqueMastery.scaleActiveTechniqueDamage(12.0F))) {
					nearest.addEffect(new MobEffectInstance(MobEffects.WITHER, 120, 1));
					healBody(user, 4.0F);
					bloodBurst(level, nearest);
					bloodBurst(level, nearest);
				}
			}
			sound(level, user, SoundEvents.WITHER_AMBIENT, 0.8F, 1.3F);
		}
	},
	BLOOD_FRENZY(FightingStyle.BLOOD_DEMON, 55, 0, 700, 165, 729) {
		@Override protected void perform(LivingEntity user, ServerLevel level) {
			user.hurtServer(level, level.damageSources().magic(), 4.0F);
			user.addEffect(new MobEffectInstance(MobEffects.STRENGTH, 300, 1));
			user.addEffect(new MobEffectInstance(MobEffects.SPEED, 300, 1));
			user.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 300, 0));
			TechniqueEffectEntity.spawn(level, user, TechniqueEffectEntity.VisualVariant.BLOOD_MOON, user.position().add(0.0D, 1.5D, 0.0D), horizontalAim(user), 20, 1.8F);
			sound(level, user, SoundEvents.RAVAGER_ROAR, 1.0F, 0.6F);
			// Two rings at the same 1.5 radius, at heights 0.5 and 1.5, stack into a short red
			// column.
			ring(level, user, RED_DUST, 1.5D, 30, 0.5D);
			ring(level, user, RED_DUST, 1.5D, 30, 1.5D);
		}
	},
	/**
	 * Execution with lifesteal. The nearest target within a 0.4 cone over 5 blocks takes 22 base
	 * damage, and the user heals half of the health the target actually lost.
	 */
	CRIMSON_EXECUTION(FightingStyle.BLOOD_DEMON, 75, 0, 900, 225, 1458) {
		@Override protected void perform(LivingEntity user, ServerLevel level) {
			Vec3 look = user.getLookAngle();
			AABB area = user.getBoundingBox().expandTowards(look.scale(5.0)).inflate(1.2D);
			LivingEntity nearest = null;
			double bestDist = Double.MAX_VALUE;
			for (LivingEntity target : targets(user, level, area)) {
				Vec3 toward = target.position().subtract(user.position());
				if (toward.normalize().dot(look) >= 0.4D) {
					double d = toward.lengthSqr();
					if (d < bestDist) { bestDist = d; nearest = target; }
				}
			}
			if (nearest != null) {
				spawnTargetFx(level, user, nearest, TechniqueEffectEntity.VisualVariant.BLOOD_CLAW, 12, 3.0F);
				TechniqueEffectEntity.spawn(level, user, TechniqueEffectEntity.VisualVariant.BLOOD_MOON, targetCenter(nearest), attackDirection(user, nearest), 16, 2.6F);
				// The target's health is read through BodyHealthService.effectiveCurrent before
				// and after the hit, so the heal reflects the real loss rather than the requested
				// damage.
				double before = BodyHealthService.effectiveCurrent(nearest);
				if (nearest.hurtServer(level, damage(user, level), TechniqueMastery.scaleActiveTechniqueDamage(22.0F))) {
					double after = BodyHealthService.effectiveCurrent(nearest);
					// If before is 30 and after is 8, the user heals 11. Math.max stops a rise in
					// the target's health from producing a negative heal.
					healBody(user, (float) (Math.max(0.0D, before - after) * 0.5D));
					for (int i = 0; i < 5; i++) bloodBurst(level, nearest);
					level.sendParticles(ParticleTypes.EXPLOSION, nearest.getX(), nearest.getY() + 1.0D, nearest.getZ(), 2, 0.3D, 0.5D, 0.3D, 0.0D);
				}
			}
			sound(level, user, SoundEvents.GENERIC_EXPLODE.value(), 0.8F, 0.5F);
			sound(level, user, SoundEvents.WITHER_SKELETON_AMBIENT, 1.2F, 0.5F);
		}
	},

	// =====================================================================
	// Void Style — reality manipulation, Qi
	// =====================================================================
	VOID_SLASH(FightingStyle.VOID, 0, 30, 90, 60, 81) {
		// Void cut: pierceLine with a 6-block range, 8 base damage and no wither.
		@Override protected void perform(LivingEntity user, ServerLevel level) {
			Vec3 look = aim(user);
			TechniqueEffectEntity.spawn(level, user, TechniqueEffectEntity.VisualVariant.VOID_CRESCENT, user.getEyePosition().add(look.scale(1.6)), look, 10, 2.2F);
			pierceLine(user, level, 6.0, 8.0F, 0, ParticleTypes.REVERSE_PORTAL);
			sound(level, user, SoundEvents.ENDERMAN_TELEPORT, 1.0F, 0.6F);
		}
	},
	/**
	 * Short teleport along the aim, stopped by solid blocks. No entity is hit.
	 */
	BLINK_STEP(FightingStyle.VOID, 0, 40, 160, 90, 162) {
		@Override protected void perform(LivingEntity user, ServerLevel level) {
			Vec3 look = aim(user);
			Vec3 from = user.getEyePosition();
			Vec3 to = from.add(look.scale(9.0D));
			// The ray runs 9 blocks from the eyes and checks block colliders only, ignoring
			// fluids.
			BlockHitResult hit = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, user));
			// On a block hit, the destination backs off 0.8 along the aim from the impact point so
			// the user is not placed inside the block. On a miss it is the full 9 blocks.
			Vec3 dest = hit.getType() == HitResult.Type.MISS ? to : hit.getLocation().subtract(look.scale(0.8D));
			level.sendParticles(ParticleTypes.PORTAL, user.getX(), user.getY() + 1.0D, user.getZ(), 30, 0.4D, 0.8D, 0.4D, 0.1D);
			TechniqueEffectEntity.spawn(level, user, TechniqueEffectEntity.VisualVariant.VOID_RIFT, user.position().add(0.0D, 1.0D, 0.0D), look, 10, 1.5F);
			// dest is an eye position, so eye height is subtracted to get the feet position, plus
			// a 0.2 lift. With dest.y of 70 and an eye height of 1.62, the feet land at 68.58.
			user.teleportTo(dest.x, dest.y - user.getEyeHeight() + 0.2D, dest.z);
			sound(level, user, SoundEvents.ENDERMAN_TELEPORT, 1.0F, 1.0F);
			// Departure particles were sent before the teleport and arrival particles after it, so
			// the two bursts mark both ends.
			level.sendParticles(ParticleTypes.PORTAL, dest.x, dest.y, dest.z, 30, 0.4D, 0.8D, 0.4D, 0.1D);
			TechniqueEffectEntity.spawn(level, user, TechniqueEffectEntity.VisualVariant.VOID_RIFT, dest, look, 10, 1.5F);
		}
	},
	/**
	 * Implosion. pull points from the target to the user, and its negation goes to knockback,
	 * which pushes opposite its input, so targets are drawn toward the user with strength 0.9.
	 */
	NULL_SPHERE(FightingStyle.VOID, 0, 50, 300, 120, 324) {
		@Override protected void perform(LivingEntity user, ServerLevel level) {
			TechniqueEffectEntity.spawn(level, user, TechniqueEffectEntity.VisualVariant.VOID_RIFT, user.position().add(0.0D, 1.0D, 0.0D), horizontalAim(user), 16, 2.0F);
			AABB area = user.getBoundingBox().inflate(4.5D, 1.5D, 4.5D);
			DamageSource source = damage(user, level);
			for (LivingEntity target : targets(user, level, area)) {
				Vec3 pull = user.position().subtract(target.position()).normalize();
				if (hurtAndKnockback(target, level, source, 8.0F, 0.9D, -pull.x, -pull.z, 0.2D)) {
					// Darkness for 100 ticks, only on a landed hit.
					target.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 100, 0));
				}
			}
			sound(level, user, SoundEvents.ENDERMAN_TELEPORT, 1.2F, 0.4F);
			ring(level, user, ParticleTypes.REVERSE_PORTAL, 3.0D, 40, 1.0D);
			ring(level, user, ParticleTypes.WITCH, 2.0D, 20, 0.5D);
		}
	},
	/**
	 * A self-buff with no targets: Invisibility, Resistance II and Speed II for 200 ticks.
	 */
	VOID_SHROUD(FightingStyle.VOID, 0, 60, 700, 165, 729) {
		@Override protected void perform(LivingEntity user, ServerLevel level) {
			user.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 200, 0));
			user.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 200, 1));
			user.addEffect(new MobEffectInstance(MobEffects.SPEED, 200, 1));
			TechniqueEffectEntity.spawn(level, user, TechniqueEffectEntity.VisualVariant.VOID_RIFT, user.position().add(0.0D, 1.0D, 0.0D), horizontalAim(user), 24, 2.2F);
			sound(level, user, SoundEvents.ILLUSIONER_MIRROR_MOVE, 1.0F, 0.5F);
			ring(level, user, ParticleTypes.REVERSE_PORTAL, 1.0D, 30, 0.3D);
			ring(level, user, ParticleTypes.REVERSE_PORTAL, 1.0D, 30, 1.5D);
			level.sendParticles(ParticleTypes.LARGE_SMOKE, user.getX(), user.getY() + 1.0D, user.getZ(), 24, 0.4D, 0.8D, 0.4D, 0.02D);
		}
	},
	/**
	 * Large implosion: a box of 6.5 by 2.5 by 6.5, 14 base damage and a 2.2 pull toward the user.
	 * Landed hits add Darkness and Wither.
	 */
	EVENT_HORIZON(FightingStyle.VOID, 0, 90, 900, 225, 1458) {
		@Override protected void perform(LivingEntity user, ServerLevel level) {
			TechniqueEffectEntity.spawn(level, user, TechniqueEffectEntity.VisualVariant.VOID_RIFT, user.position().add(0.0D, 1.0D, 0.0D), horizontalAim(user), 30, 3.4F);
			AABB area = user.getBoundingBox().inflate(6.5D, 2.5D, 6.5D);
			DamageSource source = damage(user, level);
			for (LivingEntity target : targets(user, level, area)) {
				Vec3 pull = user.position().subtract(target.position()).normalize();
				if (hurtAndKnockback(target, level, source, 14.0F, 2.2D, -pull.x, -pull.z, 0.3D)) {
					target.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 160, 0));
					target.addEffect(new MobEffectInstance(MobEffects.WITHER, 100, 0));
				}
			}
			sound(level, user, SoundEvents.GENERIC_EXPLODE.value(), 1.0F, 0.4F);
			sound(level, user, SoundEvents.ENDERMAN_TELEPORT, 1.5F, 0.3F);
			level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, user.getX(), user.getY() + 1.0D, user.getZ(), 1, 0.0D, 0.0D, 0.0D, 0.0D);
			// Rings shrink inward from radius 6 by 1.25 at a time: 6, 4.75, 3.5, 2.25 and 1.0,
			// with 60, 47, 35, 22 and 10 points after the int cast.
			for (double r = 6.0D; r >= 1.0D; r -= 1.25D) ring(level, user, ParticleTypes.REVERSE_PORTAL, r, (int) (r * 10), 1.0D);
			level.sendParticles(ParticleTypes.PORTAL, user.getX(), user.getY() + 1.2D, user.getZ(), 80, 0.3D, 0.8D, 0.3D, 0.5D);
		}
	},

	// =====================================================================
	// Ultimate Techniques
	// =====================================================================
	PHOENIX_IMMORTAL(FightingStyle.PHOENIX, 0, 90, 1600, 250, 3000) {
		// Ultimate self-revival and fire blast. lb comes from the player's limitBreaks and is 0
		// for non-players. It scales the visual size, buff strength, radius, damage and rebirth
		// time.
		@Override protected void perform(LivingEntity user, ServerLevel level) {
			int lb = user instanceof Player p ? MartialData.get(p).limitBreaks : 0;
			Vec3 facing = horizontalAim(user);
			TechniqueEffectEntity phoenix = TechniqueEffectEntity.spawn(level, user, TechniqueEffectEntity.VisualVariant.PHOENIX_BLAZE, user.position().add(0.0D, 1.0D, 0.0D), facing, 40, 4.5F + lb * 0.35F);
			TechniqueEffectEntity.spawn(level, user, TechniqueEffectEntity.VisualVariant.NOVA_RING, user.position().add(0.0D, 0.2D, 0.0D), facing, 22, 4.2F + lb * 0.25F);
			phoenix.thenFx(6, TechniqueEffectEntity.VisualVariant.NOVA_RING, new Vec3(0.0D, -0.8D, 0.0D), facing, 22, 5.0F + lb * 0.25F);
			// Restores the user fully before the buffs, so the Absorption and Resistance added
			// next stack on top of full health.
			restoreBodyAndLife(user);
			user.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 300, 2));
			user.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 800, 0));
			// Resistance amplifier 1+lb and Absorption amplifier 3+lb rise one level per limit
			// break.
			user.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 300, 1 + lb));
			user.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 600, 3 + lb));
			// At lb 1 the radius is 8 and base damage 22. The vertical inflation stays at 3
			// regardless of lb.
			double radius = 6.0D + lb * 2.0D;
			float dmg = 18.0F + lb * 4.0F;
			AABB area = user.getBoundingBox().inflate(radius, 3.0D, radius);
			DamageSource source = damage(user, level);
			for (LivingEntity target : targets(user, level, area)) {
				Vec3 away = target.position().subtract(user.position()).normalize();
				if (hurtAndKnockback(target, level, source, dmg, 2.2D, -away.x, -away.z, 0.7D)) {
					target.setRemainingFireTicks(200);
				}
			}
			if (user instanceof ServerPlayer self) {
				// Only server players get the rebirth state, which lasts 300+120*lb ticks, so 420
				// at lb 1.
				UltimateState.armRebirth(self, 300 + lb * 120, lb);
			}
			sound(level, user, SoundEvents.GENERIC_EXPLODE.value(), 1.4F, 0.8F);
			sound(level, user, SoundEvents.FIRECHARGE_USE, 1.2F, 0.9F);
			level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, user.getX(), user.getY() + 1.0D, user.getZ(), 2 + lb, 0.5D, 0.5D, 0.5D, 0.0D);
			// Flame rings every 1.5 blocks out to the radius, with r*14 points each.
			for (double r = 1.5D; r <= radius; r += 1.5D) ring(level, user, ParticleTypes.FLAME, r, (int) (r * 14), 1.0D);
			// 30 flame bursts stacked 0.3 apart rise to 8.7 blocks above the feet.
			for (int i = 0; i < 30; i++) level.sendParticles(ParticleTypes.FLAME, user.getX(), user.getY() + i * 0.3D, user.getZ(), 3, 0.3D, 0.1D, 0.3D, 0.02D);
		}
	},
	/**
	 * Ultimate storm. It grants speed and resistance, drops a visual bolt on the user, strikes
	 * every allowed target in range once, then starts a longer storm state for players.
	 */
	THUNDER_HEAVENS_JUDGMENT(FightingStyle.THUNDER, 90, 0, 1600, 250, 3000) {
		@Override protected void perform(LivingEntity user, ServerLevel level) {
			int lb = user instanceof Player p ? MartialData.get(p).limitBreaks : 0;
			Vec3 facing = horizontalAim(user);
			TechniqueEffectEntity.spawn(level, user, TechniqueEffectEntity.VisualVariant.STORM_RING, user.position().add(0.0D, 0.2D, 0.0D), facing, 28, 4.5F + lb * 0.25F);
			user.addEffect(new MobEffectInstance(MobEffects.SPEED, 220 + lb * 60, 2));
			user.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 220, lb));
			strikeLightning(level, user.position(), true);
			// The horizontal reach is 6+2*lb and the vertical reach stays 3. The 8.0 base damage
			// below does not grow with lb.
			AABB area = user.getBoundingBox().inflate(6.0D + lb * 2.0D, 3.0D, 6.0D + lb * 2.0D);
			DamageSource source = damage(user, level);
			boolean anchoredJudgment = false;
			for (LivingEntity target : targets(user, level, area)) {
				if (target.hurtServer(level, source, TechniqueMastery.scaleActiveTechniqueDamage(8.0F))) {
					// Only the first landed hit gets the large THUNDER_SIGIL. The flag stops more
					// sigils from being spawned on later targets.
					if (!anchoredJudgment) {
						spawnTargetFx(level, user, target, TechniqueEffectEntity.VisualVariant.THUNDER_SIGIL, 24, 4.2F + lb * 0.2F);
						anchoredJudgment = true;
					}
					target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 2));
				}
			}
			// If no target was hit, the sigil appears on the user instead so the cast is still
			// visible.
			if (!anchoredJudgment) TechniqueEffectEntity.spawn(level, user, TechniqueEffectEntity.VisualVariant.THUNDER_SIGIL, user.position().add(0.0D, 1.0D, 0.0D), facing, 24, 4.2F + lb * 0.2F);
			if (user instanceof ServerPlayer self) {
				// The storm state receives a duration of 120+40*lb ticks, lb, and the mastery
				// scale of a base of 1.0, computed here while the execution scope is still open.
				UltimateState.startStorm(self, 120 + lb * 40, lb, TechniqueMastery.scaleActiveTechniqueDamage(1.0F));
			}
			sound(level, user, SoundEvents.LIGHTNING_BOLT_THUNDER, 1.4F, 0.9F);
			ring(level, user, ParticleTypes.ELECTRIC_SPARK, 2.5D, 40, 1.2D);
		}
	},
	/**
	 * Ultimate blood burst. The user gets four buffs, then every allowed target in range takes
	 * 12+3*lb base damage and Wither II. The heal grows with each landed hit.
	 */
	BLOOD_MOON_ASCENSION(FightingStyle.BLOOD_DEMON, 90, 0, 1600, 250, 3000) {
		@Override protected void perform(LivingEntity user, ServerLevel level) {
			int lb = user instanceof Player p ? MartialData.get(p).limitBreaks : 0;
			Vec3 facing = horizontalAim(user);
			TechniqueEffectEntity.spawn(level, user, TechniqueEffectEntity.VisualVariant.BLOOD_MOON, user.position().add(0.0D, 2.5D, 0.0D), facing, 40, 4.0F + lb * 0.25F);
			TechniqueEffectEntity.spawn(level, user, TechniqueEffectEntity.VisualVariant.CRIMSON_CHAINS, user.position().add(0.0D, 1.0D, 0.0D), facing, 26, 3.0F + lb * 0.2F);
			user.addEffect(new MobEffectInstance(MobEffects.STRENGTH, 300 + lb * 80, 1 + lb));
			user.addEffect(new MobEffectInstance(MobEffects.SPEED, 300, 1));
			user.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 300, 1 + lb));
			user.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 200, 1));
			double radius = 5.0D + lb;
			float dmg = 12.0F + lb * 3.0F;
			AABB area = user.getBoundingBox().inflate(radius, 2.0D, radius);
			DamageSource source = damage(user, level);
			int hit = 0;
			for (LivingEntity target : targets(user, level, area)) {
				if (target.hurtServer(level, source, TechniqueMastery.scaleActiveTechniqueDamage(dmg))) {
					target.addEffect(new MobEffectInstance(MobEffects.WITHER, 120, 1));
					bloodBurst(level, target);
					hit++;
				}
			}
			// A base heal of 6 plus 3 per landed hit, so two hits at lb 0 heal 12. It runs even
			// when nothing was hit.
			healBody(user, 6.0F + 3.0F * hit);
			if (user instanceof ServerPlayer self) {
				UltimateState.startBloodMoon(self, 200 + lb * 60, lb, TechniqueMastery.scaleActiveTechniqueDamage(1.0F));
			}
			sound(level, user, SoundEvents.RAVAGER_ROAR, 1.2F, 0.5F);
			sound(level, user, SoundEvents.WITHER_SPAWN, 0.6F, 0.7F);
			// With radius 5 at lb 0, rings are drawn at 1.5, 3 and 4.5 with 15, 30 and 45 points.
			for (double r = 1.5D; r <= radius; r += 1.5D) ring(level, user, RED_DUST, r, (int) (r * 10), 0.5D);
		}
	},
	/**
	 * Ultimate singularity. It does no direct damage here. It places a rift 4 blocks ahead of the
	 * eyes, and any ongoing effect is left to the singularity state, which only server players
	 * receive.
	 */
	VOID_OBLIVION(FightingStyle.VOID, 0, 90, 1600, 250, 3000) {
		@Override protected void perform(LivingEntity user, ServerLevel level) {
			int lb = user instanceof Player p ? MartialData.get(p).limitBreaks : 0;
			Vec3 look = aim(user);
			Vec3 center = user.getEyePosition().add(look.scale(4.0D));
			// The rift's lifetime of 80+30*lb ticks is the same duration passed to
			// startSingularity, so the visual and the state last equally long.
			TechniqueEffectEntity.spawn(level, user, TechniqueEffectEntity.VisualVariant.VOID_RIFT, center, look, 80 + lb * 30, 4.5F + lb * 0.35F);
			user.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 200, 1));
			if (user instanceof ServerPlayer self) {
				UltimateState.startSingularity(self, 80 + lb * 30, lb, center, TechniqueMastery.scaleActiveTechniqueDamage(1.0F));
			}
			sound(level, user, SoundEvents.ENDERMAN_TELEPORT, 1.4F, 0.3F);
			sound(level, user, SoundEvents.WARDEN_SONIC_BOOM, 0.7F, 0.6F);
			level.sendParticles(ParticleTypes.REVERSE_PORTAL, center.x, center.y, center.z, 8, 0.25D, 0.25D, 0.25D, 0.08D);
		}
	},

	// =====================================================================
	// Advanced techniques — stronger versions with deeper effects.
	// =====================================================================
	TIGER_ASSAULT(FightingStyle.TIGER, 50, 0, 600, 180, 1200) {
		// Advanced tiger charge. The dash is set first, then a 4-block box ahead is hit with a 0.2
		// dot cutoff (about 78 degrees), so almost anything in front qualifies.
		@Override protected void perform(LivingEntity user, ServerLevel level) {
			Vec3 look = aim(user);
			user.setDeltaMovement(look.x * 1.4D, Math.max(look.y, 0.2D), look.z * 1.4D);
			user.hurtMarked = true;
			AABB area = user.getBoundingBox().expandTowards(look.scale(4.0)).inflate(1.5D);
			DamageSource source = damage(user, level);
			for (LivingEntity target : targets(user, level, area)) {
				// Targets at or beyond about 78 degrees off the aim are skipped. The vector runs
				// feet to feet, so the aim's pitch counts here too.
				if (target.position().subtract(user.position()).normalize().dot(look) < 0.2D) continue;
				if (hurtAndKnockback(target, level, source, 14.0F, 1.4D, -look.x, -look.z, 0.4D)) {
					spawnTargetFx(level, user, target, TechniqueEffectEntity.VisualVariant.TIGER_CLAW, 8, 2.0F);
					target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 2));
				}
			}
			// The roar effect is spawned after the hits and anchored at the eyes.
			TechniqueEffectEntity.spawn(level, user, TechniqueEffectEntity.VisualVariant.TIGER_ROAR, user.getEyePosition().add(look.scale(1.2)), look, 16, 3.0F);
			sound(level, user, SoundEvents.RAVAGER_ROAR, 1.0F, 1.2F);
			arc(level, user, ParticleTypes.CRIT, 2.5D, 30);
		}
	},
	/**
	 * Advanced crane spin. Two wing effects, one along the facing and one turned 90 degrees by
	 * quarterTurn, form a cross. Nearby targets are lifted by the 0.8 floor without any horizontal
	 * push.
	 */
	CRANE_CYCLONE(FightingStyle.CRANE, 50, 0, 600, 180, 1200) {
		@Override protected void perform(LivingEntity user, ServerLevel level) {
			Vec3 facing = horizontalAim(user);
			TechniqueEffectEntity.spawn(level, user, TechniqueEffectEntity.VisualVariant.CRANE_WING, user.position().add(0.0D, 1.0D, 0.0D), facing, 30, 3.2F);
			TechniqueEffectEntity.spawn(level, user, TechniqueEffectEntity.VisualVariant.CRANE_WING, user.position().add(0.0D, 1.0D, 0.0D), quarterTurn(facing), 30, 3.2F);
			AABB area = user.getBoundingBox().inflate(4.0D, 1.5D, 4.0D);
			DamageSource source = damage(user, level);
			for (LivingEntity target : targets(user, level, area)) {
				if (hurtAndKnockback(target, level, source, 10.0F, 0.0D, 0.0D, 0.0D, 0.8D)) target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 60, 1));
			}
			// Resistance II for 100 ticks and a lift of at least 0.4 are applied after the hits.
			user.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 100, 1));
			Vec3 motion = user.getDeltaMovement();
			user.setDeltaMovement(motion.x, Math.max(motion.y, 0.4D), motion.z);
			user.hurtMarked = true;
			sound(level, user, SoundEvents.BREEZE_JUMP, 1.0F, 1.2F);
			ring(level, user, ParticleTypes.CLOUD, 2.5D, 30, 0.3D);
			ring(level, user, ParticleTypes.CLOUD, 4.0D, 40, 0.3D);
		}
	},
	/**
	 * A bigger DRAGON_BREATH: denser, wider particles, a looser 0.4 cone, 14 base damage and 140
	 * ticks of burn, plus a NOVA_RING queued on the flame effect.
	 */
	DRAGON_INFERNO(FightingStyle.DRAGON, 0, 50, 600, 180, 1200) {
		@Override protected void perform(LivingEntity user, ServerLevel level) {
			Vec3 look = aim(user);
			Vec3 eye = user.getEyePosition();
			TechniqueEffectEntity inferno = TechniqueEffectEntity.spawn(level, user, TechniqueEffectEntity.VisualVariant.DRAGON_FLAME, eye.add(look.scale(2.0D)), look, 26, 3.4F);
			inferno.thenFx(10, TechniqueEffectEntity.VisualVariant.NOVA_RING, look.scale(4.0D), horizontalAim(user), 20, 3.8F);
			for (int step = 1; step <= 6; step++) {
				Vec3 p = eye.add(look.scale(step));
				// 14 particles per step, with spread 0.2 times the step, reaching 1.2 at step 6.
				level.sendParticles(ParticleTypes.FLAME, p.x, p.y, p.z, 14, 0.2D * step, 0.2D * step, 0.2D * step, 0.03D);
			}
			AABB area = user.getBoundingBox().expandTowards(look.scale(6.0)).inflate(1.8D);
			DamageSource source = damage(user, level);
			for (LivingEntity target : targets(user, level, area)) {
				Vec3 toward = target.position().add(0.0D, target.getBbHeight() / 2.0F, 0.0D).subtract(eye);
				if (toward.normalize().dot(look) >= 0.4D) {
					if (target.hurtServer(level, source, TechniqueMastery.scaleActiveTechniqueDamage(14.0F))) target.setRemainingFireTicks(140);
				}
			}
			sound(level, user, SoundEvents.ENDER_DRAGON_SHOOT, 0.8F, 1.0F);
			sound(level, user, SoundEvents.FIRECHARGE_USE, 1.0F, 0.7F);
		}
	},
	/**
	 * Triple fang volley. side is the horizontal perpendicular from quarterTurn. The first fang is
	 * shifted -0.8 along it, and two more fangs are chained with thenFx using side offsets of 0.8
	 * and 1.6.
	 */
	SERPENT_BARRAGE(FightingStyle.SERPENT, 50, 0, 600, 180, 1200) {
		@Override protected void perform(LivingEntity user, ServerLevel level) {
			Vec3 look = aim(user);
			Vec3 side = quarterTurn(horizontalAim(user));
			Vec3 origin = user.getEyePosition().add(look.scale(2.0D));
			TechniqueEffectEntity first = TechniqueEffectEntity.spawn(level, user, TechniqueEffectEntity.VisualVariant.SERPENT_FANG, origin.add(side.scale(-0.8D)), look, 12, 2.0F);
			// thenFx returns an object that thenFx can be called on again, which is why the second
			// follow-up chains directly.
			first.thenFx(4, TechniqueEffectEntity.VisualVariant.SERPENT_FANG, side.scale(0.8D), look, 12, 2.0F)
					.thenFx(8, TechniqueEffectEntity.VisualVariant.SERPENT_FANG, side.scale(1.6D), look, 12, 2.0F);
			AABB area = user.getBoundingBox().expandTowards(look.scale(4.0)).inflate(1.2D);
			DamageSource source = damage(user, level);
			for (LivingEntity target : targets(user, level, area)) {
				// Targets below a 0.3 dot to the aim (about 72.5 degrees off) are skipped.
				if (target.position().subtract(user.position()).normalize().dot(look) < 0.3D) continue;
				if (target.hurtServer(level, source, TechniqueMastery.scaleActiveTechniqueDamage(11.0F))) {
					// Poison III for 140 ticks and Weakness II for 120 ticks on each landed hit.
					target.addEffect(new MobEffectInstance(MobEffects.POISON, 140, 2));
					target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 120, 1));
					level.sendParticles(ParticleTypes.SNEEZE, target.getX(), target.getY() + 1.0D, target.getZ(), 12, 0.3D, 0.4D, 0.3D, 0.05D);
				}
			}
			sound(level, user, SoundEvents.SPIDER_AMBIENT, 1.0F, 1.6F);
		}
	},
	/**
	 * Spinning spear. A 4.5-block ring hit pushes targets outward at 1.4. A NOVA_RING, lowered 0.8
	 * from the lance effect, is chained onto it.
	 */
	WHIRLWIND_LANCE(FightingStyle.DEMON_SPEAR, 55, 0, 600, 180, 1200) {
		@Override protected void perform(LivingEntity user, ServerLevel level) {
			Vec3 facing = horizontalAim(user);
			TechniqueEffectEntity lance = TechniqueEffectEntity.spawn(level, user, TechniqueEffectEntity.VisualVariant.PHANTOM_LANCE, user.position().add(0.0D, 1.0D, 0.0D), facing, 24, 3.0F);
			lance.thenFx(20, TechniqueEffectEntity.VisualVariant.NOVA_RING, new Vec3(0.0D, -0.8D, 0.0D), facing, 18, 3.0F);
			AABB area = user.getBoundingBox().inflate(4.5D, 1.2D, 4.5D);
			DamageSource source = damage(user, level);
			for (LivingEntity target : targets(user, level, area)) {
				Vec3 away = target.position().subtract(user.position()).normalize();
				if (hurtAndKnockback(target, level, source, 13.0F, 1.4D, -away.x, -away.z, 0.4D)) target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 80, 2));
			}
			sound(level, user, SoundEvents.PLAYER_ATTACK_SWEEP, 1.2F, 0.6F);
			ring(level, user, ParticleTypes.SWEEP_ATTACK, 3.0D, 14, 0.6D);
			ring(level, user, ParticleTypes.CRIT, 4.0D, 30, 0.4D);
		}
	},
	/**
	 * Area blind, then vanish. The hits run before the user turns invisible, so targets are chosen
	 * while the user is still visible.
	 */
	SHADOW_SHROUD(FightingStyle.SHADOW, 0, 50, 600, 180, 1200) {
		@Override protected void perform(LivingEntity user, ServerLevel level) {
			TechniqueEffectEntity.spawn(level, user, TechniqueEffectEntity.VisualVariant.VOID_RIFT, user.position().add(0.0D, 1.0D, 0.0D), horizontalAim(user), 30, 2.4F);
			AABB area = user.getBoundingBox().inflate(4.0D, 1.5D, 4.0D);
			DamageSource source = damage(user, level);
			for (LivingEntity target : targets(user, level, area)) {
				if (target.hurtServer(level, source, TechniqueMastery.scaleActiveTechniqueDamage(10.0F))) {
					target.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 120, 0));
					// Darkness for 120 ticks and Blindness for 80 ticks, on landed hits only.
					target.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 80, 0));
				}
			}
			user.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 120, 0));
			user.addEffect(new MobEffectInstance(MobEffects.SPEED, 120, 1));
			sound(level, user, SoundEvents.ILLUSIONER_MIRROR_MOVE, 1.0F, 0.7F);
			ring(level, user, ParticleTypes.LARGE_SMOKE, 2.5D, 30, 0.5D);
			level.sendParticles(ParticleTypes.LARGE_SMOKE, user.getX(), user.getY() + 1.0D, user.getZ(), 24, 0.4D, 0.8D, 0.4D, 0.02D);
		}
	};

	/**
	 * Used by ofStyle to group techniques by style.
	 */
	private final FightingStyle style;
	/**
	 * The stamina paid by the caller before execute. Qi techniques set it to 0.
	 */
	private final int staminaCost;
	/**
	 * The Qi (energy) paid by the caller. Stamina techniques set it to 0.
	 */
	private final int energyCost;
	/**
	 * Cooldown in ticks at 20 per second, so 80 is 4 seconds.
	 */
	private final int cooldownTicks;
	/**
	 * The stat total required to learn or use the technique, exposed through requiredStatTotal.
	 */
	private final int requiredStatTotal;
	/**
	 * The unadjusted price. priceCopper ignores this field and asks MentorPricing instead.
	 */
	private final int basePriceCopper;

	/**
	 * The argument order is style, stamina, energy, cooldown, stat total, price. TIGER_PALM reads
	 * as Tiger style, 25 stamina, 0 Qi, 80-tick cooldown, 15 stats and 30 copper.
	 */
	Technique(FightingStyle style, int staminaCost, int energyCost, int cooldownTicks, int requiredStatTotal, int priceCopper) {
		this.style = style;
		this.staminaCost = staminaCost;
		this.energyCost = energyCost;
		this.cooldownTicks = cooldownTicks;
		this.requiredStatTotal = requiredStatTotal;
		this.basePriceCopper = priceCopper;
	}

	/** Executes the technique's effect. Costs and cooldowns are paid by the caller. */
	public final void execute(LivingEntity user, ServerLevel level) {
		// A player blocked by LegendaryArtifactRuntime returns before the swing, so the cast shows
		// no animation or effect.
		if (user instanceof ServerPlayer self && LegendaryArtifactRuntime.blocksTechnique(self, this)) return;
		// Plays the main-hand swing, which is broadcast to observers because of the true flag.
		user.swing(InteractionHand.MAIN_HAND, true);
		if (user instanceof ServerPlayer self) {
			// try-with-resources closes the mastery scope even if perform throws. The
			// TechniqueMastery scaling calls inside perform run while the scope for this technique
			// is open.
			try (TechniqueMastery.Scope ignored = TechniqueMastery.execution(self, TechniqueMastery.key(this))) {
				perform(user, level);
			}
		} else {
			// Non-player users such as NPCs run perform without any mastery scope.
			perform(user, level);
		}
	}

	/**
	 * Each constant body implements the effect. Within this enum it is reached through execute.
	 */
	protected abstract void perform(LivingEntity user, ServerLevel level);

	/**
	 * Gives player users a player-attack source and other users a mob-attack source, so damage is
	 * attributed to the caster.
	 */
	protected DamageSource damage(LivingEntity user, ServerLevel level) {
		return user instanceof Player player
				? level.damageSources().playerAttack(player)
				: level.damageSources().mobAttack(user);
	}

	/**
	 * Static enum fields are initialised after the constants. This is still usable in the constant
	 * bodies because it is read only inside perform at run time, never in a constant's
	 * construction. The int is the colour argument and 1.2F the particle scale.
	 */
	protected static final DustParticleOptions RED_DUST =
			new DustParticleOptions(0xC00000, 1.2F);

	/** Unit aim vector, pitch included; falls back to +Z when the look vector is degenerate. */
	private static Vec3 aim(LivingEntity user) {
		// The squared-length check catches a zero look vector before normalize. Otherwise the
		// result is a unit vector.
		Vec3 look = user.getLookAngle();
		return look.lengthSqr() < 1.0E-8 ? new Vec3(0.0D, 0.0D, 1.0D) : look.normalize();
	}

	/**
	 * The aim flattened to the horizontal plane and normalised. Looking straight up or down leaves
	 * almost no horizontal part, so the heading falls back to the yaw.
	 */
	private static Vec3 horizontalAim(LivingEntity user) {
		Vec3 look = aim(user);
		Vec3 flat = new Vec3(look.x, 0.0D, look.z);
		if (flat.lengthSqr() >= 1.0E-8) return flat.normalize();
		double yaw = Math.toRadians(user.getYRot());
		// This follows Minecraft's yaw convention. Yaw 0 gives +Z, and yaw 90 gives -X, written
		// (-1, 0, 0).
		return new Vec3(-Math.sin(yaw), 0.0D, Math.cos(yaw));
	}

	/** {@code direction} turned 90 degrees around the vertical axis (used for crossing wing curves). */
	private static Vec3 quarterTurn(Vec3 direction) {
		// Maps (x, y, z) to (-z, y, x), keeping y. For example (0, 0, 1) becomes (-1, 0, 0). A
		// zero input falls back to +X.
		Vec3 turned = new Vec3(-direction.z, direction.y, direction.x);
		return turned.lengthSqr() < 1.0E-8 ? new Vec3(1.0D, 0.0D, 0.0D) : turned.normalize();
	}

	private static Vec3 targetCenter(LivingEntity target) {
		// The point at half the target's bounding-box height, used to aim visuals at the body
		// rather than the feet.
		return target.position().add(0.0D, target.getBbHeight() * 0.5D, 0.0D);
	}

	/**
	 * The unit vector from the user's eyes to the target's centre, falling back to the aim when
	 * the two points coincide.
	 */
	private static Vec3 attackDirection(LivingEntity user, LivingEntity target) {
		Vec3 direction = targetCenter(target).subtract(user.getEyePosition());
		return direction.lengthSqr() < 1.0E-8 ? aim(user) : direction.normalize();
	}

	private static void spawnTargetFx(ServerLevel level, LivingEntity user, LivingEntity target, TechniqueEffectEntity.VisualVariant variant, int lifetimeTicks, float scale) {
		// Places the effect on the target's centre, facing the way the attack travels.
		TechniqueEffectEntity.spawn(level, user, variant, targetCenter(target), attackDirection(user, target), lifetimeTicks, scale);
	}

	/**
	 * Server players heal through BodyHealthService and other entities through vanilla heal, so
	 * technique heals follow the body-health system for players.
	 */
	static void healBody(LivingEntity entity, float amount) {
		if (entity instanceof ServerPlayer player) BodyHealthService.heal(player, amount);
		else entity.heal(amount);
	}

	static void restoreBodyAndLife(LivingEntity entity) {
		// Players get BodyHealthService.restoreBoth, and other entities are set straight to max
		// health.
		if (entity instanceof ServerPlayer player) BodyHealthService.restoreBoth(player);
		else entity.setHealth(entity.getMaxHealth());
	}

	/** Living entities in {@code area} that this user may physically affect. */
	protected List<LivingEntity> targets(LivingEntity user, ServerLevel level, AABB area) {
		// Keeps living entities in the box that are not the user, are alive, are not spectators,
		// are in the user's line of sight and pass allowedTarget. Blocks between caster and target
		// shield it.
		return level.getEntitiesOfClass(LivingEntity.class, area, e ->
				e != user && e.isAlive() && !e.isSpectator() && user.hasLineOfSight(e) && allowedTarget(user, e));
	}

	/** Whether {@code user} may hit {@code target}: allies, owned companions, children and spouses are spared. */
	public static boolean allowedTarget(LivingEntity user, LivingEntity target) {
		// Guards decide entirely through canUseTechniqueOn, and every rule below is skipped for
		// them.
		if (user instanceof GuardEntity guard) return guard.canUseTechniqueOn(target);
		// Player-versus-player is settled only by the duel check. An opponent in a duel can be hit
		// even if the team and companion rules below would spare them.
		if (user instanceof ServerPlayer caster
				&& target instanceof ServerPlayer other)
			return DuelManager.isOpponent(caster, other);
		// A faction NPC only hits players it is hostile to or currently targeting.
		if (target instanceof ServerPlayer player) {
			// Reached only when the user is not a ServerPlayer. A faction NPC may hit a player
			// only if it is hostile to that player or the player is its current mob target. Users
			// with faction NONE skip this rule.
			NpcFactionPolicy.Faction faction = NpcFactionPolicy.factionOf(user);
			boolean focusedOpponent = user instanceof Mob mob && mob.getTarget() == player;
			if (faction != NpcFactionPolicy.Faction.NONE && !focusedOpponent
					&& !NpcFactionPolicy.isHostileTo(user, player)) return false;
		}
		// Team alliance is checked in both directions, so either side declaring the alliance is
		// enough.
		if (user.isAlliedTo(target) || target.isAlliedTo(user)) return false;
		if (OwnedCompanions.allied(user, target)) return false;
		if (user instanceof Player player) {
			// A player never hits their own child or their own spouse.
			if (target instanceof ChildEntity child && player.getUUID().equals(child.getOwner())) return false;
			if (target instanceof CivilianEntity spouse && player.getUUID().equals(spouse.getSpouseOwner())) return false;
		}
		if (target instanceof Player player) {
			// The reverse rule: a player's child or spouse never hits that player.
			if (user instanceof ChildEntity child && player.getUUID().equals(child.getOwner())) return false;
			if (user instanceof CivilianEntity spouse && player.getUUID().equals(spouse.getSpouseOwner())) return false;
		}
		return true;
	}

	/**
	 * Scales the base damage, applies it, and only on a landed hit pushes the target and enforces
	 * a minimum upward speed. It returns whether the hit landed, which callers use to gate
	 * follow-up effects.
	 */
	protected boolean hurtAndKnockback(LivingEntity target, ServerLevel level, DamageSource source, float amount, double strength, double thrustX, double thrustZ, double verticalFloor) {
		float scaled = TechniqueMastery.scaleActiveTechniqueDamage(amount);
		// A rejected hit returns false before any knockback or lift is applied.
		if (!target.hurtServer(level, source, scaled)) return false;
		// The knockback call receives the same source and scaled amount that were used for the
		// damage.
		target.knockback(strength, thrustX, thrustZ, source, scaled);
		if (verticalFloor > 0.0D) {
			double kbResistance = Math.max(0.0D, Math.min(1.0D, target.getAttributeValue(
					Attributes.KNOCKBACK_RESISTANCE)));
			// The floor shrinks with knockback resistance, clamped to 0 through 1. A floor of 0.5
			// with 0.6 resistance gives 0.2. Full resistance gives 0, which still stops a falling
			// target's downward motion.
			double floor = verticalFloor * (1.0D - kbResistance);
			Vec3 motion = target.getDeltaMovement();
			// Only raises vertical speed and never lowers it. hurtMarked then pushes the change to
			// the client.
			if (motion.y < floor) {
				target.setDeltaMovement(motion.x, floor, motion.z);
				target.hurtMarked = true;
			}
		}
		return true;
	}

	protected void sound(ServerLevel level, LivingEntity user, SoundEvent sound, float volume, float pitch) {
		// A null player argument sends the sound to everyone nearby, the caster included, at the
		// user's feet in the PLAYERS category.
		level.playSound(null, user.getX(), user.getY(), user.getZ(), sound, SoundSource.PLAYERS, volume, pitch);
	}

	/** Damages every visible living entity inside a thin ray ahead of the user. */
	protected void pierceLine(LivingEntity user, ServerLevel level, double range, float amount, int witherTicks, ParticleOptions particle) {
		// The raw look is normalised and used without aim's fallback.
		Vec3 look = user.getLookAngle().normalize();
		Vec3 eye = user.getEyePosition();
		DamageSource source = damage(user, level);
		// One particle per whole block along the ray. The cast truncates the range, so a range of
		// 5 draws 5 particles and a range of 5.9 would also draw 5.
		for (int step = 1; step <= (int) range; step++) {
			Vec3 p = eye.add(look.scale(step));
			level.sendParticles(particle, p.x, p.y, p.z, 1, 0.05D, 0.05D, 0.05D, 0.0D);
		}
		// The box covers the full reach and is 0.8 wider all round, and the dot check below
		// narrows it to the ray.
		AABB area = user.getBoundingBox().expandTowards(look.scale(range)).inflate(0.8D);
		for (LivingEntity target : targets(user, level, area)) {
			Vec3 toward = target.position().add(0.0D, target.getBbHeight() / 2.0F, 0.0D).subtract(eye);
			// The vector runs from the eyes to the target's centre, and below 0.6 (about 53
			// degrees) the target is skipped, making this the narrowest cone in the file.
			if (toward.normalize().dot(look) < 0.6D) continue;
			// Wither is applied only when the hit lands and witherTicks is positive, so 0 turns it
			// off.
			if (target.hurtServer(level, source, TechniqueMastery.scaleActiveTechniqueDamage(amount)) && witherTicks > 0)
				target.addEffect(new MobEffectInstance(MobEffects.WITHER, witherTicks, 0));
		}
	}

	protected void strikeLightning(ServerLevel level, Vec3 pos, boolean visualOnly) {
		// create can return null, in which case nothing is spawned.
		LightningBolt bolt = EntityTypes.LIGHTNING_BOLT.create(level, EntitySpawnReason.TRIGGERED);
		if (bolt != null) {
			bolt.snapTo(pos.x, pos.y, pos.z);
			// Every caller here passes true, so the bolts are vanilla visual-only lightning.
			bolt.setVisualOnly(visualOnly);
			level.addFreshEntity(bolt);
		}
	}

	protected void bloodBurst(ServerLevel level, LivingEntity target) {
		// 14 red dust particles around the target's body, 1 block above the feet. Callers repeat
		// it for heavier bursts.
		level.sendParticles(RED_DUST, target.getX(), target.getY() + 1.0D, target.getZ(), 14, 0.35D, 0.5D, 0.35D, 0.0D);
	}

	/** Particle arc on the user's front, ~120 degrees wide. */
	protected void arc(ServerLevel level, LivingEntity user, ParticleOptions particle, double radius, int count) {
		Vec3 look = user.getLookAngle();
		// The starting angle comes from atan2(z, x), matching the cos-for-x, sin-for-z placement
		// below.
		double base = Math.atan2(look.z, look.x);
		for (int i = 0; i < count; i++) {
			// Angles run from base minus 60 degrees towards base plus 60. The last point stops one
			// step short, so with 24 points they sit 5 degrees apart.
			double angle = base - Math.PI / 3.0D + (Math.PI * 2.0D / 3.0D) * i / count;
			// Height rises by 0.6 times sin(pi*i/count), peaking mid-arc, so the arc bows upward
			// in front of the user.
			level.sendParticles(particle, user.getX() + Math.cos(angle) * radius, user.getY() + 1.0D + 0.6D * Math.sin(Math.PI * i / count), user.getZ() + Math.sin(angle) * radius, 1, 0.05D, 0.05D, 0.05D, 0.01D);
		}
	}

	/** Particle ring around the user, {@code yOffset} above the feet. */
	protected void ring(ServerLevel level, LivingEntity user, ParticleOptions particle, double radius, int count, double yOffset) {
		for (int i = 0; i < count; i++) {
			// count evenly spaced points over a full turn, so 24 points sit 15 degrees apart. The
			// points follow world axes and do not turn with the user's facing.
			double angle = 2.0D * Math.PI * i / count;
			level.sendParticles(particle, user.getX() + Math.cos(angle) * radius, user.getY() + yOffset, user.getZ() + Math.sin(angle) * radius, 1, 0.05D, 0.05D, 0.05D, 0.01D);
		}
	}

	public FightingStyle style() {
		return style;
	}

	public int staminaCost() {
		return staminaCost;
	}

	public int energyCost() {
		return energyCost;
	}

	public int cooldownTicks() {
		return cooldownTicks;
	}

	/**
	 * Whether the technique aims at a locked target. Exceptions are abilities whose effect
	 * needs no target or centers on the caster.
	 */
	public boolean usesLockAim() {
		// Every constant not listed returns true, including any new one. The eleven listed are
		// self-buffs, movement or self-centred ultimates.
		return switch (this) {
			case TIGER_FURY, WIND_STEP, BLINK_STEP, UMBRAL_VEIL,
					REBIRTH_FLAME, WINGS_OF_THE_PHOENIX, PHOENIX_IMMORTAL,
					BLOOD_FRENZY, BLOOD_MOON_ASCENSION,
					VOID_SHROUD, SHADOW_SHROUD -> false;
			default -> true;
		};
	}

	public int requiredStatTotal() {
		return requiredStatTotal;
	}

	/** Current mentor price in copper, as set by {@link MentorPricing}. */
	public int priceCopper() {
		// This can differ from basePriceCopper, since the value comes from MentorPricing.
		return MentorPricing.techniquePrice(this);
	}

	/** Base mentor price in copper. */
	public int basePriceCopper() {
		return basePriceCopper;
	}

	public static List<Technique> ofStyle(FightingStyle style) {
		// Returns techniques in declaration order, filtered by style, as a new unmodifiable list
		// on each call. A style with none gives an empty list.
		return Arrays.stream(values()).filter(t -> t.style() == style).toList();
	}

	/**
	 * Resolves a technique by enum name; the old capital-Qi names map to the CHI techniques.
	 * Returns null for unknown names.
	 */
	public static Technique byName(String name) {
		// The two legacy aliases match without regard to case. They are checked first because
		// valueOf only accepts exact constant names.
		if ("QI_FIREBALL".equalsIgnoreCase(name)) return CHI_FIREBALL;
		if ("QI_NOVA".equalsIgnoreCase(name)) return CHI_NOVA;
		try {
			// Enum valueOf needs the exact uppercase constant name. Any other string throws
			// IllegalArgumentException, which becomes null.
			return valueOf(name);
		} catch (IllegalArgumentException ignored) {
			return null;
		}
	}

	/** Lowercase id; the CHI techniques keep their qi_ ids. */
	public String commandName() {
		// Gives the lowercase constant name, except for the two CHI constants, which keep their
		// legacy qi_ ids.
		return switch (this) {
			case CHI_FIREBALL -> "qi_fireball";
			case CHI_NOVA -> "qi_nova";
			default -> name().toLowerCase(Locale.ROOT);
		};
	}

	public String translationKey() {
		// Built from commandName, so CHI_FIREBALL yields technique.martialarts.qi_fireball.
		return "technique.martialarts." + commandName();
	}

	public String descriptionKey() {
		// The same key as translationKey with a .desc suffix, for the description text.
		return "technique.martialarts." + commandName() + ".desc";
	}
}
