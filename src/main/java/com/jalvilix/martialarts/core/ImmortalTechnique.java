/*
 * Defines the catalogue of cultivation techniques that a player can cast on the server. Each
 * constant stores a realm requirement, stamina and energy costs, a cooldown in ticks and a path
 * affinity, and overrides perform with its own effect. A cast enters through execute, which may
 * stop early for a legendary artifact, swings the main hand and runs perform inside a
 * TechniqueMastery scope with the caster's MartialData. Some effects resolve at once: they damage
 * entities that the shared targets and validTarget filter admit, then apply status effects and
 * knockback. Others spawn a TechniqueEffectEntity and pass it to ImmortalTechniqueState or
 * TrackingTechniqueState, which carry the effect over later ticks. The gating and presentation
 * methods further down serve callers that decide what to list, unlock and allow.
 */
package com.jalvilix.martialarts.core;

import com.jalvilix.martialarts.entity.TechniqueEffectEntity;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Constructor arguments are required realm, stamina cost, energy cost, cooldown ticks and an
 * optional affinity that defaults to COMMON. For example, HEAVENLY_PALM(1, 12, 28, 100) needs
 * realm 1, costs 12 stamina and 28 energy, and has a 100-tick cooldown.
 */
public enum ImmortalTechnique {
    HEAVENLY_PALM(1, 12, 28, 100) {
        @Override protected void perform(ServerPlayer user, ServerLevel level, MartialData data) {
            // A lock-on aim direction of near-zero length falls back to the look angle, so
            // normalize never receives a zero vector.
            Vec3 direction = LockOnState.aimDirection(user);
            if (direction.lengthSqr() < 1.0e-6) direction = user.getLookAngle();
            direction = direction.normalize();
            Vec3 eye = user.getEyePosition();
            // Ray-casts up to 14 blocks against block colliders. The result stops 0.25 short of
            // any wall, which keeps the palm out of the block.
            double clippedDistance = clippedDistance(user, level, eye, direction, 14.0);
            // If a wall is closer than 0.35 blocks, no palm is spawned and no palm state starts.
            // Only a particle puff at least 0.05 ahead and a block sound are produced.
            if (clippedDistance < 0.35) {
                Vec3 impact = eye.add(direction.scale(Math.max(0.05, clippedDistance)));
                level.sendParticles(new DustParticleOptions(0xE8D89A, 1.1f),
                    impact.x, impact.y, impact.z, 8, 0.12, 0.12, 0.12, 0.02);
                sound(level, user, SoundEvents.SHIELD_BLOCK.value(), 0.85f, 0.72f);
                return;
            }
            // The palm spawns at most 1.8 blocks ahead and travels the rest of the clipped
            // distance. Its lifetime is that remaining distance at 0.6 per tick, rounded up, plus
            // 6, with a minimum of 6. With no wall: spawn at 1.8, 12.2 left, ceil(20.33) = 21 + 6
            // = 27 ticks. With a wall at 1.0: spawn at 1.0, 0 left, 6 ticks.
            double spawnDistance = Math.min(1.8, clippedDistance);
            double travelTime = Math.max(0.0, clippedDistance - spawnDistance);
            int palmLifetime = Math.max(6, (int) Math.ceil(travelTime / 0.6) + 6);
            TechniqueEffectEntity palm = TechniqueEffectEntity.spawn(level, user,
                TechniqueEffectEntity.VisualVariant.HEAVENLY_PALM,
                eye.add(direction.scale(spawnDistance)), direction, palmLifetime, 3.9f);
            // Damage is 7 plus the strike base damage times 1.8, scaled by mastery and then by the
            // combat multiplier.
            float damage = scaledDamage(data, 7.0f, 1.8f) * CombatRuntime.damageMultiplier(user);
            // The final argument grows with realm: realm 2 gives 1.35 + 0.30 = 1.65.
            ImmortalTechniqueState.startHeavenlyPalm(user, palm, eye, direction, clippedDistance,
                damage, 1.35 + data.realm * 0.15);
            sound(level, user, SoundEvents.IRON_GOLEM_ATTACK, 1.15f, 0.65f);
        }
    },
    SPIRIT_SWORD_ARRAY(1, 0, 48, 600) {
        @Override protected void perform(ServerPlayer user, ServerLevel level, MartialData data) {
            // Forward comes from yaw alone, so pitch is ignored and the field always faces
            // horizontally. Yaw 0 gives (0, 0, 1) and yaw 90 gives (-1, 0, 0).
            double yaw = Math.toRadians(user.getYRot());
            Vec3 forward = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
            TechniqueEffectEntity field = TechniqueEffectEntity.spawn(level, user,
                TechniqueEffectEntity.VisualVariant.SPIRIT_SWORDS,
                user.position().add(0, 1.5, 0), forward, 300, 2.1f);
            // The 300-tick field entity is handed to ImmortalTechniqueState together with the
            // caster's data. The sword behaviour is driven from there, not here.
            ImmortalTechniqueState.startSwordArray(user, field, data);
            sound(level, user, SoundEvents.ENCHANTMENT_TABLE_USE, 1.1f, 1.45f);
        }
    },
    BLOOD_MIST_STEP(1, 10, 24, 160, PathAffinity.DEMONIC) {
        @Override protected void perform(ServerPlayer user, ServerLevel level, MartialData data) {
            Vec3 direction = LockOnState.aimDirection(user);
            // Vertical aim is flattened away. If almost nothing horizontal remains (squared length
            // under 0.01), the dash defaults to +Z.
            Vec3 flat = new Vec3(direction.x, 0, direction.z);
            if (flat.lengthSqr() < 0.01) flat = new Vec3(0, 0, 1);
            flat = flat.normalize();
            Vec3 start = user.position();
            // The health fraction is spent before the dash, through the nonlethal path, so this
            // payment is not meant to kill the caster.
            BodyHealthService.spendFractionNonlethal(user, 0.06);
            // Sets the launch velocity directly: 1.55 horizontally with a small 0.12 lift.
            // hurtMarked makes the server resend the velocity to the client. Resetting fall
            // distance stops the dash from adding to a fall already in progress.
            user.setDeltaMovement(flat.scale(1.55).add(0, 0.12, 0));
            user.hurtMarked = true;
            user.resetFallDistance();
            user.addEffect(new MobEffectInstance(MobEffects.SPEED, 40, 2));
            DustParticleOptions blood = new DustParticleOptions(0xA3153F, 1.25f);
            // Lays 16 particle puffs evenly along the 5-block trail, with alpha running from 0 to
            // 1. The heights cycle through 0.3, 0.65 and 1.0 above the start.
            for (int i = 0; i < 16; i++) {
                double alpha = i / 15.0;
                level.sendParticles(blood, start.x + flat.x * 5.0 * alpha,
                    start.y + 0.3 + (i % 3) * 0.35,
                    start.z + flat.z * 5.0 * alpha, 2, 0.12, 0.15, 0.12, 0.01);
            }
            DamageSource source = damage(user, level);
            float damage = scaledDamage(data, 4.0f, 1.0f) * CombatRuntime.damageMultiplier(user);
            // The hit box is the current bounding box swept 5 blocks along the dash and grown by
            // 1. Position has not changed yet, so hits are judged from the start point.
            AABB path = user.getBoundingBox().expandTowards(flat.scale(5.0)).inflate(1.0);
            for (LivingEntity target : targets(user, level, path)) {
                Vec3 toTarget = target.position().subtract(start);
                // Targets standing on the start point are skipped. The rest must lie within a cone
                // whose cosine is at least 0.55, so enemies beside or behind the caster inside the
                // box are excluded. Wither is applied only when the hit lands.
                if (toTarget.lengthSqr() < 0.01 || toTarget.normalize().dot(flat) < 0.55) continue;
                if (target.hurtServer(level, source, damage))
                    target.addEffect(new MobEffectInstance(MobEffects.WITHER, 40, 0));
            }
            sound(level, user, SoundEvents.FIRE_EXTINGUISH, 1f, 0.55f);
        }
    },
    GOLDEN_BELL_DOMAIN(2, 0, 48, 360) {
        @Override protected void perform(ServerPlayer user, ServerLevel level, MartialData data) {
            int duration = 100 + data.realm * 20;
            TechniqueEffectEntity.spawn(level, user,
                TechniqueEffectEntity.VisualVariant.GOLDEN_BELL,
                user.position().add(0, 1.5, 0), user.getLookAngle(), duration, 3.2f);
            user.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, duration, 1));
            user.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, duration,
                Math.max(0, data.realm - 2)));
            DamageSource source = damage(user, level);
            float damage = scaledDamage(data, 3.0f, 1.0f) * CombatRuntime.damageMultiplier(user);
            // The pulse hits enemies within 3.25 blocks horizontally and 1.5 vertically of the
            // caster's box.
            for (LivingEntity target : targets(user, level, user.getBoundingBox().inflate(3.25, 1.5, 3.25))) {
                if (target.hurtServer(level, source, damage)) {
                    // Passes the caster-minus-target offset, the convention vanilla damage
                    // knockback uses, which pushes each target away from the caster.
                    target.knockback(0.9, user.getX() - target.getX(), user.getZ() - target.getZ(), source, damage);
                    target.hurtMarked = true;
                }
            }
            sound(level, user, SoundEvents.BELL_RESONATE, 1.4f, 0.85f);
        }
    },
    SOUL_SHACKLES(2, 0, 48, 360, PathAffinity.DEMONIC) {
        @Override protected void perform(ServerPlayer user, ServerLevel level, MartialData data) {
            // canCast only checks that some candidate exists. Validity within 14 blocks is checked
            // again here, and the cast ends with a warning status if it fails.
            LivingEntity target = LockOnState.preferredOrNearest(user, 14.0);
            if (target == null || !LockOnState.validTechniqueTarget(user, target, 14.0)) {
                PlayerFeedback.status(user, PlayerFeedback.key("combat", "soul_shackles_no_target"),
                    PlayerFeedback.Priority.WARNING, Component.translatable("message.martialarts.no_valid_target"));
                return;
            }
            Vec3 start = user.getEyePosition();
            Vec3 end = target.getEyePosition();
            DustParticleOptions chain = new DustParticleOptions(0x6B164F, 1.35f);
            // Draws 19 evenly spaced points from eye to eye, with both endpoints included because
            // the loop bound is inclusive.
            for (int i = 0; i <= 18; i++) {
                Vec3 point = start.lerp(end, i / 18.0);
                level.sendParticles(chain, point.x, point.y, point.z, 1, 0.03, 0.03, 0.03, 0.0);
            }
            float damage = scaledDamage(data, 6.0f, 1.4f) * CombatRuntime.damageMultiplier(user);
            DamageSource source = damage(user, level);
            // Slowness V, Weakness II and Glowing apply only if the damage lands. The target's
            // current velocity is cut to 15 percent and resynced.
            if (target.hurtServer(level, source, damage)) {
                target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 100, 4));
                target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 100, 1));
                target.addEffect(new MobEffectInstance(MobEffects.GLOWING, 100, 0));
                target.setDeltaMovement(target.getDeltaMovement().scale(0.15));
                target.hurtMarked = true;
            }
            sound(level, user, SoundEvents.CHAIN_BREAK, 1f, 0.65f);
        }
    },
    SEVEN_STAR_CLOUD_STEP(2, 18, 34, 90) {
        @Override protected void perform(ServerPlayer user, ServerLevel level, MartialData data) {
            // Uses the raw look direction rather than the lock-on aim, then flattens it with the
            // same +Z fallback as the blood dash.
            Vec3 direction = user.getLookAngle().normalize();
            Vec3 flat = new Vec3(direction.x, 0, direction.z);
            if (flat.lengthSqr() < 0.01) flat = new Vec3(0, 0, 1);
            flat = flat.normalize();
            Vec3 start = user.position();
            TechniqueEffectEntity.spawn(level, user,
                TechniqueEffectEntity.VisualVariant.CLOUD_STEP, start.add(0, 1.0, 0), flat, 18, 1.35f);
            // Reach and speed scale separately with realm. At realm 2 the hit box extends 5.5
            // blocks and the launch speed is 1.59.
            double distance = 4.0 + data.realm * 0.75;
            user.setDeltaMovement(flat.scale(1.35 + data.realm * 0.12).add(0, 0.18, 0));
            user.hurtMarked = true;
            user.resetFallDistance();
            DamageSource source = damage(user, level);
            float damage = scaledDamage(data, 4.0f, 1.2f) * CombatRuntime.damageMultiplier(user);
            AABB path = user.getBoundingBox().expandTowards(flat.scale(distance)).inflate(1.0);
            for (LivingEntity target : targets(user, level, path)) {
                Vec3 toTarget = target.position().subtract(start);
                // The cone is narrower than the blood dash's, at cosine 0.65 against 0.55.
                if (toTarget.lengthSqr() < 0.01 || toTarget.normalize().dot(flat) < 0.65)
                    continue;
                if (target.hurtServer(level, source, damage))
                    target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 45, 1));
            }
            sound(level, user, SoundEvents.BREEZE_JUMP, 1f, 1.35f);
        }
    },
    AZURE_DRAGON_PROJECTION(3, 8, 64, 260) {
        @Override protected void perform(ServerPlayer user, ServerLevel level, MartialData data) {
            // Aims with the look vector, pitch included, so the projection can angle up or down.
            // The lock-on aim is not used.
            Vec3 forward = user.getLookAngle().normalize();
            TechniqueEffectEntity.spawn(level, user,
                TechniqueEffectEntity.VisualVariant.AZURE_DRAGON,
                user.getEyePosition().add(forward.scale(2.0)), forward, 30, 3.1f);
            DamageSource source = damage(user, level);
            float damage = scaledDamage(data, 11.0f, 2.8f) * CombatRuntime.damageMultiplier(user);
            // The box sweeps 14 blocks forward and is widened by 2.1 horizontally and 1.5
            // vertically.
            AABB path = user.getBoundingBox().expandTowards(forward.scale(14.0)).inflate(2.1, 1.5, 2.1);
            for (LivingEntity target : targets(user, level, path)) {
                // The cone is measured from the caster's eye to the middle of each target's
                // height, with cosine at least 0.68. This matches the pitched aim better than
                // measuring to the feet would.
                Vec3 toTarget = target.position().add(0, target.getBbHeight() * 0.5, 0).subtract(user.getEyePosition());
                if (toTarget.lengthSqr() < 0.01 || toTarget.normalize().dot(forward) < 0.68) continue;
                if (target.hurtServer(level, source, damage)) {
                    target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 120, 1));
                    target.knockback(1.6, user.getX() - target.getX(), user.getZ() - target.getZ(), source, damage);
                    target.hurtMarked = true;
                }
            }
            sound(level, user, SoundEvents.ENDER_DRAGON_GROWL, 1.25f, 1.15f);
        }
    },
    THOUSAND_MILE_TRACKING(3, 0, 90, 3600) {
        @Override protected void perform(ServerPlayer user, ServerLevel level, MartialData data) {
            // All tracking behaviour is delegated to TrackingTechniqueState. canCast calls
            // canStart before a cast gets this far.
            TrackingTechniqueState.start(user);
            sound(level, user, SoundEvents.RESPAWN_ANCHOR_CHARGE, 0.9f, 1.55f);
        }
    },
    NASCENT_SOUL_AVATAR(4, 20, 86, 1600) {
        @Override protected void perform(ServerPlayer user, ServerLevel level, MartialData data) {
            // One 400-tick duration drives both the avatar entity and the four buffs: Strength III
            // and Resistance, Speed and Regeneration at level II.
            int duration = 400;
            TechniqueEffectEntity replica = TechniqueEffectEntity.spawn(level, user,
                TechniqueEffectEntity.VisualVariant.SOUL_AVATAR,
                user.position().add(0, 2.4, 0), LockOnState.aimDirection(user), duration, 2.7f);
            ImmortalTechniqueState.startAvatar(user, replica, data);
            user.addEffect(new MobEffectInstance(MobEffects.STRENGTH, duration, 2));
            user.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, duration, 1));
            user.addEffect(new MobEffectInstance(MobEffects.SPEED, duration, 1));
            user.addEffect(new MobEffectInstance(MobEffects.REGENERATION, duration, 1));
            sound(level, user, SoundEvents.TOTEM_USE, 1.35f, 0.75f);
        }
    },
    /**
     * Casting this entry performs no action.
     */
    SPIRITUAL_RAIN(0, 0, 0, 20) {
        @Override protected void perform(ServerPlayer user, ServerLevel level, MartialData data) {}
    },
    VEILED_DEVIL_HEART(1, 0, 30, 2400, PathAffinity.DEMONIC) {
        @Override protected void perform(ServerPlayer user, ServerLevel level, MartialData data) {
            // The mastery tier rank and realm feed the disguise, which presents the orthodox path
            // while the technique itself is demonic-only.
            int tier = TechniqueMastery.tier(data, TechniqueMastery.key(this)).rank();
            AuraDisguiseService.activate(user, MartialData.CultivationPath.ORTHODOX, data.realm, tier);
            level.sendParticles(new DustParticleOptions(0xD6E8C0, 1.4f), user.getX(), user.getY() + 1.0,
                user.getZ(), 36, 0.55, 0.9, 0.55, 0.035);
            sound(level, user, SoundEvents.ENCHANTMENT_TABLE_USE, 0.9f, 0.75f);
        }
    },
    WHITE_ROBED_FALSEHOOD(1, 0, 30, 2400, PathAffinity.ORTHODOX) {
        @Override protected void perform(ServerPlayer user, ServerLevel level, MartialData data) {
            int tier = TechniqueMastery.tier(data, TechniqueMastery.key(this)).rank();
            // Mirror of VEILED_DEVIL_HEART: orthodox casters take on a demonic aura, with their
            // rank and realm passed through.
            AuraDisguiseService.activate(user, MartialData.CultivationPath.DEMONIC, data.realm, tier);
            level.sendParticles(new DustParticleOptions(0x8F143B, 1.4f), user.getX(), user.getY() + 1.0,
                user.getZ(), 36, 0.55, 0.9, 0.55, 0.035);
            sound(level, user, SoundEvents.ENCHANTMENT_TABLE_USE, 0.9f, 0.55f);
        }
    },
    /**
     * Shield whose absorption capacity grows with realm and with the player's mastery rank.
     */
    QI_SHIELD(1, 0, 44, 600) {
        @Override protected void perform(ServerPlayer user, ServerLevel level, MartialData data) {
            // Realm is floored at 1 for the duration, so realms 0 and 1 both give 180 ticks and
            // realm 3 gives 220.
            int duration = 160 + Math.max(1, data.realm) * 20;
            double absorption = ImmortalTechniqueState.qiShieldCapacity(data);
            int rank = TechniqueMastery.tier(data, TechniqueMastery.key(QI_SHIELD)).rank();
            // Mastery adds 8 percent capacity per rank, so rank 3 multiplies the base capacity by
            // 1.24.
            absorption *= 1.0 + rank * 0.08;
            TechniqueEffectEntity ward = TechniqueEffectEntity.spawn(level, user,
                TechniqueEffectEntity.VisualVariant.QI_SHIELD,
                user.position().add(0, 1.05, 0), horizontalLook(user), duration, 1.0f);
            ImmortalTechniqueState.startQiShield(user, ward, duration, absorption);
            ImmortalTechniqueParticles.qiShieldCast(level, user);
            sound(level, user, SoundEvents.BEACON_ACTIVATE, 1.0f, 1.35f);
        }
    },
    FLAME_BOLT(1, 4, 28, 80) {
        @Override protected void perform(ServerPlayer user, ServerLevel level, MartialData data) {
            Vec3 direction = LockOnState.aimDirection(user);
            if (direction.lengthSqr() < 1.0e-6) direction = user.getLookAngle();
            direction = direction.normalize();
            Vec3 eye = user.getEyePosition();
            // Damage tracking starts 0.85 ahead of the eye, while the visual bolt spawns further
            // out at 1.35.
            Vec3 origin = eye.add(direction.scale(0.85));
            Vec3 visualOrigin = eye.add(direction.scale(1.35));
            int lifetime = (int) Math.ceil(20.869565217391305) + 8;
            TechniqueEffectEntity bolt = TechniqueEffectEntity.spawn(level, user,
                TechniqueEffectEntity.VisualVariant.FLAME_BOLT, visualOrigin, direction, lifetime, 1f);
            float damage = scaledDamage(data, 6.5f, 1.4f) * CombatRuntime.damageMultiplier(user);
            // The impact radius starts at 2.5 at realm 1 or below and adds 0.25 per realm above 1,
            // capped at +1.0. Realm 3 gives 3.0, and realm 5 or higher gives 3.5.
            float impactRadius = 2.5f + Math.min(1.0f, Math.max(0, data.realm - 1) * 0.25f);
            ImmortalTechniqueState.startFlameBolt(user, bolt, origin, direction, damage, impactRadius);
            sound(level, user, SoundEvents.BLAZE_SHOOT, 1f, 1.2f);
        }
    },
    /**
     * Strikes the locked or nearest target and up to sixteen nearby enemies, with damage falling
     * off by distance from the impact point.
     */
    DIVINE_JUDGEMENT(3, 12, 120, 900, PathAffinity.ORTHODOX) {
        @Override protected void perform(ServerPlayer user, ServerLevel level, MartialData data) {
            LivingEntity target = LockOnState.preferredOrNearest(user, 24.0);
            if (target == null || !LockOnState.validTechniqueTarget(user, target, 24.0)) {
                noTarget(user, "divine_judgement_no_target");
                return;
            }

            // The impact sits just above the target's feet. If caster and target overlap, the
            // effect direction falls back to the look angle.
            Vec3 impact = target.position().add(0, 0.05, 0);
            Vec3 impactDirection = target.position().subtract(user.position());
            if (impactDirection.lengthSqr() < 1.0e-6) impactDirection = user.getLookAngle();
            TechniqueEffectEntity.spawn(level, user, TechniqueEffectEntity.VisualVariant.DIVINE_JUDGEMENT,
                impact, impactDirection, 18, 4.5f);
            TechniqueEffectEntity.spawn(level, user, TechniqueEffectEntity.VisualVariant.DETONATION,
                impact.add(0, target.getBbHeight() * 0.45, 0), impactDirection, 15, 3.2f);

            float baseDamage = scaledDamage(data, 18.0f, 3.2f) * CombatRuntime.damageMultiplier(user);
            DamageSource source = damage(user, level);
            // The blast box extends 3.5 blocks horizontally and 2.625 vertically around the impact
            // point.
            AABB area = new AABB(impact, impact).inflate(3.5, 2.625, 3.5);
            int hit = 0;
            List<LivingEntity> targets = targets(user, level, area);
            // Candidates are sorted nearest first, so the 16-hit cap keeps the closest enemies.
            targets.sort((left, right) -> Double.compare(
                left.position().distanceToSqr(impact), right.position().distanceToSqr(impact)));
            for (LivingEntity candidate : targets) {
                if (hit >= 16) break;
                double distance = candidate.position().distanceTo(impact);
                // Damage falls off linearly over 7 blocks but never below 55 percent. At distance
                // 2 it is 1 - 2/7 = 0.714, and from about 3.15 blocks out it stays at 0.55.
                float damage = baseDamage * (float) Math.max(0.55, 1.0 - distance / 7.0);
                // Rejected hits skip the effects and knockback, and they do not count toward the
                // cap.
                if (!candidate.hurtServer(level, source, damage)) continue;
                candidate.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 60, 5));
                candidate.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 100, 2));
                candidate.addEffect(new MobEffectInstance(MobEffects.GLOWING, 60, 0));
                // Knockback uses the impact point rather than the caster, so targets scatter
                // outward from the strike.
                candidate.knockback(0.55, impact.x - candidate.getX(), impact.z - candidate.getZ(), source, damage);
                candidate.hurtMarked = true;
                hit++;
            }
            soundAt(level, impact, SoundEvents.LIGHTNING_BOLT_THUNDER, 2.0f, 0.72f);
            soundAt(level, impact, SoundEvents.LIGHTNING_BOLT_IMPACT, 1.5f, 1.05f);
        }
    },
    /**
     * Damages and slows the locked or nearest target, then hands the binding to
     * {@link ImmortalTechniqueState}.
     */
    IMMORTAL_BINDING(2, 0, 64, 360, PathAffinity.ORTHODOX) {
        @Override protected void perform(ServerPlayer user, ServerLevel level, MartialData data) {
            LivingEntity target = LockOnState.preferredOrNearest(user, 16.0);
            // Validity is checked again within 16 blocks, because canCast only checks that a
            // candidate exists.
            if (target == null || !LockOnState.validTechniqueTarget(user, target, 16.0)) {
                noTarget(user, "immortal_binding_no_target");
                return;
            }
            // The unnormalized caster-to-target offset is passed as the sigil's facing.
            Vec3 direction = target.position().subtract(user.position());
            TechniqueEffectEntity sigil = TechniqueEffectEntity.spawn(level, user,
                TechniqueEffectEntity.VisualVariant.IMMORTAL_BINDING,
                target.position().add(0, target.getBbHeight() * 0.45, 0), direction, 30, 2.2f);
            float damage = scaledDamage(data, 4.5f, 1.0f) * CombatRuntime.damageMultiplier(user);
            DamageSource source = damage(user, level);
            // Slowness VII and Weakness II need a landed hit. The binding state starts even if the
            // damage was rejected.
            if (target.hurtServer(level, source, damage)) {
                target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 38, 6));
                target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 50, 1));
            }
            ImmortalTechniqueState.startImmortalBinding(user, sigil, target);
            soundAt(level, target.position(), SoundEvents.CHAIN_BREAK, 1.15f, 1.35f);
        }
    };

    /** Spiritual Rain first, then by required realm, ties in declaration order. */
    private static final List<ImmortalTechnique> PRESENTATION_ORDER = Arrays.stream(values())
        .sorted(Comparator.comparingInt(ImmortalTechnique::presentationTier)
            .thenComparingInt(Enum::ordinal))
        .toList();

    /**
     * Immutable per-constant data, set only by the constructors and exposed through the plain
     * getters at the end.
     */
    private final int requiredRealm;
    private final int staminaCost;
    private final int energyCost;
    private final int cooldownTicks;
    private final PathAffinity affinity;

    ImmortalTechnique(int requiredRealm, int staminaCost, int energyCost, int cooldownTicks) {
        this(requiredRealm, staminaCost, energyCost, cooldownTicks, PathAffinity.COMMON);
    }

    ImmortalTechnique(int requiredRealm, int staminaCost, int energyCost, int cooldownTicks,
                      PathAffinity affinity) {
        this.requiredRealm = requiredRealm;
        this.staminaCost = staminaCost;
        this.energyCost = energyCost;
        this.cooldownTicks = cooldownTicks;
        this.affinity = affinity;
    }

    /**
     * Execution path for every cast. A legendary artifact can veto it silently before the swing.
     * The try-with-resources block closes the mastery scope even if perform throws. MartialData is
     * fetched fresh for each cast.
     */
    public final void execute(ServerPlayer user, ServerLevel level) {
        if (LegendaryArtifactRuntime.blocksTechnique(user, this)) return;
        user.swing(InteractionHand.MAIN_HAND, true);
        try (TechniqueMastery.Scope ignored = TechniqueMastery.execution(user, TechniqueMastery.key(this))) {
            perform(user, level, MartialData.get(user));
        }
    }

    /**
     * Each constant's effect body. It runs only inside execute's mastery scope, and any target
     * checks it needs are its own.
     */
    protected abstract void perform(ServerPlayer user, ServerLevel level, MartialData data);

    /** Spiritual Rain unlocks by comprehension instead of realm; every other entry by realm. */
    public boolean unlockedFor(MartialData data) {
        // Both branches require visibility and learned cultivation. Only the final condition
        // differs.
        if (this == SPIRITUAL_RAIN)
            return visibleFor(data) && data.cultivationLearned
                && SpiritualRainTechnique.hasComprehended(data);
        return visibleFor(data) && data.cultivationLearned && data.realm >= requiredRealm;
    }

    public PathAffinity affinity() {
        return affinity;
    }

    public boolean visibleFor(MartialData data) {
        // Null data is never visible, so unlockedFor also returns false for it.
        return data != null && affinity.matches(data.cultivationPath);
    }

    /**
     * A cheap pre-check: for targeted entries it only asks whether any candidate exists in range.
     * perform still checks validity and may abort. Every other entry passes.
     */
    public boolean canCast(ServerPlayer user) {
        return switch (this) {
            case SOUL_SHACKLES -> LockOnState.preferredOrNearest(user, 14.0) != null;
            case THOUSAND_MILE_TRACKING -> TrackingTechniqueState.canStart(user);
            case DIVINE_JUDGEMENT -> LockOnState.preferredOrNearest(user, 24.0) != null;
            case IMMORTAL_BINDING -> LockOnState.preferredOrNearest(user, 16.0) != null;
            default -> true;
        };
    }

    /**
     * Chooses a message key without re-checking why the cast failed. Tracking reports the aura
     * requirement when aura is off and otherwise a missing target. All other entries share the
     * generic no-target key.
     */
    public String castFailureKey(ServerPlayer user) {
        if (this == THOUSAND_MILE_TRACKING && !MartialData.get(user).auraOn)
            return "message.martialarts.tracking_requires_aura";
        if (this == THOUSAND_MILE_TRACKING) return "message.martialarts.tracking_no_eligible_target";
        return "message.martialarts.no_valid_target";
    }

    public String translationKey() {
        // FLAME_BOLT, for example, maps to "immortal_technique.martialarts.flame_bolt".
        return "immortal_technique.martialarts." + name().toLowerCase(Locale.ROOT);
    }

    public String descriptionKey() {
        return translationKey() + ".description";
    }

    public static List<ImmortalTechnique> presentationOrder() {
        return PRESENTATION_ORDER;
    }

    /** Spiritual Rain sorts ahead of all other entries. */
    private int presentationTier() {
        return this == SPIRITUAL_RAIN ? -1 : requiredRealm;
    }

    /**
     * Case-insensitive lookup: "flame_bolt" resolves to FLAME_BOLT. Null, blank or unknown names
     * return null instead of throwing.
     */
    public static ImmortalTechnique byName(String name) {
        if (name == null || name.isBlank()) return null;
        try {
            return ImmortalTechnique.valueOf(name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private static DamageSource damage(ServerPlayer user, ServerLevel level) {
        return level.damageSources().playerAttack(user);
    }

    private static float scaledDamage(MartialData data, float base, float per_realm) {
        // Adds the strike base damage times per_realm to base, then applies mastery scaling.
        // Callers multiply the result by the combat damage multiplier themselves.
        return TechniqueMastery.scaleActiveTechniqueDamage((float) (base + data.cultivationStrikeBaseDamage() * per_realm));
    }

    private static double clippedDistance(ServerPlayer user, ServerLevel level, Vec3 origin,
                                           Vec3 direction, double range) {
        // Fluids are ignored. A miss returns the full range. A block hit returns the distance
        // minus 0.25, clamped to the range from 0 to range, so a hit at 3.0 gives 2.75.
        Vec3 end = origin.add(direction.scale(range));
        HitResult result = level.clip(new ClipContext(origin, end, ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE, user));
        if (result.getType() != HitResult.Type.BLOCK) return range;
        return Math.max(0.0, Math.min(range, origin.distanceTo(result.getLocation()) - 0.25));
    }

    private static List<LivingEntity> targets(ServerPlayer user, ServerLevel level, AABB area) {
        // Every area technique collects enemies through this query, so validTarget alone decides
        // who can be hit.
        return level.getEntitiesOfClass(LivingEntity.class, area,
            target -> validTarget(user, target));
    }

    static boolean validTarget(ServerPlayer user, LivingEntity target) {
        // Excludes the caster, dead entities, spectators, targets disallowed by Technique,
        // entities allied in either direction and the caster's own companions. Short-circuiting
        // means the line-of-sight raycast runs only for entities that pass the cheaper checks.
        return target != user && target.isAlive() && !target.isSpectator()
            && Technique.allowedTarget(user, target)
            && !user.isAlliedTo(target) && !target.isAlliedTo(user)
            && !isOwnedCompanion(user, target)
            && user.hasLineOfSight(target);
    }

    private static boolean isOwnedCompanion(ServerPlayer user, LivingEntity target) {
        return OwnedCompanions.isOwnedBy(target, user);
    }

    private static void sound(ServerLevel level, LivingEntity user, SoundEvent sound,
                               float volume, float pitch) {
        // With a null player the sound goes to every nearby listener, the caster included.
        level.playSound(null, user.getX(), user.getY(), user.getZ(), sound,
            SoundSource.PLAYERS, volume, pitch);
    }

    private static void soundAt(ServerLevel level, Vec3 position, SoundEvent sound,
                                 float volume, float pitch) {
        level.playSound(null, position.x, position.y, position.z, sound,
            SoundSource.PLAYERS, volume, pitch);
    }

    /** Horizontal facing, falling back to +Z when the user looks straight up or down. */
    private static Vec3 horizontalLook(LivingEntity user) {
        Vec3 look = user.getLookAngle();
        Vec3 flat = new Vec3(look.x, 0.0, look.z);
        return flat.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : flat.normalize();
    }

    private static void noTarget(ServerPlayer user, String feedbackId) {
        // Sends the same generic warning that SOUL_SHACKLES builds inline, keyed by the given id.
        PlayerFeedback.status(user, PlayerFeedback.key("combat", feedbackId),
            PlayerFeedback.Priority.WARNING, Component.translatable("message.martialarts.no_valid_target"));
    }


    public int requiredRealm() {
        return requiredRealm;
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

    public boolean demonicOnly() {
        // True only for DEMONIC affinity. Orthodox-only entries also return false here.
        return affinity == PathAffinity.DEMONIC;
    }

    /**
     * Whether this entry uses lock-on aiming; false for the self-centred and untargeted ones.
     */
    public boolean usesLockAim() {
        // Six constants are excluded. Every other entry, including the sword array and the avatar,
        // reports lock-on aiming.
        return this != GOLDEN_BELL_DOMAIN && this != THOUSAND_MILE_TRACKING
            && this != SPIRITUAL_RAIN
            && this != VEILED_DEVIL_HEART && this != WHITE_ROBED_FALSEHOOD
            && this != QI_SHIELD;
    }
}
