/*
 * Each tick, picks which nearby living entities the local player's qi sense outlines and which one
 * of them is focused. It then keeps a short-lived health reading for the focus by requesting it
 * from the server. tick gathers candidates in range, ranks them with QiSensePerception, keeps the
 * top few in OUTLINED and chooses a focus; outlineColor, focusedTarget and focusedHealth read that
 * result. Health arrives through acceptFocusedHealth or kind-2 inspection packets and is only
 * accepted for the current focus. All state is static and is wiped by reset.
 */
package com.jalvilix.martialarts.client;

import com.jalvilix.martialarts.core.MartialData;
import com.jalvilix.martialarts.core.ModAttachments;
import com.jalvilix.martialarts.core.QiSensePerception;
import com.jalvilix.martialarts.core.TechniqueMastery;
import com.jalvilix.martialarts.network.QiInspectionPackets;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.Identifier;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/** Client-only qi sense outline and focus state. */
public final class ClientQiSenseState {
    public static final ContextKey<Boolean> SENSE_OUTLINE = new ContextKey<>(
            Identifier.fromNamespaceAndPath("martialarts", "qi_sense_outline"));

    /**
     * Colour used instead of the profile colour for the focused or locked entity.
     */
    private static final int FOCUS_RGB = 0xFFD36A;
    private static final int HEALTH_REFRESH_TICKS = 4;
    private static final int HEALTH_SNAPSHOT_GRACE_TICKS = 12;
    /**
     * Maps entity id to outline colour for this tick's outlined entities. Membership in this map
     * also gates focusedTarget.
     */
    private static final Map<Integer, Integer> OUTLINED = new HashMap<>();
    private static ClientLevel activeLevel;
    private static QiSensePerception.Profile activeProfile = QiSensePerception.profile(null);
    private static int focusedEntityId = -1;
    /**
     * MIN_VALUE / 2 means "long ago" without overflow. At tick 100, 100 - (-1073741824) is
     * 1073741924, which is still positive; MIN_VALUE itself would wrap negative.
     */
    private static int lastDirectFocusTick = Integer.MIN_VALUE / 2;
    private static int requestedHealthEntityId = -1;
    private static int lastHealthRequestTick = Integer.MIN_VALUE / 2;
    private static int healthSnapshotExpiresAt;
    private static QiInspectionPackets.FocusedHealthSync focusedHealth;

    private ClientQiSenseState() {}

    /**
     * Holds one in-range target for one tick. aimDot is the cosine between the look direction and
     * the direction to the box centre. contactDistance is the squared distance from the eye to the
     * ray's hit on the inflated box.
     */
    private record Candidate(LivingEntity entity, double distance, double aimDot,
            boolean intersects, double contactDistance, boolean locked, double priority) {}

