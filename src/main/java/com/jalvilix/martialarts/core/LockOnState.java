/*
 * Keeps a per-player lock-on target on the server and answers targeting questions for techniques.
 * Toggling either releases the current lock or acquires the best visible target inside a forward
 * cone, then tells the client the locked entity id, or -1. Every read goes through target(), which
 * re-checks the lock and clears it once it has expired. Both maps are static and keyed by player
 * UUID, so forget is what drops a player's entries.
 */
package com.jalvilix.martialarts.core;

import com.jalvilix.martialarts.entity.SpiritBeastEcology;
import com.jalvilix.martialarts.network.Payloads;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

public final class LockOnState {
    private static final PlayerFeedback.FeedbackKey REQUIRE_AURA_FEEDBACK = PlayerFeedback.key("lock_on", "requires_aura");
    private static final PlayerFeedback.FeedbackKey NO_TARGET_FEEDBACK = PlayerFeedback.key("lock_on", "no_target");
    private static final PlayerFeedback.FeedbackKey STATE_FEEDBACK = PlayerFeedback.key("lock_on", "state");

    public static final double MAX_RANGE = 24.0;
    private static final double MAX_RANGE_SQR = MAX_RANGE * MAX_RANGE;
    /**
     * A dot product of unit vectors of at least 0.866 means the target lies within about 30
     * degrees of the look direction.
     */
    private static final double ACQUIRE_DOT = 0.8660254038;
    /**
     * A locked target may stay out of sight for up to 20 ticks before the lock is dropped.
     */
    private static final long OCCLUSION_GRACE_TICKS = 20L;

    /**
     * STATES holds active locks. LAST_TOGGLE_AT holds the game time of each player's last accepted
     * toggle.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();
    private static final Map<UUID, Long> LAST_TOGGLE_AT = new HashMap<>();

    private LockOnState() {
    }

    public static void toggle(ServerPlayer player) {
        long requestAt = player.level().getGameTime();
        // Starting from Long.MIN_VALUE / 2 lets a first request pass the subtraction without
        // overflowing. Requests less than 5 ticks apart are ignored.
        long previous = LAST_TOGGLE_AT.getOrDefault(player.getUUID(), Long.MIN_VALUE / 2);
        if (requestAt - previous < 5L) {
            return;
        }
        LAST_TOGGLE_AT.put(player.getUUID(), requestAt);
        MartialData data = MartialData.get(player);
        if (!data.auraOn) {
            clear(player, true);
            PlayerFeedback.status(player, REQUIRE_AURA_FEEDBACK, PlayerFeedback.Priority.WARNING,
                    Component.translatable("message.martialarts.lock_requires_aura"));
            return;
        }
        // A still-valid lock means this toggle is a release. Otherwise it tries a new acquisition.
        LivingEntity current = target(player);
        if (current != null) {
            clear(player, true);
            PlayerFeedback.transition(player, STATE_FEEDBACK, "released:" + requestAt,
                    PlayerFeedback.Priority.CONFIRMATION, Component.translatable("message.martialarts.lock_released"));
            return;
        }
        LivingEntity acquired = acquire(player);
        if (acquired == null) {
            sync(player, -1);
            PlayerFeedback.status(player, NO_TARGET_FEEDBACK, PlayerFeedback.Priority.WARNING,
                    Component.translatable("message.martialarts.lock_no_target"));
            return;
        }
        long now = player.level().getGameTime();
        STATES.put(player.getUUID(), new State(acquired.getUUID(), now));
        sync(player, acquired.getId());
        PlayerFeedback.transition(player, STATE_FEEDBACK, "acquired:" + now,
                PlayerFeedback.Priority.CONFIRMATION,
                Component.translatable("message.martialarts.lock_acquired",
                        acquired.getDisplayName(), Math.max(1, Math.round(player.distanceTo(acquired)))));
    }

    /**
     * Returns the locked entity only while the player is alive, not spectating, has aura on, and
     * the target still passes baseValid within 24 blocks. Any failure clears the lock and notifies
     * the client as a side effect.
     */
    public static LivingEntity target(ServerPlayer player) {
        State state = STATES.get(player.getUUID());
        if (state == null) {
            return null;
        }
        if (!MartialData.get(player).auraOn || !player.isAlive() || player.isSpectator()
                || !(player.level() instanceof ServerLevel level)) {
            clear(player, true);
            return null;
        }
        Entity entity = level.getEntity(state.targetId);
        if (!(entity instanceof LivingEntity living) || !baseValid(player, living)
                || player.distanceToSqr(living) > MAX_RANGE_SQR) {
            clear(player, true);
            return null;
        }
        long now = level.getGameTime();
        // Seeing the target refreshes lastSeenAt. When it is hidden, a lock last seen at tick 100
        // survives until tick 120 and is cleared at tick 121.
        if (player.hasLineOfSight(living)) {
            state.lastSeenAt = now;
        } else if (now - state.lastSeenAt > OCCLUSION_GRACE_TICKS) {
            clear(player, true);
            return null;
        }
        return living;
    }

    public static Vec3 aimDirection(ServerPlayer player) {
        LivingEntity target = target(player);
        if (target == null || !player.hasLineOfSight(target)) {
            return player.getLookAngle().normalize();
        }
        Vec3 to = target.getEyePosition().subtract(player.getEyePosition());
        // The look vector is the fallback when there is no lock, no line of sight, or the eyes
        // nearly coincide, which also avoids normalizing a zero vector.
        return to.lengthSqr() < 1.0e-6 ? player.getLookAngle().normalize() : to.normalize();
    }

