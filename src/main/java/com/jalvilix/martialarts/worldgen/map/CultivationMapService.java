/*
 * Builds and syncs a per-player chunk map on the server. On a ten-tick schedule it samples loaded
 * chunks around each player into CultivationMapData and pushes the changes as a delta packet, or
 * as a full snapshot when the store reports a dimension reset. Client requests for nearby or
 * full-history snapshots, waypoint additions and waypoint edits enter through the public handlers
 * and are throttled by per-player timestamps kept in the static maps below. A death leaves a
 * server-side receipt that a later death waypoint request must match, and the receipt keeps the
 * first answer so retries cannot add a second waypoint. Every snapshot or delta also carries a
 * merged, distance-sorted marker list and the player's waypoint state, and every per-player map is
 * cleared when the player logs out.
 */
package com.jalvilix.martialarts.worldgen.map;

import com.jalvilix.martialarts.core.PlayerFeedback;
import com.jalvilix.martialarts.formation.DeployedFormationData;
import com.jalvilix.martialarts.formation.FormationNetwork;
import com.jalvilix.martialarts.formation.FormationType;
import com.jalvilix.martialarts.formation.VoidPassageData;
import com.jalvilix.martialarts.item.CultivatorAtlasData;
import com.jalvilix.martialarts.network.CultivationMapPackets;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Records explored chunks from loaded terrain and sends map state to players.
 * Each exploration tick samples at most nine chunks.
 */
@EventBusSubscriber(modid = "martialarts")
public final class CultivationMapService {
    /**
     * Radius passed to data.nearby, centred on the player's chunk coordinates, when a snapshot is
     * not full history.
     */
    public static final int NEARBY_SNAPSHOT_RADIUS = 64;
    /**
     * One chunk each way gives the 3x3 inner ring of nine chunks, matching the nine-sample cap;
     * the sweep loop skips these same offsets.
     */
    private static final int SAMPLE_RADIUS = 1;
    /**
     * Exploration runs only on player ticks where tickCount is a multiple of this.
     */
    private static final int EXPLORATION_INTERVAL_TICKS = 10;
    /**
     * Minimum gap, in the player's level game time, between two answered nearby snapshot requests;
     * requests inside it get no reply.
     */
    private static final int REQUEST_COOLDOWN_TICKS = 20;
    /**
     * Minimum gap between full-history snapshots when the dimension or revision differs from the
     * last full snapshot; used by shouldSendFullHistory.
     */
    public static final int FULL_HISTORY_COOLDOWN_TICKS = 100;
    /**
     * Longer gap used instead when the last full snapshot had the same dimension and revision, so
     * repeated identical full requests are coalesced.
     */
    public static final int FULL_HISTORY_UNCHANGED_COALESCE_TICKS = 600;
    /**
     * Shared limit for non-death waypoint additions and for edits, in overworld ticks.
     */
    private static final int WAYPOINT_ACTION_COOLDOWN_TICKS = 2;
    /**
     * Limit for death waypoint requests, measured in the game time of the player's current level.
     */
    private static final int DEATH_WAYPOINT_COOLDOWN_TICKS = 10;
    /**
     * How long, in overworld ticks, a death receipt can back a death waypoint request.
     */
    private static final int DEATH_RECEIPT_TTL_TICKS = 600;
    /**
     * Single feedback key for every waypoint status message sent from this class.
     */
    private static final PlayerFeedback.FeedbackKey WAYPOINT_FEEDBACK =
            PlayerFeedback.key("cultivation_map", "waypoint");
    /**
     * Level game time of each player's last answered nearby snapshot request.
     */
    private static final Map<UUID, Long> LAST_REQUEST = new HashMap<>();
    /**
     * Time, dimension and revision of each player's last full snapshot, set both by answered
     * requests and by forced snapshots after a dimension reset.
     */
    private static final Map<UUID, FullRequestState> LAST_FULL_REQUEST = new HashMap<>();
    /**
     * Overworld time of each player's last allowed waypoint addition or edit.
     */
    private static final Map<UUID, Long> LAST_WAYPOINT_ACTION = new HashMap<>();
    /**
     * Level time of each player's last allowed death waypoint request; removed on death so the
     * cooldown does not carry over to the next death.
     */
    private static final Map<UUID, Long> LAST_DEATH_WAYPOINT_REQUEST = new HashMap<>();

    /**
     * The latest server-observed death per player.  It carries a request ID
     * once a death waypoint request has been handled, so one death yields at
     * most one waypoint.
     */
    private static final Map<UUID, DeathWaypointReceipt> DEATH_WAYPOINT_RECEIPTS = new HashMap<>();
    /**
     * Position of each player's sweep walk, kept between exploration passes so each pass continues
     * where the previous one stopped instead of starting over.
     */
    private static final Map<UUID, Integer> LOADED_SWEEP_CURSORS = new HashMap<>();

    /**
     * Identity of the last full snapshot sent, compared with the current dimension and revision to
     * choose the coalescing gap.
     */
    private record FullRequestState(long gameTime, String dimension, int revision) {}

    /**
     * A death position plus, once consumed, the request ID, outcome code and waypoint that
     * answered it; a fresh receipt has request ID 0, outcome 5 and no waypoint.
     */
    private record DeathWaypointReceipt(
            String dimension,
            int x,
            int y,
            int z,
            long observedAt,
            int requestId,
            int outcome,
            CultivationMapData.PersonalWaypoint waypoint) {
        /**
         * handleAddWaypoint rejects request IDs of zero or less before any receipt is read, so a
         * positive ID can only come from a handled request.
         */
        private boolean consumed() {
            return requestId > 0;
        }

        /**
         * Stale only when more than 600 ticks have passed; a clock that reads earlier than the
         * observation counts as still valid. Example: observed at 1000, now 1600 is valid and 1601
         * is expired.
         */
        private boolean expired(long now) {
            return now >= observedAt && now - observedAt > DEATH_RECEIPT_TTL_TICKS;
        }

        /**
         * Keeps the position and observation time, so consuming does not extend the receipt's
         * lifetime; the waypoint is null when the outcome was the limit case.
         */
        private DeathWaypointReceipt consume(
                int requestId,
                int outcome,
                CultivationMapData.PersonalWaypoint waypoint) {
            return new DeathWaypointReceipt(
                    dimension, x, y, z, observedAt, requestId, outcome, waypoint);
        }
    }