    public static void tick(Minecraft minecraft) {
        // No player, no level, a dead player or a spectating player wipes all state, so nothing
        // stale is drawn or requested. The same applies when the aura is off.
        if (minecraft.player == null || minecraft.level == null
                || !minecraft.player.isAlive() || minecraft.player.isSpectator()) {
            reset();
            return;
        }
        MartialData data = minecraft.player.getData(ModAttachments.MARTIAL);
        if (!data.auraOn) {
            reset();
            return;
        }
        // Entity ids are only meaningful within one level, so a level change drops every id-based
        // field before it is reused.
        if (activeLevel != minecraft.level) {
            OUTLINED.clear();
            focusedEntityId = -1;
            lastDirectFocusTick = Integer.MIN_VALUE / 2;
            requestedHealthEntityId = -1;
            lastHealthRequestTick = Integer.MIN_VALUE / 2;
            clearFocusedHealth();
            activeLevel = minecraft.level;
        }
        activeProfile = QiSensePerception.profile(data);
        int radius = data.qiSenseRange();
        double radiusSq = (double) radius * radius;
        Vec3 eye = minecraft.player.getEyePosition();
        Vec3 look = minecraft.player.getLookAngle();
        // A zero look vector cannot be normalized. Outlines and focus are dropped for this tick,
        // but the level and profile are kept.
        if (look.lengthSqr() < 1.0e-8) {
            OUTLINED.clear();
            focusedEntityId = -1;
            clearFocusedHealth();
            return;
        }
        look = look.normalize();
        // The ray is as long as the sense radius, so aiming can only hit targets within range.
        Vec3 rayEnd = eye.add(look.scale(radius));
        Entity locked = ClientLockOnState.target();
        List<Candidate> candidates = new ArrayList<>();
        for (Entity candidateEntity : minecraft.level.entitiesForRendering()) {
            if (!(candidateEntity instanceof LivingEntity target)
                    || !TechniqueMastery.canDisplayAuraTarget(minecraft.player, target)) {
                continue;
            }
            double distanceSq = minecraft.player.distanceToSqr(target);
            if (distanceSq > radiusSq) continue;
            double distance = Math.sqrt(distanceSq);
            // Targets beyond the profile's occludedRange need line of sight; nearer ones are
            // sensed through walls.
            if (distance > activeProfile.occludedRange()
                    && !minecraft.player.hasLineOfSight(target)) {
                continue;
            }

            Vec3 delta = target.getBoundingBox().getCenter().subtract(eye);
            // A target whose centre coincides with the eye counts as straight ahead (dot 1).
            double dot = delta.lengthSqr() < 1.0e-8 ? 1.0D : delta.normalize().dot(look);
            AABB focusBox = target.getBoundingBox().inflate(activeProfile.focusInflation());
            // When the eye is inside the inflated box, the hit is taken at the eye itself. That
            // gives a contact distance of 0, so this target wins the nearest-hit choice below.
            Optional<Vec3> rayHit = focusBox.contains(eye)
                    ? Optional.of(eye)
                    : focusBox.clip(eye, rayEnd);
            boolean inFocus = rayHit.isPresent();
            double contactDistance = rayHit.map(eye::distanceToSqr)
                    .orElse(Double.POSITIVE_INFINITY);
            boolean isLocked = target == locked;
            boolean currentFocus = target.getId() == focusedEntityId;
            double priority = QiSensePerception.outlinePriority(
                    isLocked, currentFocus, inFocus, dot, distance);
            candidates.add(new Candidate(target, distance, dot, inFocus, contactDistance,
                    isLocked, priority));
        }

        // Candidates are sorted by highest priority first, and only the first maxOutlines survive.
        // For example, 7 candidates with a limit of 3 outline the top 3.
        candidates.sort(Comparator.comparingDouble(Candidate::priority).reversed());
        OUTLINED.clear();
        int outlineLimit = Math.min(activeProfile.maxOutlines(), candidates.size());
        List<Candidate> outlined = new ArrayList<>(outlineLimit);
        for (int i = 0; i < outlineLimit; i++) {
            Candidate candidate = candidates.get(i);
            outlined.add(candidate);
            OUTLINED.put(candidate.entity().getId(), activeProfile.outlineRgb());
        }

        // A locked target that made the outline cut always takes focus. Otherwise the outlined
        // target whose ray hit is nearest the eye does. Either way it counts as direct focus and
        // stamps the tick.
        Candidate nextFocus = outlined.stream().filter(Candidate::locked)
                .findFirst()
                .orElseGet(() -> outlined.stream()
                        .filter(Candidate::intersects)
                        .min(Comparator.comparingDouble(Candidate::contactDistance))
                        .orElse(null));
        if (nextFocus != null) {
            focusedEntityId = nextFocus.entity().getId();
            lastDirectFocusTick = minecraft.player.tickCount;
            requestFocusedHealth(minecraft);
            return;
        }

        // With no direct hit, the old focus may linger only while it is still outlined and
        // retainsFocus accepts both its current aim and the ticks since it was last directly
        // focused.
        Candidate previousFocus = outlined.stream()
                .filter(candidate -> candidate.entity().getId() == focusedEntityId)
                .findFirst()
                .orElse(null);
        int ticksSinceDirect = minecraft.player.tickCount - lastDirectFocusTick;
        if (previousFocus == null
                || !QiSensePerception.retainsFocus(previousFocus.aimDot(), ticksSinceDirect)) {
            focusedEntityId = -1;
        }
        // This runs even after focus is cleared, so the request tracking and stored health are
        // dropped as well.
        requestFocusedHealth(minecraft);
    }

