/*
 * Runs several timed combat techniques for each player on the server: a sword array that fires
 * homing swords, an avatar that swings at nearby enemies, a sweeping heavenly palm, a qi shield
 * that absorbs damage, a flame bolt that explodes, and a binding that pins one target. Each start
 * method stores its numbers in a per-player State and links a TechniqueEffectEntity by UUID. tick
 * must run once per game tick for each player. It first resolves pending sword and avatar hits,
 * then advances each active technique, and drops the State once nothing is active or pending. A
 * technique ends early whenever its linked entity can no longer be found.
 */
package com.jalvilix.martialarts.core;

import com.jalvilix.martialarts.entity.TechniqueEffectEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class ImmortalTechniqueState {
    /**
     * Durations are in game ticks at 20 per second, so the sword array lasts 300 ticks (15 s) and
     * the avatar lasts 400.
     */
    public static final int SWORD_ARRAY_DURATION = 15 * 20;
    public static final int SWORD_COUNT = 5;
    /**
     * Distance in blocks that a homing sword moves each tick in resolveSwordImpacts; launchSword
     * also divides by it to estimate flight time.
     */
    public static final double SWORD_TRAVEL_SPEED = 0.82D;
    /**
     * Added to every side of the target's bounding box before testing sword contact, so a shot
     * that grazes the box still hits.
     */
    public static final double SWORD_HITBOX_INFLATION = 0.20D;
    public static final int AVATAR_DURATION = 20 * 20;
    public static final double PALM_MAX_RANGE = 14.0D;
    /**
     * Palm sweeps begin this far along the path, and this value is also the lower clamp on the
     * palm's maximum distance.
     */
    public static final double PALM_GAMEPLAY_START = 0.35D;
    public static final double PALM_TRAVEL_SPEED = 0.6D;
    public static final double PALM_CORE_RADIUS = 1.75D;
    /**
     * Targets within this radius of the swept segment (plus half their width) are slowed once;
     * damage uses the smaller core radius above.
     */
    public static final double PALM_PRESSURE_RADIUS = 2.75D;
    public static final int PALM_PRESSURE_TICKS = 3 * 20;
    /**
     * Limits how many distinct targets one palm cast can affect; the count is the size of
     * palmPressured.
     */
    public static final int PALM_TARGET_CAP = 16;
    public static final int QI_SHIELD_BASE_DURATION = 8 * 20;
    /**
     * Height above the player's feet where the shield entity is placed and where its break effects
     * play.
     */
    public static final double QI_SHIELD_PARTICLE_CENTER_Y_OFFSET = 1.05D;
    public static final double FLAME_BOLT_VISUAL_CLEARANCE = 1.35D;
    public static final double FLAME_BOLT_MAX_RANGE = 24.0D;
    public static final double FLAME_BOLT_SPEED = 1.15D;
    public static final double DIVINE_JUDGEMENT_RANGE = 24.0D;
    public static final double DIVINE_JUDGEMENT_RADIUS = 3.5D;
    public static final int DIVINE_JUDGEMENT_TARGET_CAP = 16;
    public static final double IMMORTAL_BINDING_RANGE = 16.0D;
    /**
     * Binding length in ticks; tickImmortalBinding counts it down to zero.
     */
    public static final int IMMORTAL_BINDING_DURATION = 30;
    private static final double FLAME_BOLT_HIT_RADIUS = 0.85D;
    private static final double FLAME_BOLT_SPLASH_RADIUS = 2.35D;
    private static final int FLAME_BOLT_TARGET_CAP = 8;
    /**
     * With 300 array ticks, shots are due at +20, +75, +130, +185 and +240, so all five can fire
     * when a target is always present.
     */
    private static final int SWORD_FIRST_SHOT_DELAY = 20;
    private static final int SWORD_SHOT_INTERVAL = 55;
    private static final int AVATAR_FIRST_SWING_DELAY = 5;
    private static final int AVATAR_SWING_INTERVAL = 20;
    /**
     * The avatar keeps facing its attack target through the swing tick and the seven ticks after
     * it (avatarFacingUntil = now + 7).
     */
    public static final int AVATAR_ATTACK_FACING_TICKS = 8;

    /**
     * Per-player technique state keyed by player UUID; start methods create an entry, and tick or
     * clear remove it.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();

    private ImmortalTechniqueState() {
    }

    /**
     * Resets the array to five swords and schedules the first shot 20 ticks from now. Pending
     * swords from an earlier cast stay in flight, and because swordDamage is overwritten they land
     * with the new damage. For a strike base damage of 10, the raw value is 6 + 10 * 0.55 = 11.5
     * before the player multiplier and mastery scaling.
     */
    public static void startSwordArray(ServerPlayer player, TechniqueEffectEntity effect, MartialData data) {
        State state = STATES.computeIfAbsent(player.getUUID(), ignored -> new State());
        // Any previous array entity is removed first, so only the newest one is tracked.
        discardEffect(player, state.swordEffectId);
        state.swordTicks = SWORD_ARRAY_DURATION;
        state.swordsRemaining = SWORD_COUNT;
        state.nextSwordShotAt = player.level().getGameTime() + SWORD_FIRST_SHOT_DELAY;
        state.swordEffectId = effect.getUUID();
        state.swordDamage = TechniqueMastery.scaleActiveTechniqueDamage((float) (6.0D + data.cultivationStrikeBaseDamage() * 0.55D)
                * CombatRuntime.damageMultiplier(player));
        // The entity's visible sword count mirrors swordsRemaining and drops by one with each
        // launch.
        effect.setVisibleCount(SWORD_COUNT);
    }

    /**
     * Resets swing alternation, the facing window and queued hits, so swings from an earlier
     * avatar cannot land after recasting. Raw damage is 3.5 + base * 0.85, e.g. 3.5 + 8.5 = 12 for
     * a base of 10, before the multiplier and scaling.
     */
    public static void startAvatar(ServerPlayer player, TechniqueEffectEntity effect, MartialData data) {
        State state = STATES.computeIfAbsent(player.getUUID(), ignored -> new State());
        discardEffect(player, state.avatarEffectId);
        state.avatarTicks = AVATAR_DURATION;
        state.nextAvatarSwingAt = player.level().getGameTime() + AVATAR_FIRST_SWING_DELAY;
        state.avatarEffectId = effect.getUUID();
        state.avatarDamage = TechniqueMastery.scaleActiveTechniqueDamage((float) (3.5D + data.cultivationStrikeBaseDamage() * 0.85D)
                * CombatRuntime.damageMultiplier(player));
        state.leftArmNext = false;
        state.avatarFacingTargetId = null;
        state.avatarFacingUntil = Long.MIN_VALUE;
        state.pendingAvatarHits.clear();
    }

    /**
     * Clamps the reach into [0.35, 14], so a request of 20 becomes 14 and 0.1 becomes 0.35. The
     * sweep origin starts 0.35 along the path rather than at origin, so nothing right at the
     * caster is swept on the first tick. Negative damage or knockback are raised to zero.
     */
    public static void startHeavenlyPalm(
            ServerPlayer player,
            TechniqueEffectEntity effect,
            Vec3 origin,
            Vec3 direction,
            double maximumDistance,
            float damage,
            double knockback
    ) {
        State state = STATES.computeIfAbsent(player.getUUID(), ignored -> new State());
        discardEffect(player, state.palmEffectId);
        state.palmEffectId = effect.getUUID();
        state.palmOrigin = origin;
        // Normalizing lets every later dot product against this vector read directly as distance
        // travelled along the path.
        state.palmDirection = direction.normalize();
        state.palmMaximumDistance = Math.max(PALM_GAMEPLAY_START, Math.min(PALM_MAX_RANGE, maximumDistance));
        state.palmLastPosition = origin.add(state.palmDirection.scale(Math.min(
                PALM_GAMEPLAY_START,
                state.palmMaximumDistance
        )));
        state.palmDamage = Math.max(0.0F, damage);
        state.palmKnockback = Math.max(0.0D, knockback);
        state.palmActive = true;
        // Both hit sets start empty, so targets from an earlier palm can be pressured and damaged
        // again.
        state.palmPressured.clear();
        state.palmDamaged.clear();
        // tickHeavenlyPalm reads the entity's own position each tick and projects it onto the
        // path, so the entity's motion at this speed sets the palm's progress.
        effect.setPalmTravelSpeed((float) PALM_TRAVEL_SPEED);
    }

    /**
     * Shield capacity grows with realm and strike damage; for realm 3 and base 10 it is 18 + 24 +
     * 6 = 48. A realm of 0 or below counts as 1.
     */
    public static double qiShieldCapacity(MartialData data) {
        return 18.0D + Math.max(1, data.realm) * 8.0D + data.cultivationStrikeBaseDamage() * 0.60D;
    }

    /**
     * Duration is at least one tick and capacity at least zero. The impact-effect timer is reset
     * so the first hit on the new shield shows its effect.
     */
    public static void startQiShield(ServerPlayer player, TechniqueEffectEntity effect, int duration, double capacity) {
        State state = STATES.computeIfAbsent(player.getUUID(), ignored -> new State());
        discardEffect(player, state.qiShieldEffectId);
        state.qiShieldEffectId = effect.getUUID();
        state.qiShieldTicks = Math.max(1, duration);
        state.qiShieldCapacity = Math.max(0.0D, capacity);
        state.lastQiShieldImpactFxAt = Long.MIN_VALUE;
    }

    /**
     * Returns how much of requestedDamage the shield takes; the rest is left to the caller. With
     * capacity 10 and a request of 14 it absorbs 10, drains the shield and pops it. NaN, infinite
     * or non-positive requests return 0 and leave the shield unchanged.
     */
    public static double absorbQiShield(ServerPlayer player, double requestedDamage) {
        if (!Double.isFinite(requestedDamage) || requestedDamage <= 0.0D) {
            return 0.0D;
        }
        State state = STATES.get(player.getUUID());
        if (state == null || state.qiShieldTicks <= 0 || state.qiShieldCapacity <= 0.0D) {
            return 0.0D;
        }

        // Absorption never exceeds what remains, so capacity cannot go negative here.
        double absorbed = Math.min(requestedDamage, state.qiShieldCapacity);
        state.qiShieldCapacity -= absorbed;
        if (player.level() instanceof ServerLevel level) {
            long now = level.getGameTime();
            // Impact particles play at most once every 2 ticks, however many hits arrive.
            if (state.lastQiShieldImpactFxAt == Long.MIN_VALUE || now - state.lastQiShieldImpactFxAt >= 2L) {
                ImmortalTechniqueParticles.qiShieldImpact(level, player);
                state.lastQiShieldImpactFxAt = now;
            }
        }

        // The small tolerance pops a shield left with only a floating-point remainder instead of
        // keeping it alive.
        if (state.qiShieldCapacity <= 0.000001D) {
            popQiShield(player, state);
        }
        return absorbed;
    }

    /**
     * Reports 0 when the player has no state or the shield's time has run out, even if capacity
     * was left.
     */
    public static double qiShieldCapacityRemaining(ServerPlayer player) {
        State state = STATES.get(player.getUUID());
        return state == null || state.qiShieldTicks <= 0 ? 0.0D : Math.max(0.0D, state.qiShieldCapacity);
    }

    /**
     * A near-zero direction falls back to +Z, and the detonation scale is at least 1. The bolt's
     * sweep starts at origin, and tickFlameBolt moves the entity itself along the stored
     * direction.
     */
    public static void startFlameBolt(
            ServerPlayer player,
            TechniqueEffectEntity effect,
            Vec3 origin,
            Vec3 direction,
            float damage,
            float detonationScale
    ) {
        State state = STATES.computeIfAbsent(player.getUUID(), ignored -> new State());
        discardEffect(player, state.flameBoltEffectId);
        state.flameBoltEffectId = effect.getUUID();
        state.flameBoltOrigin = origin;
        state.flameBoltDirection = direction.lengthSqr() < 1.0e-8D ? new Vec3(0.0D, 0.0D, 1.0D) : direction.normalize();
        state.flameBoltLastPosition = origin;
        state.flameBoltDamage = Math.max(0.0F, damage);
        state.flameBoltDetonationScale = Math.max(1.0F, detonationScale);
        state.flameBoltActive = true;
    }

    /**
     * Replaces any earlier binding; the target is stored by UUID and looked up again on every
     * tick.
     */
    public static void startImmortalBinding(ServerPlayer player, TechniqueEffectEntity effect, LivingEntity target) {
        State state = STATES.computeIfAbsent(player.getUUID(), ignored -> new State());
        discardEffect(player, state.bindingEffectId);
        state.bindingEffectId = effect.getUUID();
        state.bindingTargetId = target.getUUID();
        state.bindingTicks = IMMORTAL_BINDING_DURATION;
    }

    /**
     * Does nothing for players without state. A dead or spectating player loses every technique at
     * once through clear.
     */
    public static void tick(ServerPlayer player, ServerLevel level) {
        State state = STATES.get(player.getUUID());
        if (state == null) {
            return;
        }
        if (!player.isAlive() || player.isSpectator()) {
            clear(player);
            return;
        }

        long now = level.getGameTime();
        // Queued sword and avatar hits are handled before the techniques tick, so a sword launched
        // this tick first moves on the next tick.
        resolveSwordImpacts(player, level, state, now);
        resolveAvatarImpacts(player, level, state, now);
        if (state.swordTicks > 0) {
            tickSwordArray(player, level, state, now);
        }
        if (state.avatarTicks > 0) {
            tickAvatar(player, level, state, now);
        }
        if (state.palmActive) {
            tickHeavenlyPalm(player, level, state);
        }
        if (state.qiShieldTicks > 0) {
            tickQiShield(player, level, state);
        }
        if (state.flameBoltActive) {
            tickFlameBolt(player, level, state);
        }
        if (state.bindingTicks > 0) {
            tickImmortalBinding(player, level, state);
        }

        // The entry stays while swords are in flight or avatar hits are queued, so those still
        // land after their technique's timer ends.
        if (state.swordTicks <= 0
                && state.avatarTicks <= 0
                && !state.palmActive
                && state.qiShieldTicks <= 0
                && !state.flameBoltActive
                && state.bindingTicks <= 0
                && state.pendingSwords.isEmpty()
                && state.pendingAvatarHits.isEmpty()) {
            STATES.remove(player.getUUID());
        }
    }

    /**
     * Removes the entry first, then discards every linked entity, including in-flight sword
     * visuals. Queued avatar hits are dropped with the state.
     */
    public static void clear(ServerPlayer player) {
        State state = STATES.remove(player.getUUID());
        if (state == null) {
            return;
        }
        discardEffect(player, state.swordEffectId);
        discardEffect(player, state.avatarEffectId);
        discardEffect(player, state.palmEffectId);
        discardEffect(player, state.qiShieldEffectId);
        discardEffect(player, state.flameBoltEffectId);
        discardEffect(player, state.bindingEffectId);
        for (PendingSwordHit pending : state.pendingSwords) {
            discardEffect(player, pending.visualId());
        }
        state.pendingSwords.clear();
    }

    /**
     * Claims the in-flight sword whose visual matches visualId and returns the current sword
     * damage. Removing it here means resolveSwordImpacts will not also resolve it. Returns 0 when
     * there is no state, no id, or no match; the shot entity is not discarded here.
     */
    public static float absorbSwordShot(ServerPlayer caster, UUID visualId) {
        State state = STATES.get(caster.getUUID());
        if (state == null || visualId == null) {
            return 0.0F;
        }
        Iterator<PendingSwordHit> iterator = state.pendingSwords.iterator();
        while (iterator.hasNext()) {
            PendingSwordHit pending = iterator.next();
            if (visualId.equals(pending.visualId())) {
                iterator.remove();
                return Math.max(0.0F, state.swordDamage);
            }
        }
        return 0.0F;
    }

    /**
     * Counts the array down and fires a sword when one is due. If the array entity is gone, the
     * array ends, but swords already in flight keep resolving.
     */
    private static void tickSwordArray(ServerPlayer player, ServerLevel level, State state, long now) {
        state.swordTicks--;
        TechniqueEffectEntity array = effect(level, state.swordEffectId);
        if (array == null) {
            state.swordTicks = 0;
            state.swordsRemaining = 0;
            return;
        }

        // The array turns with the player's yaw only, so it stays level when the player looks up
        // or down.
        array.setDirection(swordArrayViewDirection(player.getYRot()));

        LivingEntity locked = LockOnState.target(player);
        // Prefers the locked-on target if it is valid within 24 blocks, otherwise the preferred or
        // nearest target in that range. With no target, the check repeats 5 ticks later and no
        // sword is used.
        if (state.swordsRemaining > 0 && now >= state.nextSwordShotAt) {
            LivingEntity target = locked != null && LockOnState.validTechniqueTarget(player, locked, 24.0D)
                    ? locked
                    : LockOnState.preferredOrNearest(player, 24.0D);
            if (target != null) {
                launchSword(player, level, state, array, target, now);
                state.nextSwordShotAt = now + SWORD_SHOT_INTERVAL;
            } else {
                state.nextSwordShotAt = now + 5L;
            }
        }

        // When time runs out, unfired swords are lost and the array entity is removed.
        if (state.swordTicks <= 0) {
            array.discard();
            state.swordEffectId = null;
            state.swordsRemaining = 0;
        }
    }

    /**
     * Estimates flight time as ceil(distance / 0.82), clamped to [6, 34]. For a target 10 blocks
     * away that is ceil(12.2) = 13 ticks, so the pending hit expires at now + 27. Each shot spawns
     * 2.6 blocks above the player's feet.
     */
    private static void launchSword(
            ServerPlayer player,
            ServerLevel level,
            State state,
            TechniqueEffectEntity array,
            LivingEntity target,
            long now
    ) {
        // Number of swords already fired (0 on the first), used to raise the throw pitch 0.04 per
        // shot, from 1.55 up to 1.71.
        int launched = SWORD_COUNT - state.swordsRemaining;
        Vec3 origin = player.position().add(0.0D, 2.6D, 0.0D);
        double distance = origin.distanceTo(target.getEyePosition());

        int travelTicks = Math.max(6, Math.min(34, (int) Math.ceil(distance / SWORD_TRAVEL_SPEED)));
        TechniqueEffectEntity shot = TechniqueEffectEntity.spawnHomingSword(
                level,
                player,
                target,
                origin,
                travelTicks + 16,
                1.65F
        );
        // The hit is only recorded here; damage comes later when resolveSwordImpacts sees the shot
        // touch the target.
        state.pendingSwords.add(new PendingSwordHit(target.getUUID(), shot.getUUID(), now + travelTicks + 14L));
        state.swordsRemaining--;
        array.setVisibleCount(state.swordsRemaining);

        level.playSound(
                null,
                origin.x,
                origin.y,
                origin.z,
                SoundEvents.TRIDENT_THROW,
                SoundSource.PLAYERS,
                0.75F,
                1.55F + launched * 0.04F
        );
        level.sendParticles(ParticleTypes.ENCHANT, origin.x, origin.y, origin.z, 8, 0.18D, 0.18D, 0.18D, 0.08D);
    }

    /**
     * Turns a yaw in degrees into a horizontal unit vector: yaw 0 gives (0, 0, 1) and yaw 90 gives
     * (-1, 0, 0).
     */
    public static Vec3 swordArrayViewDirection(float yawDegrees) {
        double viewYaw = Math.toRadians(yawDegrees);
        return new Vec3(-Math.sin(viewYaw), 0.0D, Math.cos(viewYaw));
    }

    /**
     * If the segment starts inside the inflated box, the start point is the contact. Otherwise
     * AABB.clip gives the first point where from-to enters the box, or empty on a miss.
     */
    public static Optional<Vec3> swordTargetIntersection(Vec3 from, Vec3 to, AABB targetBounds) {
        AABB contactBounds = targetBounds.inflate(SWORD_HITBOX_INFLATION);
        return contactBounds.contains(from)
                ? Optional.of(from)
                : contactBounds.clip(from, to);
    }

    /**
     * Blends 68% of the current heading with 32% toward the target, each normalized, so swords
     * curve rather than snap. From current (1, 0, 0) toward (0, 0, 1) the result is about (0.905,
     * 0, 0.426). With no heading it aims straight at the target, and at the target itself it keeps
     * its heading or falls back to +Z.
     */
    public static Vec3 swordSteeringDirection(Vec3 currentDirection, Vec3 from, Vec3 targetPosition) {
        Vec3 current = currentDirection == null || currentDirection.lengthSqr() < 1.0e-8D
                ? targetPosition.subtract(from)
                : currentDirection;
        Vec3 desired = targetPosition.subtract(from);
        if (desired.lengthSqr() < 1.0e-8D) {
            return current.lengthSqr() < 1.0e-8D ? new Vec3(0.0D, 0.0D, 1.0D) : current.normalize();
        }
        return current.normalize().scale(0.68D).add(desired.normalize().scale(0.32D)).normalize();
    }

    /**
     * Gives a horizontal facing: toward the attack target while attacking, otherwise along the
     * caster's view. If that has no horizontal part, such as when looking straight up, it keeps
     * the previous horizontal direction, or +Z if there is none.
     */
    public static Vec3 avatarFacingDirection(
            Vec3 currentDirection,
            Vec3 casterView,
            Vec3 casterPosition,
            Vec3 attackTargetPosition,
            boolean attacking
    ) {
        Vec3 desired = attacking && attackTargetPosition != null
                ? attackTargetPosition.subtract(casterPosition)
                : casterView;
        Vec3 horizontal = desired == null ? Vec3.ZERO : desired.multiply(1.0D, 0.0D, 1.0D);
        if (horizontal.lengthSqr() > 1.0e-8D) {
            return horizontal.normalize();
        }
        Vec3 previous = currentDirection == null ? Vec3.ZERO : currentDirection.multiply(1.0D, 0.0D, 1.0D);
        return previous.lengthSqr() > 1.0e-8D ? previous.normalize() : new Vec3(0.0D, 0.0D, 1.0D);
    }

    /**
     * Each tick keeps the avatar turned toward its recent attack target or the caster's view, and
     * starts a swing when one is due. If the avatar entity is gone, the avatar ends and its queued
     * hits are dropped.
     */
    private static void tickAvatar(ServerPlayer player, ServerLevel level, State state, long now) {
        state.avatarTicks--;
        TechniqueEffectEntity avatar = effect(level, state.avatarEffectId);
        if (avatar == null) {
            state.avatarTicks = 0;
            state.pendingAvatarHits.clear();
            return;
        }

        LivingEntity authoredTarget = null;
        // The facing target is honoured only within its window, and only while it is alive and
        // within 8 blocks (64 squared).
        if (state.avatarFacingTargetId != null && now <= state.avatarFacingUntil) {
            Entity entity = level.getEntity(state.avatarFacingTargetId);
            if (entity instanceof LivingEntity living && living.isAlive() && player.distanceToSqr(living) <= 64.0D) {
                authoredTarget = living;
            }
        }
        // The id is cleared only after the window passes; a target that drops out of range earlier
        // keeps its id, but the avatar faces the view meanwhile.
        if (authoredTarget == null && now > state.avatarFacingUntil) {
            state.avatarFacingTargetId = null;
        }
        avatar.setDirection(avatarFacingDirection(
                avatar.direction(),
                player.getLookAngle(),
                player.position(),
                authoredTarget == null ? null : authoredTarget.position(),
                authoredTarget != null
        ));

        // A swing picks the preferred or nearest target within 6.5 blocks and queues its damage 4
        // ticks later. The next swing is due in 20 ticks, or in 5 if nothing was found.
        if (now >= state.nextAvatarSwingAt) {
            LivingEntity target = LockOnState.preferredOrNearest(player, 6.5D);
            if (target != null) {
                state.avatarFacingTargetId = target.getUUID();
                state.avatarFacingUntil = now + AVATAR_ATTACK_FACING_TICKS - 1L;
                // Turns the avatar at once on the swing tick so the swing points at the target
                // rather than lagging a tick.
                avatar.setDirection(avatarFacingDirection(
                        avatar.direction(),
                        player.getLookAngle(),
                        player.position(),
                        target.position(),
                        true
                ));
                avatar.triggerAvatarSwing(state.leftArmNext);
                // Swings alternate arms, starting with the right after each startAvatar.
                state.leftArmNext = !state.leftArmNext;
                state.pendingAvatarHits.add(new PendingHit(target.getUUID(), now + 4L));
                state.nextAvatarSwingAt = now + AVATAR_SWING_INTERVAL;
                level.playSound(
                        null,
                        player.getX(),
                        player.getY() + 2.0D,
                        player.getZ(),
                        SoundEvents.IRON_GOLEM_ATTACK,
                        SoundSource.PLAYERS,
                        1.05F,
                        0.60F
                );
            } else {
                state.nextAvatarSwingAt = now + 5L;
            }
        }

        if (state.avatarTicks <= 0) {
            avatar.discard();
            state.avatarEffectId = null;
        }
    }

    /**
     * Projects the palm entity onto its path, clamped to [0, max distance], then casts a block ray
     * from last tick's point. The sweep covers only last-to-current, and the palm ends when
     * blocked or once it reaches its maximum distance.
     */
    private static void tickHeavenlyPalm(ServerPlayer player, ServerLevel level, State state) {
        TechniqueEffectEntity palm = effect(level, state.palmEffectId);
        if (palm == null || state.palmOrigin == null || state.palmDirection == null || state.palmLastPosition == null) {
            finishPalm(state, palm);
            return;
        }

        // Distance along the path only; any sideways drift of the entity is ignored.
        double traveled = palm.position().subtract(state.palmOrigin).dot(state.palmDirection);
        traveled = Math.max(0.0D, Math.min(state.palmMaximumDistance, traveled));
        Vec3 current = state.palmOrigin.add(state.palmDirection.scale(traveled));

        HitResult obstruction = level.clip(new ClipContext(
                state.palmLastPosition,
                current,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                player
        ));
        boolean blocked = obstruction.getType() == HitResult.Type.BLOCK;
        if (blocked) {
            // Stops 0.05 short of the block but never behind last tick's point. With a block at
            // 6.0, previous 5.2 and projected 6.4, travel becomes max(5.2, min(6.4, 5.95)) = 5.95.
            double blockedTravel = obstruction.getLocation().subtract(state.palmOrigin).dot(state.palmDirection) - 0.05D;
            double previousTravel = state.palmLastPosition.subtract(state.palmOrigin).dot(state.palmDirection);
            traveled = Math.max(previousTravel, Math.min(traveled, Math.max(0.0D, blockedTravel)));
            current = state.palmOrigin.add(state.palmDirection.scale(traveled));
        }

        palm.setPos(current);
        // Sweeping before palmLastPosition is updated means each stretch of path is checked
        // exactly once.
        sweepPalm(player, level, state, state.palmLastPosition, current);
        state.palmLastPosition = current;

        level.sendParticles(
                new DustParticleOptions(0xe8d89a, 1.25F),
                current.x,
                current.y,
                current.z,
                3,
                0.32D,
                0.28D,
                0.32D,
                0.015D
        );
        // Cloud particles appear only on even player ticks, half as often as the dust.
        if ((player.tickCount & 1) == 0) {
            level.sendParticles(
                    ParticleTypes.CLOUD,
                    current.x,
                    current.y,
                    current.z,
                    2,
                    0.28D,
                    0.22D,
                    0.28D,
                    0.01D
            );
        }

        // The 0.001 margin lets travel that lands a float error short of the maximum still finish.
        if (blocked || traveled + 0.001D >= state.palmMaximumDistance) {
            finishPalm(state, palm);
        }
    }

    /**
     * Applies the palm to targets along the segment crossed this tick. Candidates are sorted
     * nearest-to-segment first, so the 16-target cap favours those closest to the path. A target
     * is slowed once per cast inside the pressure radius and damaged once per cast inside the core
     * radius.
     */
    private static void sweepPalm(ServerPlayer player, ServerLevel level, State state, Vec3 from, Vec3 to) {
        // A palm that did not move this tick sweeps nothing, so it cannot hit the same spot twice.
        if (from.distanceToSqr(to) < 1.0e-6D) {
            return;
        }

        AABB sweep = new AABB(from, to).inflate(PALM_PRESSURE_RADIUS);
        List<LivingEntity> candidates = level.getEntitiesOfClass(
                LivingEntity.class,
                sweep,
                target -> ImmortalTechnique.validTarget(player, target)
        );
        candidates.sort((left, right) -> Double.compare(
                distanceToSegmentSqr(center(left), from, to),
                distanceToSegmentSqr(center(right), from, to)
        ));

        DamageSource source = level.damageSources().playerAttack(player);
        double fromProgress = from.subtract(state.palmOrigin).dot(state.palmDirection);
        double toProgress = to.subtract(state.palmOrigin).dot(state.palmDirection);
        double segmentStart = Math.min(fromProgress, toProgress);
        double segmentEnd = Math.max(fromProgress, toProgress);

        for (LivingEntity target : candidates) {
            UUID targetId = target.getUUID();
            boolean known = state.palmPressured.contains(targetId);
            // Targets already pressured pass the cap, so they can still take core damage later in
            // the sweep.
            if (!known && state.palmPressured.size() >= PALM_TARGET_CAP) {
                continue;
            }

            Vec3 targetCenter = center(target);
            double bodyAllowance = Math.max(0.25D, target.getBbWidth() * 0.5D);
            double longitudinalAllowance = projectedHalfExtent(target, state.palmDirection);
            double targetProgress = targetCenter.subtract(state.palmOrigin).dot(state.palmDirection);
            // Skips targets whose extent along the path does not overlap the stretch swept this
            // tick; each is judged on the tick the palm passes it.
            if (targetProgress + longitudinalAllowance < segmentStart
                    || targetProgress - longitudinalAllowance > segmentEnd) {
                continue;
            }

            double distanceSqr = distanceToSegmentSqr(targetCenter, from, to);
            // For a target 0.6 wide the allowance is 0.3, so the pressure radius is 3.05 and the
            // core radius 2.05.
            double pressureRadius = PALM_PRESSURE_RADIUS + bodyAllowance;
            if (distanceSqr > pressureRadius * pressureRadius) {
                continue;
            }

            // add is true only on the first contact, so Slowness II for 60 ticks and the motion
            // cut apply once per cast.
            if (state.palmPressured.add(targetId)) {
                target.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                        net.minecraft.world.effect.MobEffects.SLOWNESS,
                        PALM_PRESSURE_TICKS,
                        1
                ));
                Vec3 motion = target.getDeltaMovement();
                // Horizontal speed falls to 55% and vertical to 80%; hurtMarked makes the server
                // send the new velocity to clients.
                target.setDeltaMovement(motion.x * 0.55D, motion.y * 0.80D, motion.z * 0.55D);
                target.hurtMarked = true;
            }

            double coreRadius = PALM_CORE_RADIUS + bodyAllowance;
            // The target is marked damaged before hurtServer runs, so a hit that is refused is not
            // retried later in the cast.
            if (distanceSqr <= coreRadius * coreRadius && state.palmDamaged.add(targetId)) {
                if (target.hurtServer(level, source, state.palmDamage)) {
                    // Knockback pushes opposite its x/z arguments, so negating the direction
                    // drives the target along the palm's travel.
                    target.knockback(
                            state.palmKnockback,
                            -state.palmDirection.x,
                            -state.palmDirection.z,
                            source,
                            state.palmDamage
                    );
                    target.hurtMarked = true;
                    level.sendParticles(
                            ParticleTypes.CRIT,
                            target.getX(),
                            target.getY() + target.getBbHeight() * 0.55D,
                            target.getZ(),
                            10,
                            0.30D,
                            0.35D,
                            0.30D,
                            0.14D
                    );
                }
            }
        }
    }

    /**
     * Bounding-box middle: the feet position raised by half the entity's height.
     */
    private static Vec3 center(LivingEntity entity) {
        return entity.position().add(0.0D, entity.getBbHeight() * 0.5D, 0.0D);
    }

    /**
     * Half the length of the target's box along direction. Moving along +X with width 0.6 gives
     * 0.3, and the diagonal (0.707, 0, 0.707) gives about 0.424.
     */
    private static double projectedHalfExtent(LivingEntity entity, Vec3 direction) {
        double halfWidth = entity.getBbWidth() * 0.5D;
        double halfHeight = entity.getBbHeight() * 0.5D;
        return Math.abs(direction.x) * halfWidth
                + Math.abs(direction.y) * halfHeight
                + Math.abs(direction.z) * halfWidth;
    }

    /**
     * Squared distance from point to the nearest point on the segment; progress is clamped to [0,
     * 1], so points past either end measure to that endpoint. A segment of near-zero length
     * measures to from.
     */
    private static double distanceToSegmentSqr(Vec3 point, Vec3 from, Vec3 to) {
        Vec3 segment = to.subtract(from);
        double lengthSqr = segment.lengthSqr();
        if (lengthSqr < 1.0e-9D) {
            return point.distanceToSqr(from);
        }
        double progress = Math.max(0.0D, Math.min(1.0D, point.subtract(from).dot(segment) / lengthSqr));
        return point.distanceToSqr(from.add(segment.scale(progress)));
    }

    /**
     * Resets every palm field, so a later tick or clear sees no active palm; palm may be null when
     * the entity was already gone.
     */
    private static void finishPalm(State state, TechniqueEffectEntity palm) {
        if (palm != null) {
            palm.discard();
        }
        state.palmActive = false;
        state.palmEffectId = null;
        state.palmOrigin = null;
        state.palmDirection = null;
        state.palmLastPosition = null;
        state.palmPressured.clear();
        state.palmDamaged.clear();
    }

    /**
     * Ends the shield if its entity is gone or its capacity is used up. Otherwise counts down and
     * keeps the shield on the player at the centre offset. A nearly vertical look keeps the
     * shield's previous facing.
     */
    private static void tickQiShield(ServerPlayer player, ServerLevel level, State state) {
        TechniqueEffectEntity shield = effect(level, state.qiShieldEffectId);
        if (shield == null || state.qiShieldCapacity <= 0.0D) {
            finishQiShield(state, shield);
            return;
        }
        state.qiShieldTicks--;
        shield.setPos(
                player.getX(),
                player.getY() + QI_SHIELD_PARTICLE_CENTER_Y_OFFSET,
                player.getZ()
        );
        Vec3 look = player.getLookAngle();
        Vec3 horizontal = new Vec3(look.x, 0.0D, look.z);
        if (horizontal.lengthSqr() > 1.0e-6D) {
            shield.setDirection(horizontal);
        }

        if (state.qiShieldTicks <= 0) {
            finishQiShield(state, shield);
        }
    }

    /**
     * Runs when absorbQiShield drains the shield. It removes the entity and plays the break burst
     * and sound at the shield's centre. Outside a ServerLevel it only resets the state.
     */
    private static void popQiShield(ServerPlayer player, State state) {
        if (player.level() instanceof ServerLevel level) {
            TechniqueEffectEntity shield = effect(level, state.qiShieldEffectId);
            Vec3 center = player.position().add(0.0D, QI_SHIELD_PARTICLE_CENTER_Y_OFFSET, 0.0D);
            if (shield != null) {
                shield.discard();
            }
            ImmortalTechniqueParticles.qiShieldBreak(level, center);
            level.playSound(
                    null,
                    center.x,
                    center.y,
                    center.z,
                    SoundEvents.AMETHYST_BLOCK_BREAK,
                    SoundSource.PLAYERS,
                    1.15F,
                    1.45F
            );
            // The entity was already discarded above, so null is passed to avoid discarding it
            // twice.
            finishQiShield(state, null);
            return;
        }
        finishQiShield(state, null);
    }

    /**
     * Zeroing both ticks and capacity makes absorbQiShield and qiShieldCapacityRemaining treat the
     * shield as gone.
     */
    private static void finishQiShield(State state, TechniqueEffectEntity shield) {
        if (shield != null) {
            shield.discard();
        }
        state.qiShieldTicks = 0;
        state.qiShieldCapacity = 0.0D;
        state.qiShieldEffectId = null;
        state.lastQiShieldImpactFxAt = Long.MIN_VALUE;
    }

    /**
     * Moves the bolt up to 1.15 blocks a tick along its fixed direction, stopping at blocks, until
     * 24 blocks out. The entity check runs before the block check, so a target between the bolt
     * and a wall is hit first. At 22.9 blocks travelled, remaining 1.1 gives a step of 1.1 and the
     * bolt detonates at 24.
     */
    private static void tickFlameBolt(ServerPlayer player, ServerLevel level, State state) {
        TechniqueEffectEntity bolt = effect(level, state.flameBoltEffectId);
        if (bolt == null
                || state.flameBoltOrigin == null
                || state.flameBoltDirection == null
                || state.flameBoltLastPosition == null) {
            finishFlameBolt(state, bolt);
            return;
        }

        Vec3 from = state.flameBoltLastPosition;
        double traveled = from.subtract(state.flameBoltOrigin).dot(state.flameBoltDirection);
        double remaining = Math.max(0.0D, FLAME_BOLT_MAX_RANGE - traveled);
        double step = Math.min(FLAME_BOLT_SPEED, remaining);
        Vec3 proposed = from.add(state.flameBoltDirection.scale(step));
        HitResult obstruction = level.clip(new ClipContext(
                from,
                proposed,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                player
        ));
        boolean blocked = obstruction.getType() == HitResult.Type.BLOCK;
        Vec3 to = blocked ? obstruction.getLocation() : proposed;
        LivingEntity direct = firstFlameBoltTarget(player, level, from, to);
        if (direct != null) {
            Vec3 impact = center(direct);
            detonateFlameBolt(player, level, state, bolt, impact, direct);
            return;
        }

        // It also detonates when at most one step remains, so it never idles short of its range.
        if (blocked || step <= 1.0e-6D || remaining <= FLAME_BOLT_SPEED + 1.0e-6D) {
            detonateFlameBolt(player, level, state, bolt, to, null);
            return;
        }
        bolt.setPos(to);
        state.flameBoltLastPosition = to;
    }

    /**
     * Finds the first target whose bounding box, grown by 0.85, crosses the segment. Sorting by
     * centre distance from the segment start picks the one reached earliest; null means no hit.
     */
    private static LivingEntity firstFlameBoltTarget(ServerPlayer player, ServerLevel level, Vec3 from, Vec3 to) {
        AABB sweep = new AABB(from, to).inflate(FLAME_BOLT_HIT_RADIUS);
        List<LivingEntity> candidates = level.getEntitiesOfClass(
                LivingEntity.class,
                sweep,
                target -> ImmortalTechnique.validTarget(player, target)
                        && target.getBoundingBox().inflate(FLAME_BOLT_HIT_RADIUS).clip(from, to).isPresent()
        );
        candidates.sort((left, right) -> Double.compare(
                center(left).distanceToSqr(from),
                center(right).distanceToSqr(from)
        ));
        return candidates.isEmpty() ? null : candidates.getFirst();
    }

    /**
     * Removes the bolt, plays the impact, and damages up to 8 targets near the impact point,
     * nearest first. The direct target takes full damage; others take max(0.40, 0.68 - d / 11.75)
     * of it. At d = 1.0 that is about 0.595, and at d = 2.35 it is 0.48.
     */
    private static void detonateFlameBolt(
            ServerPlayer player,
            ServerLevel level,
            State state,
            TechniqueEffectEntity bolt,
            Vec3 impact,
            LivingEntity direct
    ) {
        if (bolt != null) {
            bolt.discard();
        }
        ImmortalTechniqueParticles.flameBoltImpact(level, impact, state.flameBoltDirection, state.flameBoltDetonationScale);

        DamageSource source = level.damageSources().playerAttack(player);
        AABB blast = new AABB(impact, impact).inflate(FLAME_BOLT_SPLASH_RADIUS);
        List<LivingEntity> victims = level.getEntitiesOfClass(
                LivingEntity.class,
                blast,
                target -> ImmortalTechnique.validTarget(player, target)
        );
        victims.sort((left, right) -> Double.compare(
                center(left).distanceToSqr(impact),
                center(right).distanceToSqr(impact)
        ));

        int affected = 0;
        for (LivingEntity target : victims) {
            // Only successful hits count toward the cap, so targets that refuse damage do not use
            // a slot.
            if (affected >= FLAME_BOLT_TARGET_CAP) {
                break;
            }
            double distance = Math.sqrt(center(target).distanceToSqr(impact));
            // The reach check measures to the target's centre, allowing half its width beyond the
            // splash radius.
            if (distance > FLAME_BOLT_SPLASH_RADIUS + target.getBbWidth() * 0.5D) {
                continue;
            }
            float multiplier = target == direct ? 1.00F : (float) Math.max(
                    0.40D,
                    0.68D - distance / (FLAME_BOLT_SPLASH_RADIUS * 5.0D)
            );
            float amount = state.flameBoltDamage * multiplier;
            if (!target.hurtServer(level, source, amount)) {
                continue;
            }
            // Sets burning to at least 80 ticks and never shortens a longer burn.
            target.setRemainingFireTicks(Math.max(target.getRemainingFireTicks(), 80));
            // Passing player minus target pushes the target away from the caster: 0.6 for the
            // direct hit and 0.35 for splash.
            target.knockback(target == direct ? 0.60D : 0.35D, player.getX() - target.getX(), player.getZ() - target.getZ(), source, amount);
            target.hurtMarked = true;
            affected++;
        }
        level.playSound(
                null,
                impact.x,
                impact.y,
                impact.z,
                SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.PLAYERS,
                1.15F,
                1.10F
        );
        // The bolt was discarded at the start, so only the state fields are reset.
        finishFlameBolt(state, null);
    }

    private static void finishFlameBolt(State state, TechniqueEffectEntity bolt) {
        if (bolt != null) {
            bolt.discard();
        }
        state.flameBoltActive = false;
        state.flameBoltEffectId = null;
        state.flameBoltOrigin = null;
        state.flameBoltDirection = null;
        state.flameBoltLastPosition = null;
        state.flameBoltDamage = 0.0F;
        state.flameBoltDetonationScale = 1.0F;
    }

    /**
     * Pins a hostile target for up to 30 ticks and ends early if the entity, target or range
     * checks fail. Each tick the binding moves to the target's centre and horizontal motion is cut
     * to 5%, so the target barely moves sideways but can still fall.
     */
    private static void tickImmortalBinding(ServerPlayer player, ServerLevel level, State state) {
        TechniqueEffectEntity binding = effect(level, state.bindingEffectId);
        Entity entity = state.bindingTargetId == null ? null : level.getEntity(state.bindingTargetId);
        // The binding holds up to 24 blocks away, beyond its 16-block cast range.
        if (binding == null
                || !(entity instanceof LivingEntity target)
                || !target.isAlive()
                || target.isSpectator()
                || player.distanceToSqr(target) > 576.0D
                || !Technique.allowedTarget(player, target)
                || player.isAlliedTo(target)
                || target.isAlliedTo(player)) {
            finishImmortalBinding(state, binding);
            return;
        }

        // The countdown runs only after the checks pass, so an invalid target ends the binding
        // without using a tick.
        state.bindingTicks--;
        Vec3 center = center(target);
        binding.setPos(center);
        Vec3 direction = target.position().subtract(player.position());
        if (direction.lengthSqr() > 1.0e-6D) {
            // The binding points from the caster to the target, unless they stand at nearly the
            // same spot.
            binding.setDirection(direction);
        }

        Vec3 motion = target.getDeltaMovement();
        target.setDeltaMovement(motion.x * 0.05D, motion.y, motion.z * 0.05D);
        target.hurtMarked = true;
        // Counting down from 30, effects refresh at 25, 20, 15, 10, 5 and 0. Slowness lasts 10
        // ticks and Weakness 14, so each lasts past the next refresh 5 ticks later.
        if (state.bindingTicks % 5 == 0) {
            target.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                    net.minecraft.world.effect.MobEffects.SLOWNESS,
                    10,
                    6
            ));
            target.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                    net.minecraft.world.effect.MobEffects.WEAKNESS,
                    14,
                    1
            ));
        }
        if (state.bindingTicks <= 0) {
            finishImmortalBinding(state, binding);
        }
    }

    /**
     * Clears the target id as well, so the next tick does not look up a stale target.
     */
    private static void finishImmortalBinding(State state, TechniqueEffectEntity binding) {
        if (binding != null) {
            binding.discard();
        }
        state.bindingTicks = 0;
        state.bindingEffectId = null;
        state.bindingTargetId = null;
    }

    /**
     * Steers each in-flight sword 0.82 blocks toward its target's eyes each tick, stopping at
     * blocks. A sword is dropped when its target is dead or gone, its visual is gone, or it
     * reaches expireAt. A shot that meets a block without touching the target fizzles.
     */
    private static void resolveSwordImpacts(ServerPlayer player, ServerLevel level, State state, long now) {
        Iterator<PendingSwordHit> iterator = state.pendingSwords.iterator();
        while (iterator.hasNext()) {
            PendingSwordHit hit = iterator.next();
            Entity entity = level.getEntity(hit.targetId);
            TechniqueEffectEntity shot = effect(level, hit.visualId);
            if (!(entity instanceof LivingEntity target) || !target.isAlive()) {
                iterator.remove();
                if (shot != null) {
                    shot.discard();
                }
                continue;
            }
            if (shot == null || now >= hit.expireAt) {
                iterator.remove();
                if (shot != null) {
                    shot.discard();
                }
                continue;
            }

            Vec3 from = shot.position();
            // The steering blend uses the shot's current heading, so turns spread over several
            // ticks.
            Vec3 direction = swordSteeringDirection(shot.direction(), from, target.getEyePosition());
            Vec3 proposed = from.add(direction.scale(SWORD_TRAVEL_SPEED));
            HitResult obstruction = level.clip(new ClipContext(
                    from,
                    proposed,
                    ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE,
                    player
            ));
            boolean blocked = obstruction.getType() == HitResult.Type.BLOCK;
            Vec3 to = blocked ? obstruction.getLocation() : proposed;

            Optional<Vec3> contact = swordTargetIntersection(from, to, target.getBoundingBox());
            // The heading is stored even on a miss, so the next tick's steering continues from it.
            shot.setDirection(direction);
            if (contact.isEmpty()) {
                shot.setPos(to);
                if (blocked) {
                    iterator.remove();
                    shot.discard();
                    level.sendParticles(
                            ParticleTypes.ENCHANT,
                            to.x,
                            to.y,
                            to.z,
                            5,
                            0.10D,
                            0.10D,
                            0.10D,
                            0.03D
                    );
                }
                continue;
            }

            // On contact the shot snaps to the entry point and is removed before damage is tried,
            // so one sword can land only once.
            Vec3 impact = contact.get();
            shot.setPos(impact);
            iterator.remove();
            shot.discard();
            // A sword that reaches a target no longer valid within 30 blocks is spent without
            // dealing damage.
            if (!LockOnState.validTechniqueTarget(player, target, 30.0D)) {
                continue;
            }

            DamageSource source = level.damageSources().playerAttack(player);
            float amount = state.swordDamage;
            if (!target.hurtServer(level, source, amount)) {
                continue;
            }
            target.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                    net.minecraft.world.effect.MobEffects.WEAKNESS,
                    60,
                    0
            ));
            target.knockback(0.42D, player.getX() - target.getX(), player.getZ() - target.getZ(), source, amount);
            target.hurtMarked = true;
            level.sendParticles(ParticleTypes.CRIT, impact.x, impact.y, impact.z, 12, 0.28D, 0.35D, 0.28D, 0.16D);
            level.playSound(
                    null,
                    impact.x,
                    impact.y,
                    impact.z,
                    SoundEvents.PLAYER_ATTACK_CRIT,
                    SoundSource.PLAYERS,
                    0.85F,
                    1.35F
            );
        }
    }

    /**
     * Applies each queued avatar hit once its impact tick has come, removing it whether or not it
     * lands. The target must still be valid within 7.5 blocks, one more than the 6.5 used to pick
     * it. A refused hit gets no knockback or particles.
     */
    private static void resolveAvatarImpacts(ServerPlayer player, ServerLevel level, State state, long now) {
        Iterator<PendingHit> iterator = state.pendingAvatarHits.iterator();
        while (iterator.hasNext()) {
            PendingHit hit = iterator.next();
            if (now < hit.impactAt) {
                continue;
            }
            iterator.remove();
            Entity entity = level.getEntity(hit.targetId);
            if (!(entity instanceof LivingEntity target) || !LockOnState.validTechniqueTarget(player, target, 7.5D)) {
                continue;
            }
            DamageSource source = level.damageSources().playerAttack(player);
            float amount = state.avatarDamage;
            if (!target.hurtServer(level, source, amount)) {
                continue;
            }
            target.knockback(0.72D, player.getX() - target.getX(), player.getZ() - target.getZ(), source, amount);
            target.hurtMarked = true;
            level.sendParticles(
                    ParticleTypes.SWEEP_ATTACK,
                    target.getX(),
                    target.getY() + target.getBbHeight() * 0.55D,
                    target.getZ(),
                    3,
                    0.35D,
                    0.25D,
                    0.35D,
                    0.0D
            );
            level.sendParticles(
                    ParticleTypes.END_ROD,
                    target.getX(),
                    target.getY() + target.getBbHeight() * 0.55D,
                    target.getZ(),
                    10,
                    0.30D,
                    0.40D,
                    0.30D,
                    0.08D
            );
        }
    }

    /**
     * Looks the id up only in the given level and returns null when it is missing, not an effect
     * entity, or dead. An effect left in another level therefore counts as gone, and its technique
     * ends.
     */
    private static TechniqueEffectEntity effect(ServerLevel level, UUID id) {
        if (id == null) {
            return null;
        }
        Entity entity = level.getEntity(id);
        return entity instanceof TechniqueEffectEntity effect && effect.isAlive() ? effect : null;
    }

    /**
     * Searches every level on the server and discards the first entity with this id, so effects
     * are removed even after the player changes dimension. Without a server it does nothing.
     */
    private static void discardEffect(ServerPlayer player, UUID id) {
        if (id == null || player.level().getServer() == null) {
            return;
        }
        for (ServerLevel level : player.level().getServer().getAllLevels()) {
            Entity entity = level.getEntity(id);
            if (entity != null) {
                entity.discard();
                return;
            }
        }
    }

    /**
     * Fields for each technique sit in separate groups. A positive tick counter or a true active
     * flag marks that technique as running, and tick removes the State once every group is idle.
     */
    private static final class State {
        private int swordTicks;
        private int swordsRemaining;
        private long nextSwordShotAt;
        private UUID swordEffectId;
        private float swordDamage;
        private final List<PendingSwordHit> pendingSwords = new ArrayList<>();

        private int avatarTicks;
        private long nextAvatarSwingAt;
        private UUID avatarEffectId;
        private float avatarDamage;
        private boolean leftArmNext;
        private UUID avatarFacingTargetId;
        /**
         * Long.MIN_VALUE means no facing window is open.
         */
        private long avatarFacingUntil = Long.MIN_VALUE;
        private final List<PendingHit> pendingAvatarHits = new ArrayList<>();

        private boolean palmActive;
        private UUID palmEffectId;
        private Vec3 palmOrigin;
        private Vec3 palmDirection;
        private Vec3 palmLastPosition;
        private double palmMaximumDistance;
        private float palmDamage;
        private double palmKnockback;
        /**
         * Targets slowed by the current palm; its size is what PALM_TARGET_CAP limits.
         */
        private final java.util.Set<UUID> palmPressured = new java.util.HashSet<>();
        /**
         * Targets already damaged by the current palm, so each is hit at most once per cast.
         */
        private final java.util.Set<UUID> palmDamaged = new java.util.HashSet<>();

        private int qiShieldTicks;
        private UUID qiShieldEffectId;
        private double qiShieldCapacity;
        /**
         * Long.MIN_VALUE means no impact effect has played yet for this shield, so the next hit
         * shows one.
         */
        private long lastQiShieldImpactFxAt = Long.MIN_VALUE;

        private boolean flameBoltActive;
        private UUID flameBoltEffectId;
        private Vec3 flameBoltOrigin;
        private Vec3 flameBoltDirection;
        private Vec3 flameBoltLastPosition;
        private float flameBoltDamage;
        private float flameBoltDetonationScale = 1.0F;

        private int bindingTicks;
        private UUID bindingEffectId;
        private UUID bindingTargetId;
    }

    /**
     * A queued avatar strike on targetId, applied on or after game tick impactAt.
     */
    private record PendingHit(UUID targetId, long impactAt) {
    }

    /**
     * An in-flight sword: visualId is the shot entity steered each tick, and at expireAt the shot
     * is removed if it has not hit.
     */
    private record PendingSwordHit(UUID targetId, UUID visualId, long expireAt) {
    }
}