    /**
     * Holds only static handlers and state, so it is never instantiated.
     */
    private CultivationMapService() {
    }

    /**
     * Inner ring first, then the sweep, both drawing on the same nine-sample budget; all changes
     * from one pass leave as a single packet at the end.
     */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Only server-side players, gated on each player's own tickCount rather than on level
        // time.
        if (!(event.getEntity() instanceof ServerPlayer player)
                || player.tickCount % EXPLORATION_INTERVAL_TICKS != 0
                || !(player.level() instanceof ServerLevel level)) {
            return;
        }

        // The dimension identifier string is the key for stored chunks, waypoints, receipts and
        // packets throughout this class.
        String dimension = level.dimension().identifier().toString();
        CultivationMapData data = CultivationMapData.get(level.getServer());
        ChunkPos center = player.chunkPosition();
        // Sized for the nine-sample cap; removed collects tiles evicted from the store by these
        // samples.
        List<CultivationMapData.ExploredChunk> changed = new ArrayList<>(9);
        List<CultivationMapPackets.RemovedTile> removed = new ArrayList<>(9);
        boolean dimensionReset = false;

        // Counts only chunks actually sampled, so unloaded or already complete chunks do not use
        // up the budget shared by both loops.
        int sampled = 0;
        for (int dx = -SAMPLE_RADIUS; dx <= SAMPLE_RADIUS && sampled < 9; dx++) {
            for (int dz = -SAMPLE_RADIUS; dz <= SAMPLE_RADIUS && sampled < 9; dz++) {
                int sampleChunkX = center.x() + dx;
                int sampleChunkZ = center.z() + dz;
                CultivationMapData.ExploredChunk existing =
                        data.chunk(player.getUUID(), dimension, sampleChunkX, sampleChunkZ);
                // The center chunk is resampled every 200 ticks even when already explored.
                boolean needsDetail = needsSampling(existing);
                // tickCount is already a multiple of 10 here, so this fires on one pass in twenty.
                boolean periodicCenterRefresh = dx == 0 && dz == 0 && player.tickCount % 200 == 0;
                // Complete chunks outside the periodic refresh are skipped without reading any
                // terrain.
                if (!needsDetail && !periodicCenterRefresh) continue;
                CultivationMapData.ExploredChunk sample = sampleLoaded(
                        level, sampleChunkX, sampleChunkZ, level.getGameTime());
                // Null means the chunk is not loaded right now; a later pass tries it again.
                if (sample == null) continue;
                sampled++;
                // If any sample's store update reports a dimension reset, the whole pass's result
                // goes out as a full snapshot.
                dimensionReset |= recordMutation(sample,
                        data.rememberDetailed(player.getUUID(), dimension, sample), changed, removed);
            }
        }

        /*
         * Beyond the inner ring, a per-player cursor walks the view area,
         * examining at most 64 offsets per tick and sampling only tracked
         * chunks that still need it.
         */
        int sweepRadius = CultivationMapSweep.radiusForViewDistance(
                Math.min(level.getServer().getPlayerList().getViewDistance(),
                        player.requestedViewDistance()));
        // The radius comes from the smaller of the server and client view distances. It can differ
        // from the pass that stored the cursor, so the stored value is normalized against the
        // current radius before use; players with no entry start at 0.
        int cursor = CultivationMapSweep.normalizeCursor(
                LOADED_SWEEP_CURSORS.getOrDefault(player.getUUID(), 0), sweepRadius);
        int examined = 0;
        int sweepArea = CultivationMapSweep.area(sweepRadius);
        // Stops after nine total samples or after min(64, area) offsets, whichever comes first.
        // With an area of 25, at most 25 offsets are examined in one pass.
        while (sampled < 9 && examined < Math.min(64, sweepArea)) {
            CultivationMapSweep.Offset offset = CultivationMapSweep.offset(cursor, sweepRadius);
            // Advanced before any skip, so inner-ring, untracked and complete offsets still move
            // the walk forward.
            cursor = CultivationMapSweep.advance(cursor, sweepRadius);
            examined++;
            // Inner-ring offsets were already handled by the first loop.
            if (Math.abs(offset.x()) <= SAMPLE_RADIUS && Math.abs(offset.z()) <= SAMPLE_RADIUS) {
                continue;
            }
            int sampleChunkX = center.x() + offset.x();
            int sampleChunkZ = center.z() + offset.z();
            // Skip chunks the server is not tracking for this player.
            if (!player.getChunkTrackingView().contains(sampleChunkX, sampleChunkZ)) {
                continue;
            }

            CultivationMapData.ExploredChunk existing =
                    data.chunk(player.getUUID(), dimension, sampleChunkX, sampleChunkZ);
            // Unlike the inner ring, swept chunks get no periodic refresh; only missing or
            // incomplete tiles are sampled.
            if (!needsSampling(existing)) continue;
            CultivationMapData.ExploredChunk sample =
                    sampleLoaded(level, sampleChunkX, sampleChunkZ, level.getGameTime());
            if (sample == null) continue;
            sampled++;
            dimensionReset |= recordMutation(sample,
                    data.rememberDetailed(player.getUUID(), dimension, sample), changed, removed);
        }
        // Saved even when nothing was sampled, so the next pass resumes after the offsets examined
        // here.
        LOADED_SWEEP_CURSORS.put(player.getUUID(), cursor);