    /**
     * Returns 0 for no outline. Outlined entities that are focused or locked get FOCUS_RGB and the
     * rest get the profile colour. A locked entity outside the outline cut still returns 0.
     */
    public static int outlineColor(Entity entity) {
        if (entity == null) return 0;
        Integer color = OUTLINED.get(entity.getId());
        if (color == null) return 0;
        return entity.getId() == focusedEntityId || ClientLockOnState.isLocked(entity)
                ? FOCUS_RGB : color;
    }

    public static LivingEntity focusedTarget() {
        Minecraft minecraft = Minecraft.getInstance();
        // Returns null unless the focus is still outlined this tick and resolves to a living
        // entity that is alive.
        if (focusedEntityId < 0 || minecraft.level == null || !OUTLINED.containsKey(focusedEntityId)) {
            return null;
        }
        Entity entity = minecraft.level.getEntity(focusedEntityId);
        return entity instanceof LivingEntity living && living.isAlive() ? living : null;
    }

    public static QiSensePerception.Profile profile() { return activeProfile; }

    public static QiInspectionPackets.FocusedHealthSync focusedHealth(LivingEntity target) {
        Minecraft minecraft = Minecraft.getInstance();
        // The reading is returned only if it is valid, belongs to this target and is still within
        // its 12-tick window.
        if (target == null || minecraft.player == null || focusedHealth == null
                || !focusedHealth.valid() || focusedHealth.entityId() != target.getId()
                || minecraft.player.tickCount > healthSnapshotExpiresAt) {
            return null;
        }
        return focusedHealth;
    }

    public static void acceptFocusedHealth(QiInspectionPackets.FocusedHealthSync packet) {
        Minecraft minecraft = Minecraft.getInstance();
        // Replies about any entity other than the current focus are dropped, so a late answer
        // about an old target never attaches to a new one.
        if (packet == null || minecraft.player == null || packet.entityId() != focusedEntityId) return;
        // An invalid reply clears the stored health rather than leaving the previous value shown.
        if (!packet.valid()) {
            focusedHealth = null;
            healthSnapshotExpiresAt = 0;
            return;
        }
        focusedHealth = packet;
        healthSnapshotExpiresAt = minecraft.player.tickCount + HEALTH_SNAPSHOT_GRACE_TICKS;
    }

    public static void acceptInspection(QiInspectionPackets.Sync packet) {
        // Only kind-2 inspection packets for the focused entity are used. They are rewrapped as a
        // valid health sync and pass through the same checks and 12-tick window.
        if (packet == null || packet.kind() != 2
                || packet.entityId() != focusedEntityId) {
            return;
        }
        acceptFocusedHealth(new QiInspectionPackets.FocusedHealthSync(
                packet.entityId(), true, packet.currentHealth(), packet.maximumHealth(),
                packet.healthKind()));
    }

    public static int outlineCount() { return OUTLINED.size(); }

    public static void reset() {
        OUTLINED.clear();
        activeLevel = null;
        activeProfile = QiSensePerception.profile(null);
        focusedEntityId = -1;
        lastDirectFocusTick = Integer.MIN_VALUE / 2;
        requestedHealthEntityId = -1;
        lastHealthRequestTick = Integer.MIN_VALUE / 2;
        clearFocusedHealth();
    }

    private static void requestFocusedHealth(Minecraft minecraft) {
        // Without a focus, a player or a server connection, the requested id is forgotten and
        // stored health is dropped.
        if (focusedEntityId < 0 || minecraft.player == null || minecraft.getConnection() == null) {
            requestedHealthEntityId = -1;
            clearFocusedHealth();
            return;
        }
        int tick = minecraft.player.tickCount;
        boolean targetChanged = requestedHealthEntityId != focusedEntityId;
        // For the same target, a request is resent at most every 4 ticks, for example at tick 100
        // and then 104. Against the 12-tick grace, this lets a reply or two go missing before the
        // reading expires. A new target skips the wait and clears the old target's health first.
        if (!targetChanged && tick - lastHealthRequestTick < HEALTH_REFRESH_TICKS) return;
        if (targetChanged) clearFocusedHealth();
        requestedHealthEntityId = focusedEntityId;
        lastHealthRequestTick = tick;
        ClientPacketDistributor.sendToServer(
                new QiInspectionPackets.FocusedHealthRequest(focusedEntityId));
    }

    private static void clearFocusedHealth() {
        focusedHealth = null;
        healthSnapshotExpiresAt = 0;
    }
}
