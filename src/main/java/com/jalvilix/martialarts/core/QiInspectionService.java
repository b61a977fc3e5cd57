/*
 * Answers a player's Qi Sense requests on the server with either a look-ray snapshot of the
 * nearest living entity or block, or the exact health of a target the client says it is focused
 * on. handle and handleFocusedHealth each throttle per player by game tick through their own
 * static UUID-keyed map, recheck the player's state and aura flag, and send exactly one packet per
 * accepted request. Entries in LAST_REQUEST also mark an active subscription, which decides when
 * the enable or disable feedback appears. Entries stay in both maps until forget runs, and
 * disabling in handle clears only LAST_REQUEST.
 */
package com.jalvilix.martialarts.core;

import com.jalvilix.martialarts.network.QiInspectionPackets;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server-authoritative target and result of Qi Sense inspection.
 */
public final class QiInspectionService {
    public static final double RANGE = 8.0;
    private static final long MIN_REQUEST_INTERVAL = 2L;
    private static final long MIN_FOCUSED_HEALTH_REQUEST_INTERVAL = 2L;
    /**
     * Last accepted inspection tick per player; a present key also means the player is subscribed,
     * so removing it both resets the throttle and ends the subscription.
     */
    private static final Map<UUID, Long> LAST_REQUEST = new HashMap<>();
    /**
     * Last accepted focused-health tick per player, kept apart so the two request kinds never
     * throttle each other.
     */
    private static final Map<UUID, Long> LAST_FOCUSED_HEALTH_REQUEST = new HashMap<>();
    private static final PlayerFeedback.FeedbackKey TOGGLE_FEEDBACK =
        PlayerFeedback.key("qi_inspection", "toggle");

    private QiInspectionService() {}

    public static void handle(ServerPlayer p, boolean inspecting) {
        // Captured before any map change, so the toggle message fires only on a real transition
        // and not on every repeated request.
        boolean hadSubscription = LAST_REQUEST.containsKey(p.getUUID());
        if (!inspecting) {
            LAST_REQUEST.remove(p.getUUID());
            // An empty snapshot is sent even when nothing was subscribed, so the client always
            // clears its display on disable.
            send(p, QiInspectionPackets.Sync.none());
            if (hadSubscription) {
                PlayerFeedback.transition(
                    p,
                    TOGGLE_FEEDBACK,
                    false,
                    PlayerFeedback.Priority.CONFIRMATION,
                    Component.translatable("message.martialarts.qi_inspection_disabled")
                );
            }
            return;
        }
        if (!hadSubscription) {
            PlayerFeedback.transition(
                p,
                TOGGLE_FEEDBACK,
                true,
                PlayerFeedback.Priority.CONFIRMATION,
                Component.translatable("message.martialarts.qi_inspection_enabled")
            );
        }
        long now = p.level().getGameTime();
        // Half of Long.MIN_VALUE so the subtraction below cannot overflow
        long last = LAST_REQUEST.getOrDefault(p.getUUID(), Long.MIN_VALUE / 2);
        // Throttled requests get no reply at all; with an interval of 2, a request at tick 100
        // passes, one at tick 101 is dropped, and one at tick 102 passes again.
        if (now - last < MIN_REQUEST_INTERVAL) return;
        // The tick is recorded before the alive, spectator and aura checks, so a request answered
        // with an empty snapshot still starts the interval.
        LAST_REQUEST.put(p.getUUID(), now);

        MartialData d = MartialData.get(p);
        if (!p.isAlive() || p.isSpectator() || !d.auraOn || !(p.level() instanceof ServerLevel level)) {
            send(p, QiInspectionPackets.Sync.none());
            return;
        }
        send(p, inspect(p, level));
    }

    public static void forget(ServerPlayer player) {
        LAST_REQUEST.remove(player.getUUID());
        LAST_FOCUSED_HEALTH_REQUEST.remove(player.getUUID());
    }

