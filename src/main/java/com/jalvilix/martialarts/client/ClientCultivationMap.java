/*
 * Keeps a static, per-dimension client copy of cultivation map tiles, markers and waypoints, and
 * sends map and waypoint requests to the server. Snapshot and delta packets are merged into a
 * DimensionState, and terrainGeneration rises whenever the stored tile set actually changes so
 * readers can tell when tiles differ. Waypoint additions carry sequential request ids, and server
 * results are held in a small bounded map until taken. A death waypoint is re-sent by
 * tickDeathWaypointRetry, which must be called each tick, until a final result arrives or the
 * attempt cap is reached. clear resets everything, including the request counter.
 */
package com.jalvilix.martialarts.client;

import com.jalvilix.martialarts.network.CultivationMapPackets;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

public final class ClientCultivationMap {
    /**
     * Entries are created lazily by the accept methods, and every reader returns a default when a
     * dimension has no entry.
     */
    private static final Map<String, DimensionState> DIMENSIONS = new HashMap<>();
    /**
     * Insertion order lets accept(WaypointResult) evict the oldest result once more than 8 are
     * held.
     */
    private static final LinkedHashMap<Integer, CultivationMapPackets.WaypointResult> WAYPOINT_RESULTS = new LinkedHashMap<>();
    /**
     * Starts at 1 and wraps back to 1 after Integer.MAX_VALUE, so ids stay positive. This matches
     * 0 meaning "not sent" in the add methods and the requestId <= 0 guard on results.
     */
    private static int nextWaypointRequestId = 1;
    /**
     * At most one death waypoint is in flight; while it is set, addDeathWaypoint returns its id
     * instead of sending again.
     */
    private static PendingDeathWaypoint pendingDeathWaypoint;

    private ClientCultivationMap() {
    }

    public static void clear() {
        DIMENSIONS.clear();
        WAYPOINT_RESULTS.clear();
        nextWaypointRequestId = 1;
        pendingDeathWaypoint = null;
    }

    public static void request(boolean fullHistory) {
        if (Minecraft.getInstance().getConnection() != null) {
            ClientPacketDistributor.sendToServer(new CultivationMapPackets.Request(fullHistory));
        }
    }

    public static void accept(CultivationMapPackets.Snapshot snapshot) {
        DimensionState state = DIMENSIONS.computeIfAbsent(snapshot.dimension(), ignored -> new DimensionState());
        // Only a strictly lower revision is dropped. With stored revision 5, a snapshot at 5 is
        // applied but one at 4 is ignored.
        boolean stale = snapshot.revision() < state.revision;
        if (stale) {
            return;
        }
        boolean terrainChanged = false;
        if (snapshot.fullHistory()) {
            state.fullHistoryLoaded = true;
        }
        // A full-history snapshot replaces all tiles. Clearing an empty map alone does not count
        // as a terrain change.
        if (snapshot.fullHistory()) {
            terrainChanged = !state.tiles.isEmpty();
            state.tiles.clear();
        }
        for (CultivationMapPackets.Tile tile : snapshot.tiles()) {
            long key = pack(tile.chunkX(), tile.chunkZ());
            CultivationMapPackets.Tile previous = state.tiles.put(key, tile);
            // A null previous means the chunk is new, so it counts as changed. Re-sending an
            // identical tile does not bump the generation.
            terrainChanged |= !tile.equals(previous);
        }
        terrainChanged |= trimTiles(state);
        if (terrainChanged) {
            state.terrainGeneration++;
        }
        // Markers and waypoints are replaced wholesale on every applied snapshot, even when no
        // tile changed.
        state.markers = List.copyOf(snapshot.markers());
        state.waypoints = List.copyOf(snapshot.waypointState().waypoints());
        state.waypointsVisible = snapshot.waypointState().globallyVisible();
        state.revision = Math.max(state.revision, snapshot.revision());
    }

    public static void accept(CultivationMapPackets.Delta delta) {
        DimensionState state = DIMENSIONS.computeIfAbsent(delta.dimension(), ignored -> new DimensionState());
        if (delta.revision() < state.revision) {
            return;
        }
        boolean terrainChanged = false;
        // Removals run before additions, so a chunk that is both removed and sent in one delta
        // ends up holding the new tile.
        for (CultivationMapPackets.RemovedTile removed : delta.removedTiles()) {
            terrainChanged |= state.tiles.remove(pack(removed.chunkX(), removed.chunkZ())) != null;
        }
        for (CultivationMapPackets.Tile tile : delta.tiles()) {
            CultivationMapPackets.Tile previous = state.tiles.put(pack(tile.chunkX(), tile.chunkZ()), tile);
            terrainChanged |= !tile.equals(previous);
        }
        terrainChanged |= trimTiles(state);
        if (terrainChanged) {
            state.terrainGeneration++;
        }
        state.markers = List.copyOf(delta.markers());
        state.waypoints = List.copyOf(delta.waypointState().waypoints());
        state.waypointsVisible = delta.waypointState().globallyVisible();
        state.revision = Math.max(state.revision, delta.revision());
    }

