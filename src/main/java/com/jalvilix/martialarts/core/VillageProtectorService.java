/*
 * Serves the village protector's direction screen. open sends one row per landmark, filled in only
 * from positions the protector remembers within survey range. handleAction either opens the quest
 * board (action 0) or surveys one landmark (action 1). A survey answers at once from a remembered
 * position; otherwise it starts a bounded structure search through SafeLocationSearchService,
 * whose callbacks later send a single result row and store the found position on the protector.
 * Each row's status is 2 for a known position, 1 when queued, 4 when busy, 3 when exhausted,
 * unavailable or out of range, and 5 for other failures.
 */
package com.jalvilix.martialarts.core;

import com.jalvilix.martialarts.entity.CultivatorProtectorEntity;
import com.jalvilix.martialarts.network.Payloads;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server-side handling of the village protector's landmark directions.
 * Survey results are sent only to the requesting player and are measured
 * from the protector's village post.
 */
public final class VillageProtectorService {
    /**
     * This horizontal range limits both which remembered or located landmarks are accepted and how
     * far the search reaches.
     */
    public static final int SURVEY_RADIUS_BLOCKS = 4_096;
    public static final int SURVEY_GRID_RADIUS = 12;
    public static final int SURVEY_MAX_CANDIDATES = 512;
    public static final int SURVEY_TIMEOUT_SECONDS = 30;
    /**
     * canUse accepts a player only when the protector is alive, in the same level and within this
     * many blocks.
     */
    public static final double INTERACTION_DISTANCE = 8.0D;

    private VillageProtectorService() {
    }

    /**
     * id is the value carried in payload targets and rows. structureKey points at the structure
     * with the same path in the martialarts namespace.
     */
    public enum Landmark {
        ANCIENT_TEMPLE(0, "ancient_temple"),
        GRANDMASTER_PAVILION(1, "grandmaster_pavilion"),
        DOJO(2, "dojo"),
        SPIRIT_MINE(3, "spirit_mine");

        private final int id;
        private final String path;
        private final ResourceKey<Structure> structureKey;

        Landmark(int id, String path) {
            this.id = id;
            this.path = path;
            this.structureKey = ResourceKey.create(
                    Registries.STRUCTURE, Identifier.fromNamespaceAndPath("martialarts", path));
        }

        public int id() {
            return id;
        }

        public String path() {
            return path;
        }

        public ResourceKey<Structure> structureKey() {
            return structureKey;
        }

        /**
         * Linear scan that returns null for an unknown id; handleAction ignores the request in
         * that case.
         */
        public static Landmark byId(int id) {
            for (Landmark landmark : values()) {
                if (landmark.id == id) {
                    return landmark;
                }
            }
            return null;
        }
    }

    /**
     * A landmark that is not remembered, or is beyond range, gets a row of zeros with status 0.
     * Strength scale is sent as a rounded percentage, so 1.25 becomes 125.
     */
    public static void open(ServerPlayer player, CultivatorProtectorEntity protector) {
        if (!canUse(player, protector)) {
            return;
        }
        BlockPos post = protector.villagePost();
        List<Payloads.ProtectorDirectionRow> rows = new ArrayList<>(Landmark.values().length);
        for (Landmark landmark : Landmark.values()) {
            BlockPos known = protector.knownLandmark(landmark);
            rows.add(known != null && withinSurveyRange(post, known)
                    ? row(landmark, 2, post, known)
                    : new Payloads.ProtectorDirectionRow(landmark.id(), 0, 0, 0));
        }
        PacketDistributor.sendToPlayer(player, new Payloads.OpenProtectorPayload(
                protector.getId(), protector.getName().getString(), protector.getCultivationProfile().name(),
                Math.round(protector.getStrengthScale() * 100.0F), post.getX(), post.getZ(), rows));
    }

    /**
     * The entity id comes from the client payload, so canUse checks proximity and liveness again.
     * Actions other than 0 and 1 are ignored.
     */
    public static void handleAction(ServerPlayer player, Payloads.ProtectorActionPayload payload) {
        Entity entity = player.level().getEntity(payload.entityId());
        if (!(entity instanceof CultivatorProtectorEntity protector) || !canUse(player, protector)) {
            return;
        }
        if (payload.action() == 0) {
            Payloads.openQuestBoard(player, protector);
            return;
        }
        if (payload.action() != 1) {
            return;
        }
        Landmark landmark = Landmark.byId(payload.target());
        if (landmark != null && player.level() instanceof ServerLevel level) {
            survey(player, protector, level, landmark);
        }
    }

