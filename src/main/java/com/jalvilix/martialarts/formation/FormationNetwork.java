/*
 * Keeps a per-level index of registered formation cores, grouped into chunk buckets, and answers
 * location queries against it: cultivation multipliers, interference between cores, sect
 * territories, peacekeeping wards, Earth Fire heat, inspection snapshots and owned-formation
 * listings. Callers add and remove cores with register and unregister. Each query first gets
 * candidate positions from nearby, which reads only the buckets covering a square around the
 * point. It then applies exact horizontal and vertical distance limits and reads the live block
 * entity only when its chunk is loaded. Every public method synchronizes on the class, so the
 * index is never read and changed at the same time.
 */
package com.jalvilix.martialarts.formation;

import com.jalvilix.martialarts.block.entity.CultivationArrayBlockEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Spatial index of registered formation cores per level, bucketed by chunk.
 *
 * Nearby queries only visit the chunk buckets around a point and only read block
 * entities in loaded chunks, instead of scanning every block entity in the world.
 */
public final class FormationNetwork {
    /**
     * Level to chunk key to core position to type. Weak keys let a level that is no longer
     * referenced elsewhere drop out of the map together with all of its cores.
     */
    private static final Map<ServerLevel, Map<Long, Map<BlockPos, FormationType>>> ACTIVE =
            new WeakHashMap<>();

    private FormationNetwork() {}

    /**
     * The chunk key comes from the block coordinates shifted right by 4, so x = -1 falls in chunk
     * -1, not 0. immutable() keeps a mutable position from changing the key after insertion.
     * Registering the same position again replaces its type.
     */
    public static synchronized void register(ServerLevel level, BlockPos core, FormationType type) {
        ACTIVE.computeIfAbsent(level, ignored -> new HashMap<>())
                .computeIfAbsent(chunkKey(core.getX() >> 4, core.getZ() >> 4), ignored -> new HashMap<>())
                .put(core.immutable(), type);
    }

    /**
     * Removes the core, then prunes its chunk bucket and the level map once they are empty, so
     * nearby never walks empty buckets. Unknown levels or chunks return without change.
     */
    public static synchronized void unregister(ServerLevel level, BlockPos core) {
        Map<Long, Map<BlockPos, FormationType>> byChunk = ACTIVE.get(level);
        if (byChunk == null) return;
        long key = chunkKey(core.getX() >> 4, core.getZ() >> 4);
        Map<BlockPos, FormationType> positions = byChunk.get(key);
        if (positions == null) return;
        positions.remove(core);
        if (positions.isEmpty()) byChunk.remove(key);
        if (byChunk.isEmpty()) ACTIVE.remove(level);
    }

    /**
     * Best cultivation multiplier from active spirit-gathering cores and deployed formations near this
     * point; 0.5 inside the drain ring of a spirit-gathering core when nothing boosts the point.
     */
    public static synchronized float cultivationMultiplier(ServerLevel level, BlockPos cultivator) {
        // best starts at 1, so a formation can only raise the multiplier here. drained records
        // that the point lies in a spirit-gathering ring without that core's field covering it.
        float best = 1f;
        boolean drained = false;
        // The scan radius is the grand formation's effect radius, and every candidate is checked
        // again against its own live field radius.
        for (ActiveFormation active : nearby(level, cultivator, FormationType.GRAND_SPIRIT_GATHERING.effectRadius())) {
            BlockPos core = active.pos;
            double dx = core.getX() + 0.5 - (cultivator.getX() + 0.5);
            double dz = core.getZ() + 0.5 - (cultivator.getZ() + 0.5);
            // Holds a squared distance. The +0.5 offsets cancel, so this equals the squared
            // integer difference in x and z.
            double horizontalDistance = dx * dx + dz * dz;
            // Spirit-gathering cores allow 4 blocks of height difference and give their flat peak
            // multiplier anywhere inside the field. Between the field edge and max(12, radius + 8)
            // they set the drain flag: with radius 5 the ring runs from 5 to 13 blocks, which is
            // 25 < d² <= 169.
            if (active.type == FormationType.SPIRIT_GATHERING) {
                if (Math.abs(core.getY() - cultivator.getY()) > 4 || !level.hasChunkAt(core)) continue;
                BlockEntity legacyEntity = level.getBlockEntity(core);
                if (!(legacyEntity instanceof CultivationArrayBlockEntity legacy)
                        || !legacy.isActive()) continue;
                int radius = legacy.fieldRadius();
                if (horizontalDistance <= (double) radius * radius) best = Math.max(best, legacy.gatheringPeakMultiplier());
                else if (horizontalDistance <= (double) Math.max(12, radius + 8) * Math.max(12, radius + 8)) drained = true;
                continue;
            }
            // Grand spirit-gathering cores allow 64 blocks of height difference and fall off
            // linearly from peak at the core to edge at the field boundary.
            if (active.type != FormationType.GRAND_SPIRIT_GATHERING
                    || Math.abs(core.getY() - cultivator.getY()) > 64 || !level.hasChunkAt(core)) continue;
            BlockEntity entity = level.getBlockEntity(core);
            if (!(entity instanceof CultivationArrayBlockEntity array) || !array.isActive()) continue;
            int radius = array.fieldRadius();
            double radiusSquared = (double) radius * radius;
            if (horizontalDistance > radiusSquared) continue;
            // Fraction of the radius, from 0 at the core to 1 at the edge. Math.max guards against
            // dividing by a zero radius.
            float distance = (float) (Math.sqrt(horizontalDistance) / Math.max(1, radius));
            float peak = array.gatheringPeakMultiplier();
            float edge = CultivationArrayBlockEntity.gatheringEdgeMultiplier(
                    active.type, array.crystalTier());
            // Example: radius 20, peak 3, edge 1.5 and a distance of 10 give 3 - 1.5 * 0.5 = 2.25.
            best = Math.max(best, peak - (peak - edge) * distance);
        }
        best = Math.max(best, DeployedFormationService.cultivationMultiplier(level, cultivator));
        // Any boost wins over the drain. Only when nothing exceeds 1 does the drain ring return
        // 0.5.
        return best > 1f ? best : drained ? 0.5f : 1f;
    }