    public static CultivationMapPackets.Tile tile(String dimension, int chunkX, int chunkZ) {
        DimensionState state = DIMENSIONS.get(dimension);
        return state == null ? null : state.tiles.get(pack(chunkX, chunkZ));
    }

    public static Collection<CultivationMapPackets.Tile> tiles(String dimension) {
        DimensionState state = DIMENSIONS.get(dimension);
        // Returns a live read-only view over the tile map, which reflects later accept calls
        // rather than a copy.
        return state == null ? List.of() : state.tileView;
    }

    public static int tileCount(String dimension) {
        DimensionState state = DIMENSIONS.get(dimension);
        return state == null ? 0 : state.tiles.size();
    }

    public static long terrainGeneration(String dimension) {
        DimensionState state = DIMENSIONS.get(dimension);
        return state == null ? 0L : state.terrainGeneration;
    }

    public static boolean hasFullHistory(String dimension) {
        DimensionState state = DIMENSIONS.get(dimension);
        return state != null && state.fullHistoryLoaded;
    }

    public static List<CultivationMapPackets.Marker> markers(String dimension) {
        DimensionState state = DIMENSIONS.get(dimension);
        return state == null ? List.of() : state.markers;
    }

    public static List<CultivationMapPackets.Waypoint> waypoints(String dimension) {
        DimensionState state = DIMENSIONS.get(dimension);
        return state == null ? List.of() : state.waypoints;
    }

    public static boolean waypointsVisible(String dimension) {
        DimensionState state = DIMENSIONS.get(dimension);
        // An unknown dimension counts as visible, matching the DimensionState default.
        return state == null || state.waypointsVisible;
    }

    public static int addWaypoint(String name, int color, int x, int z) {
        return addWaypoint(name, color, x, z, "personal");
    }

    /**
     * Death waypoints use palette color 3 and kind "death". This returns 0 if there is no
     * connection. On success it records attempt 1 with 12 ticks before the next resend.
     */
    public static int addDeathWaypoint(String name, int x, int z) {
        if (pendingDeathWaypoint != null) {
            return pendingDeathWaypoint.payload().requestId();
        }
        CultivationMapPackets.AddWaypoint payload = waypointPayload(
                name,
                CultivationMapPackets.waypointPaletteColor(3),
                x,
                z,
                "death"
        );
        if (!sendWaypointPayload(payload)) {
            return 0;
        }
        pendingDeathWaypoint = new PendingDeathWaypoint(
                payload,
                1,
                12
        );
        return payload.requestId();
    }

    private static int addWaypoint(String name, int color, int x, int z, String kind) {
        CultivationMapPackets.AddWaypoint payload = waypointPayload(name, color, x, z, kind);
        return sendWaypointPayload(payload) ? payload.requestId() : 0;
    }

    private static CultivationMapPackets.AddWaypoint waypointPayload(
            String name,
            int color,
            int x,
            int z,
            String kind
    ) {
        int requestId = nextWaypointRequestId;
        nextWaypointRequestId = requestId == Integer.MAX_VALUE ? 1 : requestId + 1;
        return new CultivationMapPackets.AddWaypoint(requestId, name, color, x, z, kind);
    }

    private static boolean sendWaypointPayload(CultivationMapPackets.AddWaypoint payload) {
        if (payload == null || Minecraft.getInstance().getConnection() == null) {
            return false;
        }
        ClientPacketDistributor.sendToServer(payload);
        return true;
    }

    /**
     * Each call first checks for a server result for the pending id. Outcome 0 or a non-retryable
     * outcome ends the retry; otherwise it counts down. With attempts capped at 10, there are at
     * most 10 sends: the first plus 9 resends, each 12 ticks apart.
     */
    public static void tickDeathWaypointRetry() {
        PendingDeathWaypoint pending = pendingDeathWaypoint;
        if (pending == null) {
            return;
        }
        // Removing the result here consumes it, so takeWaypointResult will not see it for this id.
        // A retryable result is dropped and the countdown simply continues.
        CultivationMapPackets.WaypointResult result = WAYPOINT_RESULTS.remove(pending.payload().requestId());
        if (result != null && (result.outcome() == 0
                || !CultivationMapPackets.retryableDeathWaypointOutcome(result.outcome()))) {
            pendingDeathWaypoint = null;
            return;
        }
        int ticksUntilRetry = pending.ticksUntilRetry() - 1;
        if (ticksUntilRetry > 0) {
            pendingDeathWaypoint = new PendingDeathWaypoint(
                    pending.payload(),
                    pending.attempts(),
                    ticksUntilRetry
            );
            return;
        }
        if (pending.attempts() >= 10) {
            pendingDeathWaypoint = null;
            return;
        }
        if (sendWaypointPayload(pending.payload())) {
            pendingDeathWaypoint = new PendingDeathWaypoint(
                    pending.payload(),
                    pending.attempts() + 1,
                    12
            );
        } else {
            // If the connection is gone, the pending death waypoint is abandoned rather than kept
            // for later.
            pendingDeathWaypoint = null;
        }
    }