    public static LivingEntity faceForCast(ServerPlayer player) {
        LivingEntity target = target(player);
        if (target == null || !player.hasLineOfSight(target)) {
            return null;
        }
        Vec3 direction = target.getEyePosition().subtract(player.getEyePosition()).normalize();
        // Converts the direction to the game's yaw and pitch in degrees and applies it to head,
        // body and view together. It returns null without turning the player.
        float yaw = (float) (Math.atan2(-direction.x, direction.z) * 180.0 / Math.PI);
        float pitch = (float) (-Math.atan2(direction.y, direction.horizontalDistance()) * 180.0 / Math.PI);
        player.setYRot(yaw);
        player.setYHeadRot(yaw);
        player.yBodyRot = yaw;
        player.setXRot(pitch);
        return target;
    }

    /**
     * The lock wins only if it is inside the given range and visible. Otherwise it returns the
     * nearest visible automatic enemy. The vertical search is capped at 10 blocks even for larger
     * ranges.
     */
    public static LivingEntity preferredOrNearest(ServerPlayer player, double range) {
        LivingEntity locked = target(player);
        double rangeSqr = range * range;
        if (locked != null && player.distanceToSqr(locked) <= rangeSqr && player.hasLineOfSight(locked)) {
            return locked;
        }
        if (!(player.level() instanceof ServerLevel level)) {
            return null;
        }
        AABB area = player.getBoundingBox().inflate(range, Math.min(range, 10.0), range);
        return level.getEntitiesOfClass(LivingEntity.class, area,
                        candidate -> baseValid(player, candidate)
                                && automaticEnemy(player, candidate)
                                && player.distanceToSqr(candidate) <= rangeSqr
                                && player.hasLineOfSight(candidate)).stream()
                .min(Comparator.comparingDouble(player::distanceToSqr))
                .orElse(null);
    }

    /**
     * Unlike preferredOrNearest, this skips the automatic-enemy test, so any baseValid target in
     * range and sight is accepted.
     */
    public static boolean validTechniqueTarget(ServerPlayer player, LivingEntity target, double range) {
        return target != null && baseValid(player, target)
                && player.distanceToSqr(target) <= range * range
                && player.hasLineOfSight(target);
    }

    /**
     * Calls target() only for its validation, so stale locks are cleared and the client updated
     * even when nothing reads them.
     */
    public static void tick(ServerPlayer player) {
        if (STATES.containsKey(player.getUUID())) {
            target(player);
        }
    }

    public static void clear(ServerPlayer player, boolean notifyClient) {
        STATES.remove(player.getUUID());
        if (notifyClient) {
            sync(player, -1);
        }
    }

    /**
     * Like clear, but also drops the toggle timestamp, leaving no static entry for the player.
     */
    public static void forget(ServerPlayer player, boolean notifyClient) {
        STATES.remove(player.getUUID());
        LAST_TOGGLE_AT.remove(player.getUUID());
        if (notifyClient) {
            sync(player, -1);
        }
    }

    private static LivingEntity acquire(ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel level)) {
            return null;
        }
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle().normalize();
        AABB area = player.getBoundingBox().inflate(MAX_RANGE, MAX_RANGE, MAX_RANGE);
        return level.getEntitiesOfClass(LivingEntity.class, area, candidate -> {
                    if (!baseValid(player, candidate) || player.distanceToSqr(candidate) > MAX_RANGE_SQR
                            || !player.hasLineOfSight(candidate)) {
                        return false;
                    }
                    Vec3 to = candidate.getEyePosition().subtract(eye);
                    return to.lengthSqr() > 1.0e-6 && to.normalize().dot(look) >= ACQUIRE_DOT;
                }).stream()
                .max(Comparator.comparingDouble(candidate -> acquireScore(player, eye, look, candidate)))
                .orElse(null);
    }

    /**
     * Score is alignment minus a small distance penalty. A target dead ahead at 24 blocks scores 1
     * - 0.08 = 0.92. One at 6 blocks with dot 0.95 scores 0.95 - 0.02 = 0.93 and wins.
     */
    private static double acquireScore(ServerPlayer player, Vec3 eye, Vec3 look, LivingEntity candidate) {
        Vec3 to = candidate.getEyePosition().subtract(eye);
        double dot = to.normalize().dot(look);
        double distancePenalty = Math.sqrt(player.distanceToSqr(candidate)) / MAX_RANGE * 0.08;
        return dot - distancePenalty;
    }

    /**
     * Rules out self, dead or spectating entities, creative players, disallowed targets, allies in
     * either direction, and the player's own companions.
     */
    private static boolean baseValid(ServerPlayer player, LivingEntity target) {
        if (target == player || !target.isAlive() || target.isSpectator()) {
            return false;
        }
        if (target instanceof ServerPlayer other && (other.isCreative() || other.isSpectator())) {
            return false;
        }
        if (!Technique.allowedTarget(player, target)) {
            return false;
        }
        if (player.isAlliedTo(target) || target.isAlliedTo(player)) {
            return false;
        }
        return !OwnedCompanions.isOwnedBy(target, player);
    }

    private static boolean automaticEnemy(ServerPlayer player, LivingEntity target) {
        // Players always count as automatic enemies. Mobs count only when they are a combat threat
        // to this player.
        if (target instanceof ServerPlayer) {
            return true;
        }
        return target instanceof Mob mob && SpiritBeastEcology.isCombatThreatTo(mob, player);
    }

    private static void sync(ServerPlayer player, int entityId) {
        PacketDistributor.sendToPlayer(player, new Payloads.LockOnSyncPayload(entityId));
    }

    /**
     * The target is stored by UUID and looked up again on each check. lastSeenAt is the only
     * mutable field.
     */
    private static final class State {
        private final UUID targetId;
        private long lastSeenAt;

        private State(UUID targetId, long lastSeenAt) {
            this.targetId = targetId;
            this.lastSeenAt = lastSeenAt;
        }
    }
}
