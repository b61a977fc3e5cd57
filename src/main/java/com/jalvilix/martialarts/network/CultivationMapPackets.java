/*
 * Defines the map feature's network payloads and the rules shared by both sides for waypoint
 * colors, kinds and result codes. Request carries a full-history flag; Snapshot and Delta carry
 * tiles, removed tiles, markers and a WaypointState; AddWaypoint, EditWaypoint and WaypointResult
 * carry waypoint changes and their outcome. Each StreamCodec.composite writes and reads fields in
 * the order its arguments list them, so that order is the wire format. Compact constructors run on
 * decode as well as local construction. They copy lists immutably, replace a null waypoint state
 * with an empty visible one, and collapse unknown waypoint kinds to personal.
 */
package com.jalvilix.martialarts.network;

import com.jalvilix.martialarts.worldgen.map.CultivationMapTerrain;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class CultivationMapPackets {

    /**
     * Caps the Snapshot tile list. The list codec rejects a longer list, so a larger map must be
     * split or trimmed before sending.
     */
    public static final int MAX_TILES = 8192;
    /**
     * Applies separately to a Delta's added tiles and its removed tiles, so one Delta can hold up
     * to 9 of each.
     */
    public static final int MAX_DELTA_TILES = 9;
    public static final int MAX_MARKERS = 256;
    public static final int MAX_WAYPOINTS = 64;
    /**
     * Character limit for waypoint names in the Waypoint, AddWaypoint and WaypointResult codecs.
     */
    public static final int MAX_WAYPOINT_NAME = 32;
    /**
     * Action codes. EditWaypoint carries its action as a plain VarInt, so its codec accepts any
     * integer, not just these four.
     */
    public static final int WAYPOINT_ADD = 0;
    public static final int WAYPOINT_VISIBILITY = 1;
    public static final int WAYPOINT_DELETE = 2;
    public static final int WAYPOINT_GLOBAL_VISIBILITY = 3;
    /**
     * Outcome codes carried in WaypointResult.outcome. retryableDeathWaypointOutcome sorts them
     * into retryable and final.
     */
    public static final int WAYPOINT_RESULT_SAVED = 0;
    public static final int WAYPOINT_RESULT_UNEXPLORED = 1;
    public static final int WAYPOINT_RESULT_OUT_OF_BOUNDS = 2;
    public static final int WAYPOINT_RESULT_LIMIT = 3;
    public static final int WAYPOINT_RESULT_COOLDOWN = 4;
    public static final int WAYPOINT_RESULT_INVALID = 5;
    public static final int DEATH_WAYPOINT_RETRY_INTERVAL_TICKS = 12;
    public static final int DEATH_WAYPOINT_MAX_ATTEMPTS = 10;
    public static final String WAYPOINT_KIND_PERSONAL = "personal";
    public static final String WAYPOINT_KIND_DEATH = "death";

    /**
     * Fixed palette of packed color ints. Entry 0 is the fallback used by normalizeWaypointColor.
     */
    private static final int[] WAYPOINT_COLORS = {
            -864143,
            -10298982,
            -10298902,
            -1479839,
            -3634446,
            -9262611,
            -943531,
            -1446681,
    };

    private CultivationMapPackets() {
    }

    public static int waypointPaletteSize() {
        return WAYPOINT_COLORS.length;
    }

    /**
     * floorMod wraps any index into the palette, including negative ones. With 8 entries, index -1
     * gives entry 7 and index 9 gives entry 1.
     */
    public static int waypointPaletteColor(int index) {
        return WAYPOINT_COLORS[Math.floorMod(index, WAYPOINT_COLORS.length)];
    }

    /**
     * Linear scan for an exact match. Any color not in the palette, such as 0, is replaced by the
     * first palette entry rather than rejected.
     */
    public static int normalizeWaypointColor(int color) {
        for (int allowed : WAYPOINT_COLORS) {
            if (allowed == color) return color;
        }
        return WAYPOINT_COLORS[0];
    }

    /**
     * Calling equals on the constant makes a null kind valid input. Only the exact, case-sensitive
     * string "death" survives; null, "Death" or any other string becomes "personal".
     */
    public static String normalizeWaypointKind(String kind) {
        return WAYPOINT_KIND_DEATH.equals(kind)
                ? WAYPOINT_KIND_DEATH
                : WAYPOINT_KIND_PERSONAL;
    }

    /**
     * INVALID, UNEXPLORED and COOLDOWN count as retryable. SAVED, OUT_OF_BOUNDS and LIMIT return
     * false.
     */
    public static boolean retryableDeathWaypointOutcome(int outcome) {
        return outcome == WAYPOINT_RESULT_INVALID
                || outcome == WAYPOINT_RESULT_UNEXPLORED
                || outcome == WAYPOINT_RESULT_COOLDOWN;
    }

    public record Request(boolean fullHistory) implements CustomPacketPayload {
        public static final Type<Request> TYPE = new Type<>(
                Identifier.fromNamespaceAndPath("martialarts", "cultivation_map_request"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Request> CODEC = StreamCodec.composite(
                ByteBufCodecs.BOOL,Request::fullHistory, Request::new);
        @Override public Type<? extends CustomPacketPayload> type() {return TYPE;}
    }

    /**
     * One map tile per chunk: chunk coordinates as VarInts, a fixed four-byte color, a biome
     * string of at most 128 characters, and terrain samples packed into two longs.
     */
    public record Tile(int chunkX, int chunkZ, int color, String biome, long samplesLow, long samplesHigh) {
        public static final StreamCodec<RegistryFriendlyByteBuf, Tile> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT,Tile::chunkX,ByteBufCodecs.VAR_INT,Tile::chunkZ,
                ByteBufCodecs.INT,Tile::color,ByteBufCodecs.stringUtf8(128),Tile::biome,
                ByteBufCodecs.LONG,Tile::samplesLow,ByteBufCodecs.LONG,Tile::samplesHigh,Tile::new);
        /**
         * Unpacks one sample from the two packed longs by delegating to CultivationMapTerrain.get
         * with the given index.
         */
        public int sample(int index) {
            return CultivationMapTerrain.get(samplesLow, samplesHigh, index);
        }
    }

    /** A chunk that is no longer part of the explored map. */
    public record RemovedTile(int chunkX, int chunkZ) {
        public static final StreamCodec<RegistryFriendlyByteBuf, RemovedTile> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, RemovedTile::chunkX,
                ByteBufCodecs.VAR_INT, RemovedTile::chunkZ,
                RemovedTile::new);
    }

    /**
     * A labelled map marker. kind is limited to 32 characters and label to 128. The translatable
     * flag travels with the label.
     */
    public record Marker(String kind, String label, boolean translatable, int x, int y, int z) {
        public static final StreamCodec<RegistryFriendlyByteBuf, Marker> CODEC = StreamCodec.composite(
                ByteBufCodecs.stringUtf8(32),Marker::kind,ByteBufCodecs.stringUtf8(128),Marker::label,
                ByteBufCodecs.BOOL,Marker::translatable,ByteBufCodecs.VAR_INT,Marker::x,
                ByteBufCodecs.VAR_INT,Marker::y,ByteBufCodecs.VAR_INT,Marker::z,Marker::new);
    }

    /** A pin is an integer X/Z only. */
    public record Waypoint(String id, String name, int color, int x, int z, boolean visible,
                           String kind) {
        /**
         * id allows 36 characters and kind 16. The color is sent as a raw int, and this codec does
         * not check it against the palette.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Waypoint> CODEC = StreamCodec.composite(
                ByteBufCodecs.stringUtf8(36), Waypoint::id,
                ByteBufCodecs.stringUtf8(MAX_WAYPOINT_NAME), Waypoint::name,
                ByteBufCodecs.INT, Waypoint::color,
                ByteBufCodecs.VAR_INT, Waypoint::x,
                ByteBufCodecs.VAR_INT, Waypoint::z,
                ByteBufCodecs.BOOL, Waypoint::visible,
                ByteBufCodecs.stringUtf8(16), Waypoint::kind,
                Waypoint::new);

        /**
         * Shorter form that always creates a personal waypoint.
         */
        public Waypoint(String id, String name, int color, int x, int z, boolean visible) {
            this(id, name, color, x, z, visible, WAYPOINT_KIND_PERSONAL);
        }

        /**
         * Because the codec builds instances through Waypoint::new, a received kind is normalized
         * here as well.
         */
        public Waypoint {
            kind = normalizeWaypointKind(kind);
        }

        /**
         * True only when the normalized kind is "death".
         */
        public boolean death() {
            return WAYPOINT_KIND_DEATH.equals(kind);
        }
    }

    /** Whole-list waypoint state. */
    public record WaypointState(boolean globallyVisible, List<Waypoint> waypoints) {
        public static final StreamCodec<RegistryFriendlyByteBuf, WaypointState> CODEC = StreamCodec.composite(
                ByteBufCodecs.BOOL, WaypointState::globallyVisible,
                Waypoint.CODEC.apply(ByteBufCodecs.list(MAX_WAYPOINTS)), WaypointState::waypoints,
                WaypointState::new);

        /**
         * List.copyOf stores an unmodifiable copy, so later changes to the caller's list do not
         * leak into the record. It throws on a null list or null elements.
         */
        public WaypointState {
            waypoints = List.copyOf(waypoints);
        }
    }

    /**
     * The complete map state for one dimension, tagged with a revision number and the fullHistory
     * flag.
     */
    public record Snapshot(String dimension,int revision,boolean fullHistory,
                           List<Tile> tiles,List<Marker> markers,
                           WaypointState waypointState) implements CustomPacketPayload {
        public static final Type<Snapshot> TYPE = new Type<>(
                Identifier.fromNamespaceAndPath("martialarts","cultivation_map_snapshot"));
        public static final StreamCodec<RegistryFriendlyByteBuf,Snapshot> CODEC = StreamCodec.composite(
                ByteBufCodecs.stringUtf8(128),Snapshot::dimension,ByteBufCodecs.VAR_INT,Snapshot::revision,
                ByteBufCodecs.BOOL,Snapshot::fullHistory,
                Tile.CODEC.apply(ByteBufCodecs.list(MAX_TILES)),Snapshot::tiles,
                Marker.CODEC.apply(ByteBufCodecs.list(MAX_MARKERS)),Snapshot::markers,
                WaypointState.CODEC,Snapshot::waypointState,Snapshot::new);

        public Snapshot {
            tiles = List.copyOf(tiles); markers = List.copyOf(markers);
            // A null waypoint state becomes a globally visible empty one, so the codec, which
            // cannot encode null, always has a value to write.
            waypointState = waypointState == null ? new WaypointState(true, List.of()) : waypointState;
        }
        @Override public Type<? extends CustomPacketPayload> type() {return TYPE;}
    }

    /**
     * An incremental update. Tiles are added or replaced, removedTiles are dropped, and it carries
     * the current markers and waypoint state.
     */
    public record Delta(String dimension,int revision,List<Tile> tiles,
                        List<RemovedTile> removedTiles,List<Marker> markers,
                        WaypointState waypointState)
            implements CustomPacketPayload {
        public static final Type<Delta> TYPE = new Type<>(
                Identifier.fromNamespaceAndPath("martialarts","cultivation_map_delta"));

        public static final StreamCodec<RegistryFriendlyByteBuf,Delta> CODEC = StreamCodec.composite(
                ByteBufCodecs.stringUtf8(128),Delta::dimension,ByteBufCodecs.VAR_INT,Delta::revision,
                Tile.CODEC.apply(ByteBufCodecs.list(MAX_DELTA_TILES)),Delta::tiles,
                RemovedTile.CODEC.apply(ByteBufCodecs.list(MAX_DELTA_TILES)),Delta::removedTiles,
                Marker.CODEC.apply(ByteBufCodecs.list(MAX_MARKERS)),Delta::markers,
                WaypointState.CODEC,Delta::waypointState,Delta::new);

        public Delta {
            tiles = List.copyOf(tiles);
            removedTiles = List.copyOf(removedTiles);
            markers = List.copyOf(markers);
            // Same null default as Snapshot, so the WaypointState codec always has a value to
            // write.
            waypointState = waypointState == null ? new WaypointState(true, List.of()) : waypointState;
        }

        /**
         * Convenience form for updates that remove nothing; it passes an empty removed-tile list.
         */
        public Delta(String dimension,int revision,List<Tile> tiles,List<Marker> markers,
                     WaypointState waypointState) {
            this(dimension,revision,tiles,List.of(),markers,waypointState);
        }

        @Override public Type<? extends CustomPacketPayload> type() {return TYPE;}
    }

    /**
     * requestId is also a field of WaypointResult. The name is limited to MAX_WAYPOINT_NAME
     * characters and the kind to 16.
     */
    public record AddWaypoint(int requestId, String name, int color, int x, int z,
                              String kind) implements CustomPacketPayload {
        public static final Type<AddWaypoint> TYPE = new Type<>(
                Identifier.fromNamespaceAndPath("martialarts", "cultivation_map_waypoint_add"));
        public static final StreamCodec<RegistryFriendlyByteBuf, AddWaypoint> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, AddWaypoint::requestId,
                ByteBufCodecs.stringUtf8(MAX_WAYPOINT_NAME), AddWaypoint::name,
                ByteBufCodecs.INT, AddWaypoint::color,
                ByteBufCodecs.VAR_INT, AddWaypoint::x,
                ByteBufCodecs.VAR_INT, AddWaypoint::z,
                ByteBufCodecs.stringUtf8(16), AddWaypoint::kind,
                AddWaypoint::new);

        public AddWaypoint(int requestId, String name, int color, int x, int z) {
            this(requestId, name, color, x, z, WAYPOINT_KIND_PERSONAL);
        }

        /**
         * Only the kind is normalized here. The color and coordinates pass through unchanged.
         */
        public AddWaypoint {
            kind = normalizeWaypointKind(kind);
        }

        @Override public Type<? extends CustomPacketPayload> type() {return TYPE;}
    }

    public record WaypointResult(int requestId, int outcome, String waypointId, String name,
                                 int x, int z) implements CustomPacketPayload {
        public static final Type<WaypointResult> TYPE = new Type<>(
                Identifier.fromNamespaceAndPath("martialarts", "cultivation_map_waypoint_result"));
        public static final StreamCodec<RegistryFriendlyByteBuf, WaypointResult> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, WaypointResult::requestId,
                ByteBufCodecs.VAR_INT, WaypointResult::outcome,
                ByteBufCodecs.stringUtf8(36), WaypointResult::waypointId,
                ByteBufCodecs.stringUtf8(MAX_WAYPOINT_NAME), WaypointResult::name,
                ByteBufCodecs.VAR_INT, WaypointResult::x,
                ByteBufCodecs.VAR_INT, WaypointResult::z,
                WaypointResult::new);

        /**
         * Null id or name becomes an empty string, so the string codecs always have a value to
         * write. A failed outcome can therefore be built without an id.
         */
        public WaypointResult {
            waypointId = waypointId == null ? "" : waypointId;
            name = name == null ? "" : name;
        }

        @Override public Type<? extends CustomPacketPayload> type() {return TYPE;}
    }

    /**
     * The action is one of the WAYPOINT_* action codes and id names the target waypoint, up to 36
     * characters. The visible flag is sent with every action.
     */
    public record EditWaypoint(int action, String id, boolean visible)
            implements CustomPacketPayload {
        public static final Type<EditWaypoint> TYPE = new Type<>(
                Identifier.fromNamespaceAndPath("martialarts","cultivation_map_waypoint_edit"));
        public static final StreamCodec<RegistryFriendlyByteBuf,EditWaypoint> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT,EditWaypoint::action,ByteBufCodecs.stringUtf8(36),EditWaypoint::id,
                ByteBufCodecs.BOOL,EditWaypoint::visible,EditWaypoint::new);
        @Override public Type<? extends CustomPacketPayload> type() {return TYPE;}
    }
}