    public static long deathWaypointCount(String dimension) {
        return waypoints(dimension).stream()
                .filter(CultivationMapPackets.Waypoint::death)
                .count();
    }

    public static List<CultivationMapPackets.Waypoint> hudWaypoints(String dimension) {
        // Both the local preference and the server's global visibility flag must allow waypoints.
        // Individual hidden waypoints and, if disabled, death waypoints are then filtered out.
        if (!CultivationMapPreferences.showWaypointMarkers() || !waypointsVisible(dimension)) {
            return List.of();
        }
        boolean showDeaths = CultivationMapPreferences.showDeathMarkers();
        return waypoints(dimension).stream()
                .filter(CultivationMapPackets.Waypoint::visible)
                .filter(waypoint -> showDeaths || !waypoint.death())
                .toList();
    }

    public static void accept(CultivationMapPackets.WaypointResult result) {
        if (result == null || result.requestId() <= 0) {
            return;
        }
        WAYPOINT_RESULTS.put(result.requestId(), result);
        // LinkedHashMap keeps a key's original position when it is put again, so a repeated
        // request id does not become the newest entry.
        while (WAYPOINT_RESULTS.size() > 8) {
            WAYPOINT_RESULTS.remove(WAYPOINT_RESULTS.keySet().iterator().next());
        }
    }

    public static CultivationMapPackets.WaypointResult takeWaypointResult(int requestId) {
        return WAYPOINT_RESULTS.remove(requestId);
    }

    public static void setWaypointVisible(String id, boolean visible) {
        edit(1, id, visible);
    }

    public static void deleteWaypoint(String id) {
        edit(2, id, false);
    }

    public static void setWaypointsVisible(boolean visible) {
        edit(3, "", visible);
    }

    /**
     * Action codes are 1 for visibility, 2 for delete and 3 for global visibility. A null id is
     * sent as an empty string, and nothing is sent without a connection.
     */
    private static void edit(int action, String id, boolean visible) {
        if (Minecraft.getInstance().getConnection() != null) {
            ClientPacketDistributor.sendToServer(new CultivationMapPackets.EditWaypoint(
                    action,
                    id == null ? "" : id,
                    visible
            ));
        }
    }

    public static int revision(String dimension) {
        DimensionState state = DIMENSIONS.get(dimension);
        return state == null ? 0 : state.revision;
    }

    private static boolean trimTiles(DimensionState state) {
        boolean changed = false;
        // Evicts the oldest inserted tiles once the per-dimension limit is exceeded.
        while (state.tiles.size() > 8192) {
            // Re-putting an existing chunk keeps its original insertion position, so a refreshed
            // tile can still be evicted as one of the oldest.
            state.tiles.remove(state.tiles.keySet().iterator().next());
            changed = true;
        }
        return changed;
    }

    private static long pack(int chunkX, int chunkZ) {
        // X goes in the high 32 bits and z in the low 32 bits. The mask stops a negative z from
        // sign-extending: x=1, z=-1 gives 0x00000001FFFFFFFF, whereas without it the XOR would
        // flip all of x's bits.
        return ((long) chunkX << 32) ^ (chunkZ & 0xFFFFFFFFL);
    }

    /**
     * attempts counts sends made so far, and ticksUntilRetry counts down to the next resend.
     */
    private record PendingDeathWaypoint(
            CultivationMapPackets.AddWaypoint payload,
            int attempts,
            int ticksUntilRetry
    ) {
    }

    private static final class DimensionState {
        private final LinkedHashMap<Long, CultivationMapPackets.Tile> tiles = new LinkedHashMap<>();
        /**
         * The view is built once over values() and stays valid, because tiles is only ever
         * mutated, never reassigned.
         */
        private final Collection<CultivationMapPackets.Tile> tileView = Collections.unmodifiableCollection(tiles.values());
        private List<CultivationMapPackets.Marker> markers = List.of();
        private List<CultivationMapPackets.Waypoint> waypoints = List.of();
        private boolean waypointsVisible = true;
        private boolean fullHistoryLoaded;
        /**
         * Only increases and is never reset except when clear drops the whole state.
         */
        private long terrainGeneration;
        private int revision;
    }
}