    /**
     * Revalidates a client's focused target before sending its exact health.
     */
    public static void handleFocusedHealth(ServerPlayer player, int requestedEntityId) {
        long now = player.level().getGameTime();
        // Uses the same half-minimum default as handle, so a first request always passes the
        // interval check.
        long last = LAST_FOCUSED_HEALTH_REQUEST.getOrDefault(player.getUUID(), Long.MIN_VALUE / 2);
        if (now - last < MIN_FOCUSED_HEALTH_REQUEST_INTERVAL) return;
        LAST_FOCUSED_HEALTH_REQUEST.put(player.getUUID(), now);

        // Built once and reused by every rejection below, so the client always gets an answer tied
        // to the id it asked about, except when throttled.
        QiInspectionPackets.FocusedHealthSync denied =
            QiInspectionPackets.FocusedHealthSync.denied(requestedEntityId);
        if (!player.isAlive() || player.isSpectator()
            || !(player.level() instanceof ServerLevel level)) {
            sendFocusedHealth(player, denied);
            return;
        }

        MartialData data = MartialData.get(player);
        // Negative ids are rejected before the level lookup.
        if (!data.auraOn || requestedEntityId < 0) {
            sendFocusedHealth(player, denied);
            return;
        }
        Entity raw = level.getEntity(requestedEntityId);
        if (!(raw instanceof LivingEntity target)
            || !TechniqueMastery.canDisplayAuraTarget(player, target)) {
            sendFocusedHealth(player, denied);
            return;
        }

        QiSensePerception.Profile sense = QiSensePerception.profile(data);
        double distance = player.distanceTo(target);
        // Reach comes from the player's Qi Sense range, not the fixed RANGE used by inspect, so
        // the crosshair test and the distance limit both follow the player's own sense.
        double reach = data.qiSenseRange();
        boolean lineOfSight = player.hasLineOfSight(target);
        // Compared by identity with the lock-on target; a lock counts as focus even when the
        // crosshair has moved away.
        boolean traumaticallyLocked = LockOnState.target(player) == target;
        boolean currentCrosshair =
            focusedRayContacts(player, target, reach, sense.focusInflation());
        if (!focusedHealthPermitted(
            sense,
            distance,
            reach,
            lineOfSight,
            traumaticallyLocked,
            currentCrosshair
        )) {
            sendFocusedHealth(player, denied);
            return;
        }
        sendFocusedHealth(player, focusedHealthSnapshot(target));
    }

    /**
     * Pure check deciding whether exact health may be sent for a focused target: it must be in
     * range, perceivable by the sense profile, and either locked on or under the crosshair.
     */
    public static boolean focusedHealthPermitted(
        QiSensePerception.Profile sense,
        double distance,
        double reach,
        boolean lineOfSight,
        boolean tracked,
        boolean currentCrosshair
    ) {
        // Every condition must hold. With the BASIC profile (occluded range 0.0), a target 5
        // blocks behind a wall with reach 10 fails permits and is denied; with ENTRY (occluded
        // range 10.0) the same target passes if it is locked or under the crosshair. Negative or
        // NaN distances and reaches fail before the profile is consulted.
        return sense != null
            && Double.isFinite(distance)
            && Double.isFinite(reach)
            && distance >= 0.0
            && reach >= 0.0
            && distance <= reach
            && sense.permits(lineOfSight, distance)
            && (tracked || currentCrosshair);
    }

    public static QiInspectionPackets.FocusedHealthSync focusedHealthSnapshot(LivingEntity target) {
        // The last packet field is 1 only for players or EffectiveHealthCarrier targets and 0
        // otherwise; inspect sets the same flag the same way.
        boolean exactTrustedInfrastructure =
            target instanceof Player || target instanceof EffectiveHealthCarrier;
        return new QiInspectionPackets.FocusedHealthSync(
            target.getId(),
            true,
            BodyHealthService.sensedCurrent(target),
            BodyHealthService.sensedMaximum(target),
            exactTrustedInfrastructure ? 1 : 0
        );
    }

    private static boolean focusedRayContacts(
        ServerPlayer player,
        LivingEntity target,
        double reach,
        double inflation
    ) {
        Vec3 look = player.getLookAngle();
        // A near-zero look vector cannot be normalized into a direction, so it counts as no
        // contact.
        if (look.lengthSqr() < 1.0e-8) return false;
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(look.normalize().scale(reach));
        AABB generousTarget =
            target.getBoundingBox().inflate(Math.max(0.0, Math.min(1.0, inflation)));
        // The contains check handles a viewer whose eye is already inside the inflated box, where
        // the clip from eye to end is not relied on.
        return generousTarget.contains(eye) || generousTarget.clip(eye, end).isPresent();
    }