    /** Returns true when another registered core of an interfering type lies within the required separation. */
    public static synchronized boolean hasOtherWithin(
            ServerLevel level, BlockPos core, FormationType type, int radius) {
        // The search must reach far enough to see every candidate that could conflict. Permanent
        // crystal formations widen it to their own effect radius, and the loop below widens it to
        // each interfering type's minimum separation.
        int searchRadius = CultivationArrayBlockEntity.isPermanentCrystalFormation(type)
                ? Math.max(radius, type.effectRadius()) : radius;
        for (FormationType other : FormationType.values()) {
            if (type.interferesWith(other)) {
                searchRadius = Math.max(searchRadius, other.minimumSeparation());
            }
        }
        for (ActiveFormation active : nearby(level, core, searchRadius)) {
            if (!type.interferesWith(active.type)) continue;
            BlockPos other = active.pos;
            // Two sect boundary wards bound to the same sect may sit close together.
            if (sameSectBoundaryPair(level, core, type, other, active.type)) continue;
            // The conflict distance is the larger of the requested radius and the other core's
            // minimum separation. For permanent crystal formations it can grow further to the
            // other core's live field radius.
            int conflictRadius = Math.max(radius, active.type.minimumSeparation());
            if (CultivationArrayBlockEntity.isPermanentCrystalFormation(type)
                    && level.hasChunkAt(other)
                    && level.getBlockEntity(other) instanceof CultivationArrayBlockEntity entry) {
                conflictRadius = Math.max(conflictRadius, entry.fieldRadius());
            }
            int conflictRadiusSquared = conflictRadius * conflictRadius;
            // The core's own registration is in the index too, so it has to be skipped here.
            if (other.equals(core)) continue;
            double dx = other.getX() + 0.5 - (core.getX() + 0.5);
            double dz = other.getZ() + 0.5 - (core.getZ() + 0.5);
            // Strict less-than, so cores exactly at the conflict distance are allowed. Only cores
            // within 8 blocks vertically count.
            if (dx * dx + dz * dz < conflictRadiusSquared
                    && Math.abs(other.getY() - core.getY()) <= 8) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only when both positions hold loaded wards of the sect boundary type whose bound sect
     * UUIDs are equal and non-null. Unbound wards never pair.
     */
    private static boolean sameSectBoundaryPair(
            ServerLevel level, BlockPos firstPos, FormationType firstType,
            BlockPos secondPos, FormationType secondType) {
        if (firstType != FormationType.SECT_BOUNDARY_WARD
                || secondType != FormationType.SECT_BOUNDARY_WARD
                || !level.hasChunkAt(firstPos) || !level.hasChunkAt(secondPos)
                || !(level.getBlockEntity(firstPos) instanceof CultivationArrayBlockEntity first)
                || !(level.getBlockEntity(secondPos) instanceof CultivationArrayBlockEntity second)) {
            return false;
        }
        java.util.UUID firstSect = first.boundSectUuid();
        return firstSect != null && firstSect.equals(second.boundSectUuid());
    }

    /**
     * Active sect-territory cores containing the target, highest boundary authority first.
     * The result is read-only.
     */
    public static synchronized List<CultivationArrayBlockEntity> sectTerritoriesContaining(
            ServerLevel level, BlockPos position) {
        List<CultivationArrayBlockEntity> result = new ArrayList<>();
        // Scans with the largest possible territory radius, then filters by each core's own field
        // radius. A vertical span of 48 blocks applies.
        for (ActiveFormation active : nearby(level, position, maximumSectTerritoryRadius())) {
            if (!CultivationArrayBlockEntity.isSectTerritoryFormation(active.type)
                    || !level.hasChunkAt(active.pos)
                    || !(level.getBlockEntity(active.pos)
                            instanceof CultivationArrayBlockEntity core)
                    || !core.isActive() || core.isSecurityBreached()) {
                continue;
            }
            int radius = core.fieldRadius();
            double dx = active.pos.getX() + 0.5 - (position.getX() + 0.5);
            double dz = active.pos.getZ() + 0.5 - (position.getZ() + 0.5);
            if (Math.abs(active.pos.getY() - position.getY()) <= 48
                    && dx * dx + dz * dz <= (double) radius * radius) {
                result.add(core);
            }
        }
        // Highest authority first. Ties break by x and then z, so the order does not depend on
        // hash iteration.
        result.sort(Comparator
                .comparingInt((CultivationArrayBlockEntity core) -> core.sectEntryRank().authority())
                .reversed()
                .thenComparingInt(core -> core.getBlockPos().getX())
                .thenComparingInt(core -> core.getBlockPos().getZ()));
        return List.copyOf(result);
    }

    /**
     * Active sect-territory cores whose fields overlap a proposed placement. The scan radius is
     * the clamped proposed radius plus the largest possible territory radius.
     */
    public static synchronized List<CultivationArrayBlockEntity> sectTerritoriesIntersecting(
            ServerLevel level, BlockPos position, int proposedRadius) {
        int maximumTerritoryRadius = maximumSectTerritoryRadius();
        // Clamps the proposed radius to 0..maximum, so a negative or very large request cannot
        // widen the scan beyond twice the maximum territory radius.
        int radius = Math.max(0, Math.min(maximumTerritoryRadius, proposedRadius));
        int queryRadius = radius + maximumTerritoryRadius;
        List<CultivationArrayBlockEntity> result = new ArrayList<>();
        for (ActiveFormation active : nearby(level, position, queryRadius)) {
            if (!CultivationArrayBlockEntity.isSectTerritoryFormation(active.type)
                    || !level.hasChunkAt(active.pos)
                    || !(level.getBlockEntity(active.pos)
                    instanceof CultivationArrayBlockEntity core)
                    || !core.isActive() || core.isSecurityBreached()) {
                continue;
            }
            // Two circular fields overlap when the distance between centers is at most the sum of
            // their radii. Example: proposed 30 and existing 40 overlap at a distance of 65,
            // because 70 >= 65.
            int combinedRadius = radius + core.fieldRadius();
            double dx = active.pos.getX() + 0.5 - (position.getX() + 0.5);
            double dz = active.pos.getZ() + 0.5 - (position.getZ() + 0.5);
            // The vertical tolerance is 96 here, double the 48 that sectTerritoriesContaining
            // uses.
            if (Math.abs(active.pos.getY() - position.getY()) <= 96
                    && dx * dx + dz * dz <= (double) combinedRadius * combinedRadius) {
                result.add(core);
            }
        }
        result.sort(Comparator
                .comparingInt((CultivationArrayBlockEntity core) -> core.getBlockPos().getX())
                .thenComparingInt(core -> core.getBlockPos().getZ())
                .thenComparingInt(core -> core.getBlockPos().getY()));
        return List.copyOf(result);
    }

    /**
     * Largest field radius either territory type can have, taken from radiusFor with argument 4.
     * The territory queries use it to size their chunk scans.
     */
    private static int maximumSectTerritoryRadius() {
        return Math.max(
                CultivationArrayBlockEntity.radiusFor(FormationType.SECT_BOUNDARY_WARD, 4),
                CultivationArrayBlockEntity.radiusFor(
                        FormationType.MARKET_PEACEKEEPING_WARD, 4));
    }

    /**
     * Active market peacekeeping cores containing the target, ordered by position (x, z, y).
     * Reads the cached index directly.
     */
    public static synchronized List<CultivationArrayBlockEntity> peacekeepingWardsContaining(
            ServerLevel level, BlockPos position) {
        List<CultivationArrayBlockEntity> result = new ArrayList<>();
        for (ActiveFormation active : nearby(
                level, position, FormationType.MARKET_PEACEKEEPING_WARD.effectRadius())) {
            // Same filtering as the sect-territory queries, but limited to the peacekeeping type
            // and scanned at that type's effect radius.
            if (active.type != FormationType.MARKET_PEACEKEEPING_WARD
                    || !level.hasChunkAt(active.pos)
                    || !(level.getBlockEntity(active.pos)
                    instanceof CultivationArrayBlockEntity core)
                    || !core.isActive() || core.isSecurityBreached()) {
                continue;
            }
            int radius = core.fieldRadius();
            double dx = active.pos.getX() + 0.5 - (position.getX() + 0.5);
            double dz = active.pos.getZ() + 0.5 - (position.getZ() + 0.5);
            if (Math.abs(active.pos.getY() - position.getY()) <= 48
                    && dx * dx + dz * dz <= (double) radius * radius) {
                result.add(core);
            }
        }
        result.sort(Comparator
                .comparingInt((CultivationArrayBlockEntity core) -> core.getBlockPos().getX())
                .thenComparingInt(core -> core.getBlockPos().getZ())
                .thenComparingInt(core -> core.getBlockPos().getY()));
        return List.copyOf(result);
    }

    /** Whether an active Earth Fire core is within range of the station. */
    public static synchronized boolean hasEarthFireHeat(ServerLevel level, BlockPos station) {
        // Checks the height difference (within 4) and the horizontal distance before touching the
        // block entity, and returns on the first active core found.
        int radius = FormationType.EARTH_FIRE.effectRadius();
        double radiusSquared = (double) radius * radius;
        for (ActiveFormation active : nearby(level, station, radius)) {
            if (active.type != FormationType.EARTH_FIRE
                    || Math.abs(active.pos.getY() - station.getY()) > 4) continue;
            double dx = active.pos.getX() + 0.5 - (station.getX() + 0.5);
            double dz = active.pos.getZ() + 0.5 - (station.getZ() + 0.5);
            if (dx * dx + dz * dz > radiusSquared) continue;
            if (level.hasChunkAt(active.pos)
                    && level.getBlockEntity(active.pos) instanceof CultivationArrayBlockEntity array
                    && array.isActive()) return true;
        }
        return false;
    }

    /**
     * Read-only view of one formation for inspection. fuelTicks is -1 when the formation takes no
     * consumable fuel.
     */
    public record FormationSnapshot(BlockPos pos, FormationType type, boolean active,
                                    int fuelTicks, String ownerName, int effectRadius) {}

    /**
     * Return loaded formations near a point that the player is authorized to inspect.
     * This never forces chunks to load.
     */
    public static synchronized List<FormationSnapshot> inspectNearby(
            ServerLevel level, ServerPlayer player, BlockPos center, int radius) {
        // The radius is clamped to 1..24 blocks, which also bounds how many chunk buckets a single
        // request can make nearby visit.
        int clampedRadius = Math.max(1, Math.min(24, radius));
        int radiusSquared = clampedRadius * clampedRadius;
        List<FormationSnapshot> result = new ArrayList<>();
        for (ActiveFormation active : nearby(level, center, clampedRadius)) {
            // Distances here come from block corners, which gives the same squared value as the
            // center-based checks elsewhere. The vertical limit is 16.
            if (horizontalDistanceSqr(active.pos, center) > radiusSquared
                    || Math.abs(active.pos.getY() - center.getY()) > 16
                    || !level.hasChunkAt(active.pos)) continue;
            BlockEntity entity = level.getBlockEntity(active.pos);
            if (!(entity instanceof CultivationArrayBlockEntity array)
                    || !array.isAuthorized(player)) continue;
            // Fuel is reported only for formations that accept consumable fuel; -1 otherwise.
            result.add(new FormationSnapshot(active.pos, active.type, array.isActive(),
                    array.acceptsConsumableFuel() ? array.fuelTicks() : -1,
                    array.ownerName(), array.fieldRadius()));
        }
        // Nearest first.
        result.sort(java.util.Comparator.comparingDouble(
                s -> horizontalDistanceSqr(s.pos(), center)));
        // An unmodifiable copy. The sort is stable, so snapshots at equal distance stay in bucket
        // iteration order.
        return java.util.List.copyOf(result);
    }

    /**
     * Return a bounded, position-sorted list of registered formations in currently loaded chunks
     * that belong to {@code owner}.
     *
     * <p>Only immutable marker data is returned. The limit is clamped to 1..128.
     */
    public static synchronized List<OwnedFormationMarker> ownedLoaded(
            ServerLevel level, UUID owner, int limit) {
        // Walks every bucket of the level rather than using nearby, because ownership is not tied
        // to a location.
        Map<Long, Map<BlockPos, FormationType>> byChunk = ACTIVE.get(level);
        if (byChunk == null || byChunk.isEmpty() || owner == null) return List.of();

        // The limit is applied while collecting, before sorting. When more owned cores exist, the
        // ones kept depend on hash map iteration order, and only those are sorted.
        int boundedLimit = Math.max(1, Math.min(128, limit));
        String ownerText = owner.toString();
        List<OwnedFormationMarker> result = new ArrayList<>(boundedLimit);

        outer:
        for (Map<BlockPos, FormationType> bucket : byChunk.values()) {
            for (var entry : bucket.entrySet()) {
                BlockPos pos = entry.getKey();
                // Ownership is a string comparison between the UUID's text form and the core's
                // stored owner id.
                if (!level.hasChunkAt(pos)
                        || !(level.getBlockEntity(pos) instanceof CultivationArrayBlockEntity array)
                        || !ownerText.equals(array.ownerId())) continue;
                result.add(new OwnedFormationMarker(
                        pos.immutable(), entry.getValue(), array.isActive()));
                if (result.size() >= boundedLimit) break outer;
            }
        }

        result.sort(Comparator
                .comparingInt((OwnedFormationMarker marker) -> marker.pos().getX())
                .thenComparingInt(marker -> marker.pos().getZ())
                .thenComparingInt(marker -> marker.pos().getY()));
        return List.copyOf(result);
    }

    /**
     * Returns every indexed core in the chunks overlapping the square [center - radius, center +
     * radius], including ones outside the circle, so callers must apply their own distance checks.
     * Example: x = -5 and radius 10 give chunks (-15 >> 4) = -1 to (5 >> 4) = 0.
     */
    private static List<ActiveFormation> nearby(ServerLevel level, BlockPos center, int radius) {
        Map<Long, Map<BlockPos, FormationType>> byChunk = ACTIVE.get(level);
        if (byChunk == null || byChunk.isEmpty()) return List.of();
        // Subtraction binds tighter than >>, so the shift applies to the whole sum. The arithmetic
        // shift floors negative coordinates into the correct chunk.
        int minX = center.getX() - radius >> 4;
        int maxX = center.getX() + radius >> 4;
        int minZ = center.getZ() - radius >> 4;
        int maxZ = center.getZ() + radius >> 4;
        List<ActiveFormation> result = new ArrayList<>();
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                Map<BlockPos, FormationType> bucket = byChunk.get(chunkKey(x, z));
                if (bucket != null) bucket.forEach((pos, type) -> result.add(new ActiveFormation(pos, type)));
            }
        }
        return result;
    }

    private static double horizontalDistanceSqr(BlockPos a, BlockPos b) {
        // Integer coordinate differences, squared in double so large coordinates cannot overflow
        // int.
        double dx = a.getX() - b.getX();
        double dz = a.getZ() - b.getZ();
        return dx * dx + dz * dz;
    }

    private static long chunkKey(int x, int z) {
        // x fills the high 32 bits and z, masked as unsigned, fills the low 32, so distinct chunk
        // pairs never collide. Example: chunk (1, -1) gives 0x1FFFFFFFF.
        return ((long) x << 32) ^ (z & 0xffffffffL);
    }

    /**
     * Position and type pair copied out of the index, so callers never iterate the live buckets.
     */
    private record ActiveFormation(BlockPos pos, FormationType type) {}

    /**
     * Immutable result of ownedLoaded. active reflects the core's state when the marker was built.
     */
    public record OwnedFormationMarker(BlockPos pos, FormationType type, boolean active) {}
}