        // recordMutation adds to changed before adding any removal, so an empty changed list means
        // nothing was stored or evicted and no packet is needed.
        if (changed.isEmpty()) return;
        // After a dimension reset the client's tiles no longer match the store, so the full chunk
        // list is sent instead of a delta.
        if (dimensionReset) {
            sendAuthoritativeSnapshot(player, data, dimension);
        } else {
            sendDelta(player, data, dimension, changed, removed);
        }
    }

    /**
     * Records the death position for a later death waypoint request and
     * samples the corpse chunk.  Runs last and skips canceled deaths.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerDeath(LivingDeathEvent event) {
        // When this returns early, any earlier receipt for the player stays in place.
        if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer player)
                || !(player.level() instanceof ServerLevel level)) {
            return;
        }

        UUID owner = player.getUUID();
        String dimension = level.dimension().identifier().toString();
        // Overworld time, not this level's, so the expiry check in handleAddWaypoint uses the same
        // clock whatever dimension the player died in.
        long now = level.getServer().overworld().getGameTime();
        // Replaces any earlier receipt, consumed or not, so only the latest death can be marked.
        // Request ID 0 marks it unconsumed, and outcome 5 is only a placeholder.
        DEATH_WAYPOINT_RECEIPTS.put(owner,
                new DeathWaypointReceipt(dimension, player.getBlockX(), player.getBlockY(),
                        player.getBlockZ(), now, 0, 5, null));
        // Reset the death request cooldown for the new death.
        LAST_DEATH_WAYPOINT_REQUEST.remove(owner);
        CultivationMapData data = CultivationMapData.get(level.getServer());

        // Sample the corpse chunk now so a death waypoint request finds it explored.
        CultivationMapData.ExploredChunk corpseChunk = sampleLoaded(
                level, player.getBlockX() >> 4, player.getBlockZ() >> 4, level.getGameTime());
        // If the corpse chunk is not loaded, nothing is sampled; handleAddWaypoint tries again
        // when the request arrives.
        if (corpseChunk == null) return;
        CultivationMapData.RememberResult result =
                data.rememberDetailed(owner, dimension, corpseChunk);
        if (!result.changed()) return;
        if (result.dimensionReset()) {
            sendAuthoritativeSnapshot(player, data, dimension);
        } else {
            // A single sample can evict at most one tile, which is reported as the only removal.
            List<CultivationMapPackets.RemovedTile> removed = result.evicted() == null
                    ? List.of()
                    : List.of(new CultivationMapPackets.RemovedTile(
                    result.evicted().chunkX(), result.evicted().chunkZ()));
            sendDelta(player, data, dimension, List.of(corpseChunk), removed);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Drops every per-player entry, so cooldowns, receipts and sweep positions do not outlive
        // the session; an unconsumed death receipt is lost at logout.
        if (event.getEntity() instanceof ServerPlayer player) {
            UUID owner = player.getUUID();
            LAST_REQUEST.remove(owner);
            LAST_FULL_REQUEST.remove(owner);
            LAST_WAYPOINT_ACTION.remove(owner);
            LAST_DEATH_WAYPOINT_REQUEST.remove(owner);
            DEATH_WAYPOINT_RECEIPTS.remove(owner);
            LOADED_SWEEP_CURSORS.remove(owner);
        }
    }

    /**
     * A chunk is sampled when it was never stored, when both packed sample words are zero, or when
     * needsPaletteRefresh flags its stored biome and color.
     */
    private static boolean needsSampling(CultivationMapData.ExploredChunk existing) {
        return existing == null
                || existing.samplesLow() == 0L && existing.samplesHigh() == 0L
                || needsPaletteRefresh(existing.biome(), existing.color());
    }

    /**
     * Folds one store result into the pass's change lists; a null or unchanged result adds nothing
     * and never reports a reset.
     */
    private static boolean recordMutation(
            CultivationMapData.ExploredChunk sample,
            CultivationMapData.RememberResult result,
            List<CultivationMapData.ExploredChunk> changed,
            List<CultivationMapPackets.RemovedTile> removed) {
        if (result == null || !result.changed()) return false;
        changed.add(sample);
        if (result.evicted() != null) {
            removed.add(new CultivationMapPackets.RemovedTile(
                    result.evicted().chunkX(), result.evicted().chunkZ()));
        }
        return result.dimensionReset();
    }

    /**
     * A null request or player is ignored; the request only chooses between a nearby snapshot and
     * full history.
     */
    public static void handleRequest(CultivationMapPackets.Request request, ServerPlayer player) {
        if (request == null || player == null) return;
        sendSnapshot(player, request.fullHistory());
    }

    /**
     * Throttled requests return without sending anything.
     */
    public static void sendSnapshot(ServerPlayer player, boolean fullHistory) {
        if (player == null || !(player.level() instanceof ServerLevel level)) return;
        CultivationMapData data = CultivationMapData.get(level.getServer());
        String dimension = level.dimension().identifier().toString();
        long now = level.getGameTime();
        UUID owner = player.getUUID();
        // Called before reading the revision so a dimension switch in the store is applied first;
        // a reset forces full history and bypasses the throttle below.
        boolean dimensionReset = data.ensureDimension(owner, dimension);
        if (dimensionReset) fullHistory = true;
        int revision = data.revision(owner, dimension);

        if (fullHistory) {
            FullRequestState previous = LAST_FULL_REQUEST.get(owner);
            // Unchanged only when the last full snapshot was for this dimension at this revision.
            // Example: last full at 1000 with the same revision, a request at 1300 is dropped
            // because it needs 600; if the revision moved, 1300 passes because it needs 100.
            boolean unchanged = previous != null
                    && previous.dimension().equals(dimension)
                    && previous.revision() == revision;
            // A player with no previous full snapshot is always answered.
            if (!dimensionReset && previous != null && !shouldSendFullHistory(now, previous.gameTime(), unchanged)) {
                return;
            }
            // Recorded before sending, so the next throttle window starts from this answer.
            LAST_FULL_REQUEST.put(owner, new FullRequestState(now, dimension, revision));
        } else {
            Long previous = LAST_REQUEST.get(owner);
            // Uses a 20-tick gap in this level's time; if the clock reads earlier than the stored
            // time, the request is allowed.
            if (previous != null && now >= previous && now - previous < REQUEST_COOLDOWN_TICKS) return;
            LAST_REQUEST.put(owner, now);
        }

        // Full history takes every stored chunk for the dimension; otherwise the store's nearby
        // set around the player's chunk is used.
        List<CultivationMapData.ExploredChunk> chunks = fullHistory
                ? data.chunks(owner, dimension)
                : data.nearby(owner, dimension, player.chunkPosition().x(), player.chunkPosition().z(),
                NEARBY_SNAPSHOT_RADIUS);
        sendSnapshotPacket(player, data, dimension, revision, fullHistory, chunks);
    }

    /**
     * Sends a full snapshot without throttling and records it as the last full request, so
     * sendSnapshot coalesces a client full request that arrives soon after.
     */
    private static void sendAuthoritativeSnapshot(
            ServerPlayer player,
            CultivationMapData data,
            String dimension) {
        if (player == null || data == null || dimension == null) return;
        int revision = data.revision(player.getUUID(), dimension);
        long now = player.level().getServer().overworld().getGameTime();
        LAST_FULL_REQUEST.put(player.getUUID(), new FullRequestState(now, dimension, revision));
        sendSnapshotPacket(player, data, dimension, revision, true,
                data.chunks(player.getUUID(), dimension));
    }

    private static void sendSnapshotPacket(
            ServerPlayer player,
            CultivationMapData data,
            String dimension,
            int revision,
            boolean fullHistory,
            List<CultivationMapData.ExploredChunk> chunks) {
        // Tiles are capped at the first 8192 in the store's order; markers and waypoint state go
        // along in every snapshot.
        PacketDistributor.sendToPlayer(player,
                new CultivationMapPackets.Snapshot(dimension, revision, fullHistory,
                        chunks.stream().limit(8192L)
                                .map(CultivationMapService::wireTile).toList(),
                        markers(player, data, dimension), waypointState(player, data, dimension)));
    }

    /**
     * Allows a full-history snapshot when the clock went backwards, otherwise
     * after 100 ticks, or after 600 ticks when nothing changed since the last one.
     */
    public static boolean shouldSendFullHistory(
            long now,
            long previous,
            boolean unchanged) {
        // A clock earlier than the last send, such as after time was set back, always allows a
        // snapshot.
        if (now < previous) return true;
        // Example: previous 2000 and now 2100 is allowed when changed (100 >= 100) and refused
        // when unchanged (100 < 600).
        long minimum = unchanged
                ? FULL_HISTORY_UNCHANGED_COALESCE_TICKS
                : FULL_HISTORY_COOLDOWN_TICKS;
        return now - previous >= minimum;
    }

    public static void handleAddWaypoint(
            CultivationMapPackets.AddWaypoint request,
            ServerPlayer player) {
        if (request == null || player == null || !(player.level() instanceof ServerLevel currentLevel)) return;
        // Request IDs must be positive because receipts use 0 to mean unconsumed; outcome 5
        // answers malformed, unmatched or stale requests.
        if (request.requestId() <= 0) {
            sendWaypointResult(player, request, 5, null);
            return;
        }
        // Only the kind "death" takes the receipt path; the same string is passed to addWaypoint
        // as the waypoint kind.
        boolean deathRequest = "death".equals(request.kind());
        // A death request inside its ten-tick cooldown gets no reply at all, and an allowed one
        // records its time even if it is rejected later.
        if (deathRequest && !allowDeathWaypointRequest(player, currentLevel)) return;
        DeathWaypointReceipt deathReceipt = null;

        /*
         * For a death waypoint the position and dimension come from the
         * server's death receipt, not from the request.
         */
        ServerLevel targetLevel = currentLevel;
        int x = request.x();
        // Non-death waypoints take the player's current Y. Y is used only for the world-border
        // check, since addWaypoint receives only x and z.
        int y = player.getBlockY();
        int z = request.z();
        String dimension = currentLevel.dimension().identifier().toString();
        if (deathRequest) {
            deathReceipt = DEATH_WAYPOINT_RECEIPTS.get(player.getUUID());
            long now = currentLevel.getServer().overworld().getGameTime();
            // The request must match a live receipt within two blocks on both axes. The client's
            // coordinates only select the receipt; the stored position is what gets saved.
            if (deathReceipt == null || deathReceipt.expired(now)
                    || !matchesDeathWaypointRequest(
                    deathReceipt.x(), deathReceipt.z(), request.x(), request.z())) {
                sendWaypointResult(player, request, 5, null);
                return;
            }
            // A receipt answers one request ID only; any other ID for the same death gets 5.
            if (deathReceipt.consumed()) {
                if (deathReceipt.requestId() == request.requestId()) {
                    // A retry of the same request gets the first outcome again
                    // instead of adding another waypoint.
                    sendWaypointResult(
                            player, request, deathReceipt.outcome(), deathReceipt.waypoint());
                } else {
                    sendWaypointResult(player, request, 5, null);
                }
                return;
            }
            // The receipt's dimension can differ from the player's current level, for example
            // after respawning elsewhere; the lookup returns null when no loaded level has that
            // identifier.
            targetLevel = levelForDimension(player, deathReceipt.dimension());
            if (targetLevel == null) {
                sendWaypointResult(player, request, 5, null);
                return;
            }
            x = deathReceipt.x();
            y = deathReceipt.y();
            z = deathReceipt.z();
            dimension = deathReceipt.dimension();
        }

        // Death requests use their own ten-tick limit; other requests share the two-tick waypoint limit.
        if (!deathRequest && !allowWaypointAction(player)) {
            // Outcome 4 signals the rate limit, and the player also gets a retry message.
            sendWaypointResult(player, request, 4, null);
            PlayerFeedback.status(player, WAYPOINT_FEEDBACK, "cooldown",
                    PlayerFeedback.Priority.WARNING,
                    Component.translatable("screen.martialarts.cultivation_map.waypoint_retry"));
            return;
        }
        // Widening to long keeps Math.abs correct for Integer.MIN_VALUE, whose int absolute value
        // stays negative and would pass the check. The world border is then checked in the target
        // level at the chosen Y.
        if (Math.abs((long) x) > 29999984L
                || Math.abs((long) z) > 29999984L
                || !targetLevel.getWorldBorder().isWithinBounds(new BlockPos(x, y, z))) {
            // Outcome 2 means outside the world; a death receipt is not consumed on this path.
            sendWaypointResult(player, request, 2, null);
            PlayerFeedback.status(player, WAYPOINT_FEEDBACK, "outside_world",
                    PlayerFeedback.Priority.WARNING,
                    Component.translatable("screen.martialarts.cultivation_map.waypoint_out_of_bounds"));
            return;
        }

        CultivationMapData data = CultivationMapData.get(targetLevel.getServer());
        // Shifting x and z right by 4 gives the chunk holding the waypoint. Only death waypoints
        // may sample on demand, and only when that chunk is loaded.
        if (deathRequest && !data.isExplored(player.getUUID(), dimension, x >> 4, z >> 4)) {
            // Sample the corpse chunk if it is still unexplored, so the death waypoint can be placed.
            CultivationMapData.ExploredChunk corpseChunk = sampleLoaded(
                    targetLevel, x >> 4, z >> 4, targetLevel.getGameTime());
            if (corpseChunk != null) {
                CultivationMapData.RememberResult result =
                        data.rememberDetailed(player.getUUID(), dimension, corpseChunk);
                // Any store change is pushed to the client the same way the tick handler does,
                // before the waypoint result is sent.
                if (result.changed()) {
                    List<CultivationMapPackets.RemovedTile> removed = result.evicted() == null
                            ? List.of()
                            : List.of(new CultivationMapPackets.RemovedTile(
                                    result.evicted().chunkX(), result.evicted().chunkZ()));
                    if (result.dimensionReset()) {
                        sendAuthoritativeSnapshot(player, data, dimension);
                    } else {
                        sendDelta(player, data, dimension, List.of(corpseChunk), removed);
                    }
                }
            }
        }
        // Checked for every request: a non-death waypoint can only go on a chunk the player
        // already explored, and a death waypoint fails here if its chunk could not be sampled.
        if (!data.isExplored(player.getUUID(), dimension, x >> 4, z >> 4)) {
            sendWaypointResult(player, request, 1, null);
            PlayerFeedback.status(player, WAYPOINT_FEEDBACK, "unexplored",
                    PlayerFeedback.Priority.WARNING,
                    Component.translatable("screen.martialarts.cultivation_map.waypoint_unexplored"));
            return;
        }

        // The client's color is normalized before storing; a null result is treated as the
        // waypoint limit.
        CultivationMapData.PersonalWaypoint waypoint = data.addWaypoint(
                player.getUUID(), dimension, request.name(),
                CultivationMapPackets.normalizeWaypointColor(request.color()),
                x, z, request.kind());
        // Outcome 0 on success, or 3 when addWaypoint returned null.
        int outcome = waypoint == null ? 3 : 0;
        // Consumed for both success and the limit case, so one death keeps one stored answer; the
        // earlier failure returns leave the receipt open.
        if (deathRequest && deathReceipt != null) {
            DEATH_WAYPOINT_RECEIPTS.put(player.getUUID(),
                    deathReceipt.consume(request.requestId(), outcome, waypoint));
        }
        if (waypoint == null) {
            sendWaypointResult(player, request, outcome, null);
            PlayerFeedback.status(player, WAYPOINT_FEEDBACK, "limit",
                    PlayerFeedback.Priority.WARNING,
                    Component.translatable("screen.martialarts.cultivation_map.waypoint_limit", 64));
            return;
        }
        // sendWaypointUpdate sends an empty delta, which still carries markers and the full
        // waypoint state.
        sendWaypointUpdate(player, data, dimension);
        sendWaypointResult(player, request, outcome, waypoint);
        PlayerFeedback.transition(player, WAYPOINT_FEEDBACK, waypoint.id(),
                PlayerFeedback.Priority.CONFIRMATION,
                Component.translatable("screen.martialarts.cultivation_map.waypoint_saved",
                        waypoint.name(), waypoint.x(), waypoint.z()));
    }

    public static void handleEditWaypoint(
            CultivationMapPackets.EditWaypoint request,
            ServerPlayer player) {
        // A null player passes the request check and is caught by allowWaypointAction, which
        // returns false for it. Refused or throttled edits get no reply, and the cooldown is spent
        // even when the action code is unknown.
        if (request == null || !allowWaypointAction(player)
                || !(player.level() instanceof ServerLevel level)) {
            return;
        }
        String dimension = level.dimension().identifier().toString();
        CultivationMapData data = CultivationMapData.get(level.getServer());
        // Action 1 sets one waypoint's visibility and 2 removes one waypoint; 3 passes only the
        // dimension and flag, with no waypoint ID. Any other code changes nothing.
        boolean changed = switch (request.action()) {
            case 1 -> data.setWaypointVisibility(
                    player.getUUID(), dimension, request.id(), request.visible());
            case 2 -> data.removeWaypoint(
                    player.getUUID(), dimension, request.id());
            case 3 -> data.setWaypointsVisible(
                    player.getUUID(), dimension, request.visible());
            default -> false;
        };
        // An update is sent only when the store reports a change.
        if (changed) sendWaypointUpdate(player, data, dimension);
    }

    private static boolean allowWaypointAction(ServerPlayer player) {
        if (player == null || !(player.level() instanceof ServerLevel level)) return false;
        // Uses the overworld clock, so the limit reads the same time in every dimension; the time
        // is recorded only when the action is allowed.
        long now = level.getServer().overworld().getGameTime();
        Long previous = LAST_WAYPOINT_ACTION.get(player.getUUID());
        // Example: allowed at 100, then 101 is refused and 102 is allowed; a clock earlier than
        // the stored time allows the action.
        if (previous != null && now >= previous
                && now - previous < WAYPOINT_ACTION_COOLDOWN_TICKS) {
            return false;
        }
        LAST_WAYPOINT_ACTION.put(player.getUUID(), now);
        return true;
    }

    private static boolean allowDeathWaypointRequest(
            ServerPlayer player,
            ServerLevel level) {
        // Unlike allowWaypointAction, this reads the current level's clock.
        long now = level.getGameTime();
        Long previous = LAST_DEATH_WAYPOINT_REQUEST.get(player.getUUID());
        if (previous != null && now >= previous
                && now - previous < DEATH_WAYPOINT_COOLDOWN_TICKS) {
            return false;
        }
        LAST_DEATH_WAYPOINT_REQUEST.put(player.getUUID(), now);
        return true;
    }

    /**
     * The request must lie within two blocks of the recorded death position on
     * both axes.
     */
    public static boolean matchesDeathWaypointRequest(
            int deathX,
            int deathZ,
            int requestX,
            int requestZ) {
        // Widening to long keeps the differences from overflowing at the int extremes. Example: a
        // death at (100, -50) matches a request at (102, -48) but not one at (103, -50).
        return Math.abs((long) requestX - (long) deathX) <= 2L
                && Math.abs((long) requestZ - (long) deathZ) <= 2L;
    }

    /**
     * Linear search over the loaded levels by the same identifier string used as the dimension
     * key; returns null when none matches.
     */
    private static ServerLevel levelForDimension(ServerPlayer player, String dimension) {
        if (player == null || dimension == null) return null;
        for (ServerLevel candidate : player.level().getServer().getAllLevels()) {
            if (candidate.dimension().identifier().toString().equals(dimension)) return candidate;
        }
        return null;
    }

    private static void sendWaypointUpdate(
            ServerPlayer player,
            CultivationMapData data,
            String dimension) {
        // An empty delta still carries the current revision, markers and full waypoint state, and
        // this is how waypoint changes reach the client.
        sendDelta(player, data, dimension, List.of(), List.of());
    }

    private static void sendDelta(
            ServerPlayer player,
            CultivationMapData data,
            String dimension,
            List<CultivationMapData.ExploredChunk> changed,
            List<CultivationMapPackets.RemovedTile> removed) {
        // At most nine changed and nine removed tiles are sent, matching the per-pass sample
        // budget.
        PacketDistributor.sendToPlayer(player,
                new CultivationMapPackets.Delta(dimension, data.revision(player.getUUID(), dimension),
                        changed.stream().limit(9).map(CultivationMapService::wireTile).toList(),
                        removed.stream().limit(9).toList(), markers(player, data, dimension),
                        waypointState(player, data, dimension)));
    }

    private static void sendWaypointResult(
            ServerPlayer player,
            CultivationMapPackets.AddWaypoint request,
            int outcome,
            CultivationMapData.PersonalWaypoint waypoint) {
        // Without a waypoint, the result echoes the request's own coordinates with an empty ID and
        // name; for death requests these are the client's coordinates, not the receipt's.
        PacketDistributor.sendToPlayer(player,
                new CultivationMapPackets.WaypointResult(request.requestId(), outcome,
                        waypoint == null ? "" : waypoint.id(),
                        waypoint == null ? "" : waypoint.name(),
                        waypoint == null ? request.x() : waypoint.x(),
                        waypoint == null ? request.z() : waypoint.z()));
    }

    /**
     * Imports legacy atlas markers into the player's map data and returns the
     * count reported by the map data.
     */
    public static int importLegacy(
            ServerPlayer player,
            List<CultivatorAtlasData.Marker> legacyMarkers) {
        // A null player imports nothing and reports 0.
        if (player == null) return 0;
        return CultivationMapData.get(player.level().getServer())
                .importLegacy(player.getUUID(), legacyMarkers);
    }

    private static CultivationMapData.ExploredChunk sampleLoaded(
            ServerLevel level,
            int chunkX,
            int chunkZ,
            long visitedAt) {
        // getChunkNow returns only an already loaded chunk, so sampling never loads or generates
        // terrain.
        if (level.getChunkSource().getChunkNow(chunkX, chunkZ) == null) return null;

        // Shifting left by 4 turns chunk coordinates into the chunk's minimum block coordinates.
        int baseX = chunkX << 4;
        int baseZ = chunkZ << 4;
        int totalHeight = 0;
        long samplesLow = 0L;
        long samplesHigh = 0L;
        Map<String, Integer> biomeCounts = new LinkedHashMap<>();

        // A 4 by 4 grid of columns at offsets 2, 6, 10 and 14 within the chunk. Example: chunk (3,
        // -2) has base (48, -32), so the first column is (50, -30) and the last is (62, -18).
        for (int sampleZ = 0; sampleZ < 4; sampleZ++) {
            for (int sampleX = 0; sampleX < 4; sampleX++) {
                int blockX = baseX + sampleX * 4 + 2;
                int blockZ = baseZ + sampleZ * 4 + 2;
                // WORLD_SURFACE gives the height just above the topmost non-air block, so the
                // block read is one below it, clamped to the level's minimum Y.
                int surfaceY = level.getHeight(
                        Heightmap.Types.WORLD_SURFACE, blockX, blockZ);
                BlockPos surface = new BlockPos(blockX, Math.max(level.getMinY(), surfaceY - 1), blockZ);
                // A biome without a registry key counts as plains.
                String biome = level.getBiome(surface).unwrapKey()
                        .map(key -> key.identifier().toString()).orElse("minecraft:plains");
                biomeCounts.merge(biome, 1, Integer::sum);
                String blockId = BuiltInRegistries.BLOCK
                        .getKey(level.getBlockState(surface).getBlock()).toString();
                // The token is built from the surface block ID and the heightmap value against sea
                // level; the bits above its low four are tested below as the terrain class.
                int token = CultivationMapTerrain.token(
                        blockId, surfaceY, level.getSeaLevel());
                // Deep ocean columns of terrain class 2 are stored as class 0xC0 instead.
                if (token >>> 4 == 2 && biome.contains("deep_ocean")) {
                    // The replacement token takes a height band of the surface relative to sea
                    // level in its lower bits.
                    token = 0xC0 | CultivationMapTerrain.heightBand(
                            surfaceY - level.getSeaLevel());
                }
                // Row-major index 0 to 15: the first eight columns go into samplesLow and the rest
                // into samplesHigh at index minus 8.
                int index = sampleZ * 4 + sampleX;
                if (index < 8) {
                    samplesLow = CultivationMapTerrain.put(samplesLow, index, token);
                } else {
                    samplesHigh = CultivationMapTerrain.put(samplesHigh, index - 8, token);
                }
                totalHeight += surfaceY;
            }
        }

        // The most common biome wins, and ties go to the identifier that sorts last because max
        // compares the key second. Example: eight plains and eight forest columns give
        // minecraft:plains.
        String biome = biomeCounts.entrySet().stream()
                .max(Map.Entry.<String, Integer>comparingByValue()
                        .thenComparing(Map.Entry::getKey))
                .map(Map.Entry::getKey).orElse("minecraft:plains");
        // The sum of the 16 heightmap values divided by 16, truncated toward zero.
        int averageHeight = totalHeight / 16;
        // The stored color is the dominant biome's color shaded by average height above or below
        // sea level; visitedAt is the level game time passed in.
        return new CultivationMapData.ExploredChunk(chunkX, chunkZ,
                shadeForHeight(biomeColor(biome, chunkX, chunkZ),
                        averageHeight - level.getSeaLevel()),
                biome, samplesLow, samplesHigh, visitedAt);
    }

    /**
     * Identifier families give unmodded biomes a useful palette while the chunk
     * hash creates subtle local texture instead of one flat color per biome.
     */
    public static int biomeColor(String biome, int chunkX, int chunkZ) {
        // Matching is by substring on the lower-cased ID, and the first matching test wins, so
        // order matters: frozen_ocean matches ocean before frozen, and snowy_beach matches beach
        // before snow. A null biome falls through to the default green.
        String id = biome == null ? "" : biome.toLowerCase(Locale.ROOT);
        int base;
        if (id.contains("cloudpiercer")) base = 0x9EB7B0;
        else if (id.contains("spirit_peaks")) base = 0x79B595;
        else if (id.contains("ashen_ridge")) base = 0x755047;
        else if (id.contains("earthvein_grotto")) base = 0x7B6849;
        else if (id.contains("hundred_herb")) base = 0x62A86D;
        else if (id.contains("shattered_sword")) base = 0x776887;
        else if (id.contains("ocean") || id.contains("river")) base = 0x397E9C;
        else if (id.contains("beach")) base = 0xD7C78C;
        else if (id.contains("badlands") || id.contains("mesa")) base = 0xB65D3E;
        else if (id.contains("desert")) base = 0xD0AC62;
        else if (id.contains("snow") || id.contains("frozen") || id.contains("ice")) base = 0xC7D8D7;
        else if (id.contains("mountain") || id.contains("peak") || id.contains("stony")) base = 0x7E8983;
        else if (id.contains("cherry")) base = 0xB98F9D;
        else if (id.contains("swamp")) base = 0x536E4C;
        else if (id.contains("jungle")) base = 0x387B45;
        else if (id.contains("forest") || id.contains("taiga")) base = 0x4E8454;
        else if (id.contains("nether")) base = 0x733B35;
        else if (id.contains("end")) base = 0x837D66;
        else base = 0x78A65A;

        // Adds the same offset, from -6 to +6, to every channel, based on the chunk coordinates.
        // Example: chunk (0, 0) gives 0 - 6 = -6, and chunk (1, 0) gives 31 mod 13 = 5, so -1.
        int variation = Math.floorMod(chunkX * 31 + chunkZ * 17, 13) - 6;
        int red = clamp(((base >> 16) & 0xFF) + variation);
        int green = clamp(((base >> 8) & 0xFF) + variation);
        int blue = clamp((base & 0xFF) + variation);
        // Alpha is always forced opaque.
        return 0xFF000000 | red << 16 | green << 8 | blue;
    }

    /**
     * Badlands and mesa tiles with a green channel of 130 or more are
     * resampled.
     */
    public static boolean needsPaletteRefresh(String biome, int color) {
        String id = biome == null ? "" : biome.toLowerCase(Locale.ROOT);
        // A badlands or mesa tile built here starts from green 0x5D = 93 and gains at most 6 from
        // variation and 18 from shading, reaching 117, so a freshly sampled tile is not flagged
        // again.
        return (id.contains("badlands") || id.contains("mesa"))
                && ((color >>> 8) & 0xFF) >= 130;
    }

    /**
     * Keeps one color channel within 0 to 255.
     */
    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }

    /**
     * Brightens or darkens each channel by one level per five blocks from sea
     * level, limited to between -14 and +18.
     */
    private static int shadeForHeight(int color, int relativeHeight) {
        // Integer division truncates toward zero before the limits apply. Example: 40 blocks above
        // sea gives +8, 100 above gives 20 capped to +18, and 80 below gives -16 capped to -14.
        int shade = Math.max(-14, Math.min(18, relativeHeight / 5));
        // Each channel is clamped on its own, so shading near 0 or 255 can shift the hue slightly.
        return 0xFF000000
                | clamp(((color >> 16) & 0xFF) + shade) << 16
                | clamp(((color >> 8) & 0xFF) + shade) << 8
                | clamp((color & 0xFF) + shade);
    }

    /**
     * Only position, color, biome and the two sample words go on the wire; visitedAt stays on the
     * server.
     */
    private static CultivationMapPackets.Tile wireTile(CultivationMapData.ExploredChunk chunk) {
        return new CultivationMapPackets.Tile(chunk.chunkX(), chunk.chunkZ(),
                chunk.color(), chunk.biome(), chunk.samplesLow(), chunk.samplesHigh());
    }

    private static CultivationMapPackets.WaypointState waypointState(
            ServerPlayer player,
            CultivationMapData data,
            String dimension) {
        // Sends the dimension's visibility flag and at most the first 64 waypoints in the store's
        // order.
        return new CultivationMapPackets.WaypointState(
                data.waypointsVisible(player.getUUID(), dimension),
                data.waypoints(player.getUUID(), dimension).stream()
                        .limit(64)
                        .map(waypoint -> new CultivationMapPackets.Waypoint(
                                waypoint.id(), waypoint.name(), waypoint.color(), waypoint.x(),
                                waypoint.z(), waypoint.visible(), waypoint.kind()))
                        .toList());
    }

    private static List<CultivationMapPackets.Marker> markers(
            ServerPlayer player,
            CultivationMapData data,
            String dimension) {
        // Keyed by block position, so a later source at the same position replaces an earlier
        // marker while keeping the original place in insertion order.
        LinkedHashMap<String, CultivationMapPackets.Marker> result = new LinkedHashMap<>();

        // Legacy atlas markers for this dimension come first.
        for (CultivationMapData.LegacyMarker marker
                : data.legacyMarkers(player.getUUID(), dimension)) {
            putMarker(result, new CultivationMapPackets.Marker(marker.kind(),
                    marker.label(), true, marker.x(), marker.y(), marker.z()));
        }

        // Formation markers are read from the level whose identifier matches the map's dimension,
        // which may differ from the player's current level; none are added when no loaded level
        // matches.
        ServerLevel markerLevel = levelForDimension(player, dimension);
        if (markerLevel != null) {
            for (FormationNetwork.OwnedFormationMarker marker :
                    FormationNetwork.ownedLoaded(markerLevel, player.getUUID(), 128)) {
                // Void passage formations are skipped here; void passages appear instead as the
                // named endpoints added below.
                if (marker.type() == FormationType.VOID_PASSAGE) {
                    continue;
                }
                putMarker(result, new CultivationMapPackets.Marker("formation",
                        marker.type().translationKey(), true,
                        marker.pos().getX(), marker.pos().getY(), marker.pos().getZ()));
            }
        }
        VoidPassageData voidData = VoidPassageData.get(player.level().getServer());
        // Keeps only the player's own endpoints in this dimension, sorted by name ignoring case
        // and limited to the first 128.
        for (VoidPassageData.Endpoint endpoint : voidData.endpoints().stream()
                .filter(value -> value.isOwner(player.getUUID())
                        && value.dimension().equals(dimension))
                .sorted(Comparator.comparing(VoidPassageData.Endpoint::name,
                        String.CASE_INSENSITIVE_ORDER))
                .limit(128)
                .toList()) {
            putMarker(result, new CultivationMapPackets.Marker("void_passage",
                    endpoint.name(), false,
                    endpoint.x(), endpoint.y(), endpoint.z()));
        }
        // The deployment's expiry is checked against wall-clock milliseconds, unlike the
        // tick-based checks elsewhere in this class.
        DeployedFormationData.Deployment deployment =
                DeployedFormationData.get(player.level().getServer()).deployment(player.getUUID());
        if (deployment != null && deployment.dimension().equals(dimension)
                && !deployment.expired(System.currentTimeMillis())) {
            FormationType type = deployment.formationType();
            // A deployment without a formation type falls back to a generic label key.
            putMarker(result, new CultivationMapPackets.Marker("deployed",
                    type == null ? "map.martialarts.deployed_formation" : type.translationKey(),
                    true, deployment.x(), deployment.y(), deployment.z()));
        }
        // The final order is nearest first by horizontal distance from the player, capped at 256.
        return result.values().stream()
                .sorted(Comparator.comparingDouble(marker -> distanceSqr(player, marker)))
                .limit(256)
                .toList();
    }

    private static void putMarker(
            Map<String, CultivationMapPackets.Marker> markers,
            CultivationMapPackets.Marker marker) {
        // Once 256 entries exist nothing more is stored, including a replacement at a position
        // already in use.
        if (markers.size() >= 256) return;
        // Positions are compared exactly, so markers one block apart are kept separately.
        String key = marker.x() + "|" + marker.y() + "|" + marker.z();
        markers.put(key, marker);
    }

    private static double distanceSqr(
            ServerPlayer player,
            CultivationMapPackets.Marker marker) {
        // Horizontal distance only; Y is ignored, and the square root is skipped because squared
        // values sort in the same order.
        double dx = player.getX() - marker.x();
        double dz = player.getZ() - marker.z();
        return dx * dx + dz * dz;
    }
}