    static QiInspectionPackets.Sync inspect(ServerPlayer p, ServerLevel level) {
        Vec3 eye = p.getEyePosition();
        Vec3 look = p.getLookAngle();
        if (look.lengthSqr() < 1.0e-8) {
            return QiInspectionPackets.Sync.none();
        }
        // The ray is a fixed 8 blocks long, whatever the player's Qi Sense range.
        Vec3 end = eye.add(look.normalize().scale(RANGE));
        // Blocks are hit on their outline shape and fluids are ignored, so looking through water
        // reaches what lies beyond it.
        BlockHitResult block = level.clip(new ClipContext(
                eye, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, p));
        // Squared distance, to match firstEntityContact; a miss becomes infinity so that any
        // entity contact wins.
        double blockDist = block.getType() == HitResult.Type.BLOCK
                ? eye.distanceToSqr(block.getLocation())
                : Double.POSITIVE_INFINITY;
        EntityContact contact = firstEntityContact(p, level, eye, end);
        // Both values are squared distances, so comparing them directly keeps the same order as
        // the real distances.
        if (contact != null && entityPrecedesBlock(contact.distanceSquared(), blockDist)) {
            LivingEntity e = contact.entity();
            boolean exactTrustedInfrastructure =
                e instanceof Player || e instanceof EffectiveHealthCarrier;
            // Kind 2 is an entity snapshot; entities carry no block detail
            return new QiInspectionPackets.Sync(
                    2, e.getId(),
                    BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).toString(),
                    BodyHealthService.sensedCurrent(e),
                    BodyHealthService.sensedMaximum(e), exactTrustedInfrastructure ? 1 : 0,
                    0, 0);
        }
        if (block.getType() != HitResult.Type.BLOCK) {
            return QiInspectionPackets.Sync.none();
        }
        BlockPos pos = block.getBlockPos();
        // An unloaded chunk yields an empty snapshot instead of a state lookup.
        if (!level.hasChunkAt(pos)) return QiInspectionPackets.Sync.none();
        BlockState state = level.getBlockState(pos);
        PublicBlockDetail detail = publicBlockDetail(state);
        // Kind 1 is a block snapshot
        return new QiInspectionPackets.Sync(
                1, -1,
                BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString(), 0.0, 0.0, 0,
                detail.kind(), detail.value());
    }

    private static EntityContact firstEntityContact(
            ServerPlayer viewer,
            ServerLevel level,
            Vec3 eye,
            Vec3 end) {
        // A box spanning the whole ray and grown by one block gathers candidates cheaply; the
        // exact ray test per candidate follows.
        AABB corridor = new AABB(eye, end).inflate(1.0);
        LivingEntity best = null;
        double bestDistance = Double.POSITIVE_INFINITY;
        for (LivingEntity candidate : level.getEntitiesOfClass(
                LivingEntity.class,
                corridor,
                e -> e != viewer
                    && e.isAlive()
                    && !e.isSpectator()
                    && !e.isInvisibleTo(viewer)
        )) {
            // Entities hidden behind terrain are skipped even when the ray's box reaches them.
            if (!viewer.hasLineOfSight(candidate)) continue;
            // Slight inflation tolerates rays grazing the entity's edge.
            AABB bounds = candidate.getBoundingBox().inflate(0.08);
            // A candidate that encloses the eye counts as hit at distance zero, so it beats every
            // other contact.
            Optional<Vec3> hit = bounds.contains(eye)
                ? Optional.of(eye)
                : bounds.clip(eye, end);
            if (hit.isEmpty()) continue;
            double distance = eye.distanceToSqr(hit.get());
            // Strictly less than, so of two candidates at equal distance the first one returned by
            // the level query is kept.
            if (distance < bestDistance) {
                best = candidate;
                bestDistance = distance;
            }
        }
        // Null means no visible living entity lies on the ray.
        return best == null ? null : new EntityContact(best, bestDistance);
    }

    /** Entity contact owns the tie; occluders must be strictly nearer before a block can win. */
    public static boolean entityPrecedesBlock(double entityDistanceSquared, double blockDistanceSquared) {
        // With an entity at 9.0 and a block at 9.0 the entity wins; a NaN or negative entity
        // distance always loses, and an infinite block distance lets any valid entity win.
        return Double.isFinite(entityDistanceSquared)
            && entityDistanceSquared >= 0.0
            && entityDistanceSquared <= blockDistanceSquared;
    }

    /**
     * Kind 0 means no detail, 1 a growth percentage, and 2 a lit flag stored as 0 or 100.
     */
    public record PublicBlockDetail(int kind, int value) {
        public static final PublicBlockDetail NONE =
            new PublicBlockDetail(0, 0);
    }

    private record EntityContact(LivingEntity entity, double distanceSquared) {}

    /** Growth percentage (kind 1) or lit state (kind 2) of a block, if it has one. */
    public static PublicBlockDetail publicBlockDetail(BlockState state) {
        // The first integer property named "age" in property order is used, and it wins over LIT
        // when a block has both.
        for (Property<?> property : state.getProperties()) {
            if (property instanceof IntegerProperty age && "age".equals(age.getName())) {
                int current = state.getValue(age);
                int maximum = age.getPossibleValues().stream()
                    .mapToInt(Integer::intValue)
                    .max()
                    .orElse(current);
                // Rounded share of the largest allowed age; age 3 of maximum 7 gives 300 / 7 =
                // 42.86, so 43. A maximum of 0 or less reports 100.
                int percent = maximum <= 0
                    ? 100
                    : (int) Math.round(current * 100.0 / maximum);
                return new PublicBlockDetail(
                    1,
                    Math.max(0, Math.min(100, percent))
                );
            }
        }
        if (state.hasProperty(BlockStateProperties.LIT)) {
            return new PublicBlockDetail(
                2,
                state.getValue(BlockStateProperties.LIT) ? 100 : 0
            );
        }
        return PublicBlockDetail.NONE;
    }

    /**
     * Packets are skipped when the player has no network connection, so calling this during login
     * or removal does not fail.
     */
    private static void send(ServerPlayer player, QiInspectionPackets.Sync snapshot) {
        if (player.connection != null) {
            PacketDistributor.sendToPlayer(player, snapshot);
        }
    }

    private static void sendFocusedHealth(
        ServerPlayer player,
        QiInspectionPackets.FocusedHealthSync snapshot
    ) {
        if (player.connection != null) {
            PacketDistributor.sendToPlayer(player, snapshot);
        }
    }
}