    private static void survey(
            ServerPlayer player, CultivatorProtectorEntity protector, ServerLevel level, Landmark landmark) {
        BlockPos post = protector.villagePost();
        BlockPos known = protector.knownLandmark(landmark);
        if (known != null && withinSurveyRange(post, known)) {
            sendResult(player, protector, row(landmark, 2, post, known));
            return;
        }
        // The callbacks run after this method returns and use the post captured here. By then the
        // protector may have been removed or changed level, so the landmark is remembered only if
        // it is still valid, but the result is still sent. Progress reports are ignored.
        SafeLocationSearchService.StartStatus start = SafeLocationSearchService.searchStructureBounded(
                level, post, landmark.structureKey(), player.getUUID(),
                SURVEY_RADIUS_BLOCKS, SURVEY_GRID_RADIUS, SURVEY_MAX_CANDIDATES, SURVEY_TIMEOUT_SECONDS,
                ignored -> {},
                result -> {
                    BlockPos located = result.located();
                    // A located position outside the survey radius is reported with status 3 and
                    // is not remembered.
                    if (!withinSurveyRange(post, located)) {
                        sendSimpleResult(player, protector, landmark, 3);
                        return;
                    }
                    if (!protector.isRemoved() && protector.level() == level) {
                        protector.rememberLandmark(landmark, located);
                    }
                    sendResult(player, protector, row(landmark, 2, post, located));
                },
                failure -> sendSimpleResult(player, protector, landmark,
                        failure.kind() == SafeLocationSearchService.FailureKind.EXHAUSTED ? 3 : 5));
        // Only these three start states send an immediate row; any other state leaves reporting to
        // the callbacks.
        switch (start) {
            case QUEUED -> sendSimpleResult(player, protector, landmark, 1);
            case BUSY -> sendSimpleResult(player, protector, landmark, 4);
            case UNAVAILABLE -> sendSimpleResult(player, protector, landmark, 3);
            default -> {
            }
        }
    }

    private static boolean canUse(ServerPlayer player, CultivatorProtectorEntity protector) {
        return protector.isAlive()
                && protector.level() == player.level()
                && protector.distanceTo(player) <= INTERACTION_DISTANCE;
    }

    private static void sendSimpleResult(
            ServerPlayer player, CultivatorProtectorEntity protector, Landmark landmark, int status) {
        sendResult(player, protector, new Payloads.ProtectorDirectionRow(landmark.id(), status, 0, 0));
    }

    private static void sendResult(
            ServerPlayer player, CultivatorProtectorEntity protector, Payloads.ProtectorDirectionRow row) {
        // Skips sending when the player has already left.
        if (!player.isRemoved()) {
            PacketDistributor.sendToPlayer(player,
                    new Payloads.ProtectorDirectionResultPayload(protector.getId(), row));
        }
    }

    private static Payloads.ProtectorDirectionRow row(
            Landmark landmark, int status, BlockPos origin, BlockPos target) {
        return new Payloads.ProtectorDirectionRow(
                landmark.id(), status, roundedDistance(origin, target), directionIndex(origin, target));
    }

    /**
     * Uses long arithmetic so that squaring large coordinate differences cannot overflow int. The
     * limit is 4096² = 16,777,216.
     */
    public static boolean withinSurveyRange(BlockPos origin, BlockPos target) {
        long dx = (long) target.getX() - origin.getX();
        long dz = (long) target.getZ() - origin.getZ();
        return dx * dx + dz * dz <= (long) SURVEY_RADIUS_BLOCKS * SURVEY_RADIUS_BLOCKS;
    }

    /**
     * Angle is clockwise from north, divided into 45° steps and rounded. floorMod wraps negative
     * values, so a target due west (dx=-10, dz=0) gives -2, which becomes index 6.
     */
    public static int directionIndex(BlockPos origin, BlockPos target) {
        double dx = (double) target.getX() - origin.getX();
        double dz = (double) target.getZ() - origin.getZ();
        double clockwiseFromNorth = Math.atan2(dx, -dz);
        return Math.floorMod((int) Math.round(clockwiseFromNorth / (Math.PI / 4.0D)), 8);
    }

    /** Rounds the horizontal distance to the nearest multiple of 16 blocks. */
    public static int roundedDistance(BlockPos origin, BlockPos target) {
        // Ties round up: 23 gives (31/16)·16 = 16, and 24 gives (32/16)·16 = 32.
        long dx = (long) target.getX() - origin.getX();
        long dz = (long) target.getZ() - origin.getZ();
        int distance = (int) Math.round(Math.sqrt((double) dx * dx + (double) dz * dz));
        return Math.max(0, ((distance + 8) / 16) * 16);
    }
}
