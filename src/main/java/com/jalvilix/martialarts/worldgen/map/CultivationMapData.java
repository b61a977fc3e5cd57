/*
 * Keeps each player's explored chunks, personal waypoints and imported legacy markers per
 * dimension as world saved data. Loading runs the decoded records through the private constructor,
 * which rebuilds them into PlayerMap and DimensionMap, drops invalid, duplicate or excess entries,
 * and marks the data dirty if it dropped anything. Writing goes back through savedPlayers. Chunk,
 * waypoint and dimension changes take a fresh number from the owning player's revision counter and
 * call setDirty. Every size limit is kept by removing the first key of an insertion-ordered
 * LinkedHashMap.
 */
package com.jalvilix.martialarts.worldgen.map;

import com.jalvilix.martialarts.item.CultivatorAtlasData;
import com.jalvilix.martialarts.network.CultivationMapPackets;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/** Bounded server-side cultivation-map state, keyed by player UUID. */
public final class CultivationMapData extends SavedData {
    /**
     * Once this is reached, ensureDimension removes the earliest-inserted dimension. On load, any
     * dimensions past this count are skipped.
     */
    public static final int MAX_DIMENSIONS_PER_PLAYER = 8;
    /**
     * rememberDetailed evicts the first-inserted chunk to stay under this. Loading inserts chunks
     * oldest visit first, so after a load the evicted chunk is the oldest visited.
     */
    public static final int MAX_CHUNKS_PER_DIMENSION = 8192;
    /**
     * Markers past this limit are dropped rather than replacing older ones, both on load and in
     * importLegacy.
     */
    public static final int MAX_LEGACY_MARKERS = 64;
    /**
     * When a dimension is full, only a new death marker can be added, and only by displacing the
     * oldest existing death marker.
     */
    public static final int MAX_WAYPOINTS_PER_DIMENSION = 64;
    /**
     * clampCoordinate limits waypoint x and z to plus or minus this value.
     */
    public static final int MAX_WORLD_COORDINATE = 29999984;
    /**
     * Serialized as the canonical string form. A malformed string becomes a DataResult error
     * instead of an exception escaping the codec.
     */
    private static final Codec<UUID> UUID_CODEC = Codec.STRING.comapFlatMap(raw -> {
        try {
            return DataResult.success(UUID.fromString(raw));
        } catch (IllegalArgumentException malformed) {
            return DataResult.error(() -> "Invalid cultivation-map owner UUID: " + raw);
        }
    }, UUID::toString);

    /**
     * samplesLow and samplesHigh are only stored and compared for change detection here. visitedAt
     * sets the chunk's order when it is loaded.
     */
    public record ExploredChunk(int chunkX, int chunkZ, int color, String biome, long samplesLow,
            long samplesHigh, long visitedAt) {
        /**
         * Only x, z and color are required. Older or partial entries decode with plains, zero
         * samples and a zero visit time.
         */
        public static final Codec<ExploredChunk> CODEC = RecordCodecBuilder.create(instance -> instance
                .group(Codec.INT.fieldOf("x").forGetter(ExploredChunk::chunkX),
                        Codec.INT.fieldOf("z").forGetter(ExploredChunk::chunkZ),
                        Codec.INT.fieldOf("color").forGetter(ExploredChunk::color),
                        Codec.STRING.optionalFieldOf("biome", "minecraft:plains").forGetter(ExploredChunk::biome),
                        Codec.LONG.optionalFieldOf("samples_low", 0L).forGetter(ExploredChunk::samplesLow),
                        Codec.LONG.optionalFieldOf("samples_high", 0L).forGetter(ExploredChunk::samplesHigh),
                        Codec.LONG.optionalFieldOf("visited_at", 0L).forGetter(ExploredChunk::visitedAt))
                .apply(instance, ExploredChunk::new));

        /**
         * Builds a chunk with both sample words set to zero.
         */
        public ExploredChunk(int chunkX, int chunkZ, int color, String biome, long visitedAt) {
            this(chunkX, chunkZ, color, biome, 0, 0, visitedAt);
        }

        /**
         * Forces a fully opaque alpha, so 0x123456 becomes 0xff123456. An unparseable biome falls
         * back to plains, and a negative visit time becomes 0.
         */
        public ExploredChunk {
            biome = validIdentifier(biome) ? biome : "minecraft:plains";
            color |= 0xff000000;
            visitedAt = Math.max(0L, visitedAt);
        }

        /**
         * This packed key is used by every chunk map, and chunk and isExplored look up the same
         * key through ChunkPos.pack.
         */
        public long packed() {
            return ChunkPos.pack(chunkX, chunkZ);
        }
    }

    /** Result of recording one explored-chunk update. */
    public record RememberResult(boolean changed, ExploredChunk evicted, boolean dimensionReset) {
        /**
         * Defaults dimensionReset to false.
         */
        public RememberResult(boolean changed, ExploredChunk evicted) {
            this(changed, evicted, false);
        }

        /**
         * A shared instance returned for rejected input and for updates that carry identical data.
         */
        private static final RememberResult UNCHANGED = new RememberResult(false, null, false);
    }

    /** Server-owned personal marker placed by or for a player. */
    public record PersonalWaypoint(String id, String name, int color, int x, int z,
            boolean visible, String kind) {
        /**
         * visible defaults to true and kind to "personal" when those fields are absent.
         */
        public static final Codec<PersonalWaypoint> CODEC = RecordCodecBuilder.create(instance -> instance
                .group(Codec.STRING.fieldOf("id").forGetter(PersonalWaypoint::id),
                        Codec.STRING.fieldOf("name").forGetter(PersonalWaypoint::name),
                        Codec.INT.fieldOf("color").forGetter(PersonalWaypoint::color),
                        Codec.INT.fieldOf("x").forGetter(PersonalWaypoint::x),
                        Codec.INT.fieldOf("z").forGetter(PersonalWaypoint::z),
                        Codec.BOOL.optionalFieldOf("visible", true).forGetter(PersonalWaypoint::visible),
                        Codec.STRING.optionalFieldOf("kind", "personal").forGetter(PersonalWaypoint::kind))
                .apply(instance, PersonalWaypoint::new));

        /**
         * Defaults kind to "personal".
         */
        public PersonalWaypoint(String id, String name, int color, int x, int z,
                boolean visible) {
            this(id, name, color, x, z, visible, "personal");
        }

        /**
         * A null id becomes the empty string, which validWaypointId rejects, so such a waypoint is
         * dropped on load. The name keeps at most 32 non-control characters.
         */
        public PersonalWaypoint {
            id = id == null ? "" : id.strip();
            name = sanitize(name, 32, "Waypoint");
            color = CultivationMapPackets.normalizeWaypointColor(color);
            x = clampCoordinate(x);
            z = clampCoordinate(z);
            kind = CultivationMapPackets.normalizeWaypointKind(kind);
        }

        /**
         * Compares against the normalized kind. addWaypoint uses it to find a death marker to
         * replace.
         */
        public boolean death() {
            return "death".equals(kind);
        }
    }

    /** A marker imported from the legacy cultivator atlas. */
    public record LegacyMarker(String dimension, int x, int y, int z, String kind, String label) {
        /**
         * All six fields are required, and each is then normalized by the compact constructor.
         */
        public static final Codec<LegacyMarker> CODEC = RecordCodecBuilder.create(instance -> instance
                .group(Codec.STRING.fieldOf("dimension").forGetter(LegacyMarker::dimension),
                        Codec.INT.fieldOf("x").forGetter(LegacyMarker::x),
                        Codec.INT.fieldOf("y").forGetter(LegacyMarker::y),
                        Codec.INT.fieldOf("z").forGetter(LegacyMarker::z),
                        Codec.STRING.fieldOf("kind").forGetter(LegacyMarker::kind),
                        Codec.STRING.fieldOf("label").forGetter(LegacyMarker::label))
                .apply(instance, LegacyMarker::new));

        /**
         * An unparseable dimension falls back to the overworld. kind and label pass through
         * sanitize with their own length limits and fallbacks.
         */
        public LegacyMarker {
            dimension = validIdentifier(dimension) ? dimension : "minecraft:overworld";
            kind = sanitize(kind, 32, "landmark");
            label = sanitize(label, 128, "atlas.martialarts.kind_landmark");
        }

        /**
         * Leaves out the label, so markers at the same position and kind with different labels
         * count as one, and the first one kept wins. Example:
         * "minecraft:overworld|10|64|-5|landmark".
         */
        private String identity() {
            return dimension + '|' + x + '|' + y + '|' + z + '|' + kind;
        }
    }

    /**
     * The on-disk form of a DimensionMap. revision defaults to 0 and both lists default to empty.
     */
    private record SavedDimension(String dimension, int revision, List<ExploredChunk> chunks,
            boolean waypointsVisible, List<PersonalWaypoint> waypoints) {
        private static final Codec<SavedDimension> CODEC = RecordCodecBuilder.create(instance -> instance
                .group(Codec.STRING.fieldOf("dimension").forGetter(SavedDimension::dimension),
                        Codec.INT.optionalFieldOf("revision", 0).forGetter(SavedDimension::revision),
                        ExploredChunk.CODEC.listOf().optionalFieldOf("chunks", List.of())
                                .forGetter(SavedDimension::chunks),
                        Codec.BOOL.optionalFieldOf("waypoints_visible", true)
                                .forGetter(SavedDimension::waypointsVisible),
                        PersonalWaypoint.CODEC.listOf().optionalFieldOf("waypoints", List.of())
                                .forGetter(SavedDimension::waypoints))
                .apply(instance, SavedDimension::new));
    }

    /**
     * The on-disk form of a PlayerMap. next_revision defaults to 1.
     */
    private record SavedPlayer(UUID owner, List<SavedDimension> dimensions,
            List<LegacyMarker> legacyMarkers, int nextRevision) {
        private static final Codec<SavedPlayer> CODEC = RecordCodecBuilder.create(instance -> instance
                .group(UUID_CODEC.fieldOf("owner").forGetter(SavedPlayer::owner),
                        SavedDimension.CODEC.listOf().optionalFieldOf("dimensions", List.of())
                                .forGetter(SavedPlayer::dimensions),
                        LegacyMarker.CODEC.listOf().optionalFieldOf("legacy_markers", List.of())
                                .forGetter(SavedPlayer::legacyMarkers),
                        Codec.INT.optionalFieldOf("next_revision", 1)
                                .forGetter(SavedPlayer::nextRevision))
                .apply(instance, SavedPlayer::new));
    }

    /**
     * Decodes through the private sanitizing constructor and encodes through savedPlayers.
     */
    public static final Codec<CultivationMapData> CODEC = RecordCodecBuilder.create(instance -> instance
            .group(SavedPlayer.CODEC.listOf().optionalFieldOf("players", List.of())
                    .forGetter(CultivationMapData::savedPlayers))
            .apply(instance, CultivationMapData::new));
    /**
     * Registered under martialarts:cultivation_map, with the public no-argument constructor as the
     * empty default.
     */
    public static final SavedDataType<CultivationMapData> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("martialarts", "cultivation_map"),
            CultivationMapData::new, CODEC);

    /**
     * A HashMap has no order, so savedPlayers sorts players by UUID to give stable output.
     */
    private final Map<UUID, PlayerMap> players = new HashMap<>();

    /**
     * Used through TYPE when no saved data exists yet.
     */
    public CultivationMapData() {
    }

    /**
     * Rebuilds the live maps from decoded data. The sanitized flag records whether anything was
     * dropped, so the cleaned form is written back later.
     */
    private CultivationMapData(List<SavedPlayer> savedPlayers) {
        boolean sanitized = false;
        for (SavedPlayer saved : savedPlayers) {
            // Skips null entries, and any repeat of a UUID after its first entry.
            if (saved == null || saved.owner() == null || players.containsKey(saved.owner())) {
                sanitized = true;
                continue;
            }
            PlayerMap player = new PlayerMap();
            // Keeps the counter at 1 or above, because allocateRevision never hands out 0.
            player.nextRevision = Math.max(1, saved.nextRevision());
            for (SavedDimension dimension : saved.dimensions()) {
                // Uses break, so every dimension after the limit is skipped, including valid ones.
                if (player.dimensions.size() >= MAX_DIMENSIONS_PER_PLAYER) {
                    sanitized = true;
                    break;
                }
                // Skips unparseable dimension names and repeats of a name already loaded, keeping
                // the first.
                if (dimension == null || !validIdentifier(dimension.dimension())
                        || player.dimensions.containsKey(dimension.dimension())) {
                    sanitized = true;
                    continue;
                }
                // Negative saved revisions are clamped to 0.
                DimensionMap map = new DimensionMap(Math.max(0, dimension.revision()),
                        dimension.waypointsVisible());
                // Raises the counter past every loaded revision. Example: next_revision 3 with a
                // dimension at revision 10 gives nextRevision 11, so later changes still look
                // newer.
                player.observeRevision(map.revision);
                // Sorts a copy by visit time, then x, then z, so insertion order becomes oldest
                // visit first, which is the order eviction relies on.
                List<ExploredChunk> ordered = new ArrayList<>(dimension.chunks());
                ordered.sort(Comparator.comparingLong(ExploredChunk::visitedAt)
                        .thenComparingInt(ExploredChunk::chunkX)
                        .thenComparingInt(ExploredChunk::chunkZ));
                for (ExploredChunk chunk : ordered) {
                    if (chunk == null) {
                        sanitized = true;
                        continue;
                    }
                    // A repeated packed key overwrites the earlier chunk but keeps its original
                    // insertion position, and this does not set sanitized.
                    map.chunks.put(chunk.packed(), chunk);
                    // Trims from the head, which holds the oldest-visited chunks, until the
                    // dimension is back under the limit.
                    while (map.chunks.size() > MAX_CHUNKS_PER_DIMENSION) {
                        map.chunks.remove(map.chunks.keySet().iterator().next());
                        sanitized = true;
                    }
                }
                // Drops null waypoints, invalid ids, entries past the limit and repeated ids,
                // keeping the first occurrence of each id.
                for (PersonalWaypoint waypoint : dimension.waypoints()) {
                    if (waypoint == null || !validWaypointId(waypoint.id())
                            || map.waypoints.size() >= MAX_WAYPOINTS_PER_DIMENSION) {
                        sanitized = true;
                    } else if (map.waypoints.putIfAbsent(waypoint.id(), waypoint) != null) {
                        sanitized = true;
                    }
                }
                player.dimensions.put(dimension.dimension(), map);
            }
            // Null markers and markers past the limit set sanitized. Repeated identities are
            // ignored by putIfAbsent without setting it.
            for (LegacyMarker marker : saved.legacyMarkers()) {
                if (marker == null || player.legacyMarkers.size() >= MAX_LEGACY_MARKERS) {
                    sanitized = true;
                } else {
                    player.legacyMarkers.putIfAbsent(marker.identity(), marker);
                }
            }
            players.put(saved.owner(), player);
        }
        // Marks dirty only when input was dropped, so a clean load does not force a save.
        if (sanitized) {
            setDirty();
        }
    }

    /**
     * The data lives in the overworld's storage, so one instance covers every dimension. An empty
     * one is created if none exists.
     */
    public static CultivationMapData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /** Returns whether the chunk record changed, evicting the oldest bounded record if needed. */
    public boolean remember(UUID owner, String dimension, ExploredChunk chunk) {
        // Throws away the eviction and dimension-reset details.
        return rememberDetailed(owner, dimension, chunk).changed();
    }

    /** Returns the bounded delta caused by recording one explored chunk. */
    public RememberResult rememberDetailed(UUID owner, String dimension, ExploredChunk chunk) {
        // Rejected input never creates a player or dimension entry.
        if (owner == null || !validIdentifier(dimension) || chunk == null) {
            return RememberResult.UNCHANGED;
        }
        // This is true whenever the dimension was newly created, including a player's first visit
        // to it. Creating it may evict another dimension.
        boolean dimensionReset = ensureDimension(owner, dimension);
        PlayerMap player = players.get(owner);
        DimensionMap map = player.dimensions.get(dimension);
        ExploredChunk previous = map.chunks.get(chunk.packed());
        // visitedAt is not compared, so revisiting with the same data changes neither the stored
        // visit time nor the chunk's position in eviction order.
        if (previous != null && previous.color() == chunk.color()
                && previous.biome().equals(chunk.biome())
                && previous.samplesLow() == chunk.samplesLow()
                && previous.samplesHigh() == chunk.samplesHigh()) {
            return RememberResult.UNCHANGED; // identical data, no revision bump
        }
        ExploredChunk evicted = null;
        // Eviction happens only when a new key is added. Updating an existing chunk replaces it in
        // place and keeps its eviction position.
        if (previous == null && map.chunks.size() >= MAX_CHUNKS_PER_DIMENSION) {
            evicted = map.chunks.remove(map.chunks.keySet().iterator().next());
        }
        map.chunks.put(chunk.packed(), chunk);
        // Any real change takes a new revision from the player's counter.
        map.revision = player.allocateRevision();
        setDirty();
        return new RememberResult(true, evicted, dimensionReset);
    }

    /** Creates the dimension map if missing, evicting the oldest dimension when full; returns whether one was created. */
    public boolean ensureDimension(UUID owner, String dimension) {
        if (owner == null || !validIdentifier(dimension)) {
            return false;
        }
        // Creates the player entry as a side effect, even before any chunk is stored.
        PlayerMap player = players.computeIfAbsent(owner, ignored -> new PlayerMap());
        if (player.dimensions.containsKey(dimension)) {
            return false;
        }
        // Removes the first-inserted dimension. Reads do not reorder the map, so this is the
        // oldest created, not the least recently used.
        if (player.dimensions.size() >= MAX_DIMENSIONS_PER_PLAYER) {
            player.dimensions.remove(player.dimensions.keySet().iterator().next());
        }
        // A new dimension starts with a fresh revision and visible waypoints.
        player.dimensions.put(dimension, new DimensionMap(player.allocateRevision(), true));
        setDirty();
        return true;
    }

    public boolean hasDimension(UUID owner, String dimension) {
        return dimension(owner, dimension) != null;
    }

    /**
     * Returns 0 for an unknown player or dimension. Allocated revisions start at 1, so 0 never
     * matches a real one.
     */
    public int revision(UUID owner, String dimension) {
        DimensionMap map = dimension(owner, dimension);
        return map == null ? 0 : map.revision;
    }

    /**
     * Returns an immutable snapshot in insertion order.
     */
    public List<ExploredChunk> chunks(UUID owner, String dimension) {
        DimensionMap map = dimension(owner, dimension);
        return map == null ? List.of() : List.copyOf(map.chunks.values());
    }

    public ExploredChunk chunk(UUID owner, String dimension, int chunkX, int chunkZ) {
        DimensionMap map = dimension(owner, dimension);
        return map == null ? null : map.chunks.get(ChunkPos.pack(chunkX, chunkZ));
    }

    /** Returns remembered chunks within a clamped square radius of the center. */
    public List<ExploredChunk> nearby(UUID owner, String dimension, int centerX, int centerZ, int radius) {
        DimensionMap map = dimension(owner, dimension);
        if (map == null) {
            return List.of();
        }
        // The square half-width is clamped to 4 through 64, so a radius of 100 searches 64 and a
        // radius of 1 searches 4. The test compares each axis separately, so the area is a square,
        // not a circle.
        int bounded = Math.max(4, Math.min(64, radius));
        return map.chunks.values().stream()
                .filter(chunk -> Math.abs(chunk.chunkX() - centerX) <= bounded
                        && Math.abs(chunk.chunkZ() - centerZ) <= bounded)
                .limit(MAX_CHUNKS_PER_DIMENSION).toList();
    }

    public boolean isExplored(UUID owner, String dimension, int chunkX, int chunkZ) {
        DimensionMap map = dimension(owner, dimension);
        return map != null && map.chunks.containsKey(ChunkPos.pack(chunkX, chunkZ));
    }

    public List<PersonalWaypoint> waypoints(UUID owner, String dimension) {
        DimensionMap map = dimension(owner, dimension);
        return map == null ? List.of() : List.copyOf(map.waypoints.values());
    }

    public boolean waypointsVisible(UUID owner, String dimension) {
        DimensionMap map = dimension(owner, dimension);
        // An unknown dimension reports true, which matches the default for a newly created one.
        return map == null || map.waypointsVisible;
    }

    /** Adds a personal waypoint, only inside an already-explored chunk. */
    public PersonalWaypoint addWaypoint(UUID owner, String dimension, String name, int color,
            int x, int z) {
        // Delegates with the personal kind.
        return addWaypoint(owner, dimension, name, color, x, z,
                "personal");
    }

    /** Adds one explored-chunk marker; a death marker replaces the oldest death marker when the list is full. */
    public PersonalWaypoint addWaypoint(UUID owner, String dimension, String name, int color,
            int x, int z, String kind) {
        DimensionMap map = dimension(owner, dimension);
        // The dimension must exist and the block's chunk must be explored. `>> 4` floor-divides,
        // so x = -1 maps to chunk -1 and x = 31 to chunk 1.
        if (map == null || !map.chunks.containsKey(ChunkPos.pack(x >> 4, z >> 4))) {
            return null;
        }
        // Normalizes first, so the death check uses the same form the record stores.
        String safeKind = CultivationMapPackets.normalizeWaypointKind(kind);
        if (map.waypoints.size() >= MAX_WAYPOINTS_PER_DIMENSION
                && "death".equals(safeKind)) {
            // The first match in insertion order is the oldest-added death marker. If none exists
            // the map stays full, and the size check below returns null.
            String oldestDeath = map.waypoints.values().stream().filter(PersonalWaypoint::death)
                    .map(PersonalWaypoint::id)
                    .findFirst().orElse(null);
            if (oldestDeath != null) {
                map.waypoints.remove(oldestDeath);
            }
        }
        if (map.waypoints.size() >= MAX_WAYPOINTS_PER_DIMENSION) {
            return null;
        }
        // A random UUID string always passes validWaypointId. New waypoints always start visible.
        PersonalWaypoint waypoint = new PersonalWaypoint(UUID.randomUUID().toString(), name, color,
                x, z, true, safeKind);
        map.waypoints.put(waypoint.id(), waypoint);
        // Takes a new revision for the dimension, as every waypoint change does.
        touch(owner, map);
        setDirty();
        return waypoint;
    }

    public boolean setWaypointVisibility(UUID owner, String dimension, String id, boolean visible) {
        DimensionMap map = dimension(owner, dimension);
        if (map == null || !validWaypointId(id)) {
            return false;
        }
        PersonalWaypoint previous = map.waypoints.get(id);
        // Returns false for an unknown id or a no-op change, without taking a revision.
        if (previous == null || previous.visible() == visible) {
            return false;
        }
        // Records are immutable, so a copy replaces the old one. Putting on the same key keeps its
        // list position.
        map.waypoints.put(id, new PersonalWaypoint(previous.id(), previous.name(),
                previous.color(), previous.x(), previous.z(), visible, previous.kind()));
        touch(owner, map);
        setDirty();
        return true;
    }

    public boolean removeWaypoint(UUID owner, String dimension, String id) {
        DimensionMap map = dimension(owner, dimension);
        // Touches and saves only when something was actually removed.
        if (map == null || !validWaypointId(id) || map.waypoints.remove(id) == null) {
            return false;
        }
        touch(owner, map);
        setDirty();
        return true;
    }

    public boolean setWaypointsVisible(UUID owner, String dimension, boolean visible) {
        DimensionMap map = dimension(owner, dimension);
        // The dimension-wide toggle is separate from each waypoint's own visible flag.
        if (map == null || map.waypointsVisible == visible) {
            return false;
        }
        map.waypointsVisible = visible;
        touch(owner, map);
        setDirty();
        return true;
    }

    /** Imports only legacy marker identities not yet known, still bounded per player. */
    public int importLegacy(UUID owner, List<CultivatorAtlasData.Marker> markers) {
        // A null owner, a null list or an empty list returns 0 without creating a player entry.
        if (owner == null || markers == null || markers.isEmpty()) {
            return 0;
        }
        PlayerMap player = players.computeIfAbsent(owner, ignored -> new PlayerMap());
        int imported = 0;
        for (CultivatorAtlasData.Marker marker : markers) {
            // Uses break, so a null marker or a full list stops the import, and the remaining
            // markers are skipped.
            if (marker == null || player.legacyMarkers.size() >= MAX_LEGACY_MARKERS) {
                break;
            }
            // kind is the marker's enum constant name in lower case. The label key passes through
            // LegacyMarker's sanitize.
            LegacyMarker converted = new LegacyMarker(marker.dimension(),
                    marker.pos().getX(), marker.pos().getY(), marker.pos().getZ(),
                    marker.kind().name().toLowerCase(Locale.ROOT), marker.labelKey());
            // Only new identities count. Imports mark dirty but take no revision.
            if (player.legacyMarkers.putIfAbsent(converted.identity(), converted) == null) {
                imported++;
            }
        }
        if (imported > 0) {
            setDirty();
        }
        return imported;
    }

    public List<LegacyMarker> legacyMarkers(UUID owner, String dimension) {
        // A null or unknown owner gives an empty list.
        PlayerMap player = players.get(owner);
        if (player == null) {
            return List.of();
        }
        return player.legacyMarkers.values().stream()
                .filter(marker -> marker.dimension().equals(dimension))
                .limit(MAX_LEGACY_MARKERS).toList();
    }

    private DimensionMap dimension(UUID owner, String dimension) {
        PlayerMap player = players.get(owner);
        // Returns null when either the player or the dimension is missing.
        return player == null ? null : player.dimensions.get(dimension);
    }

    private void touch(UUID owner, DimensionMap map) {
        PlayerMap player = players.get(owner);
        if (player != null && map != null) {
            // Does nothing for an unknown owner, so the dimension keeps its revision.
            map.revision = player.allocateRevision();
        }
    }

    private List<SavedPlayer> savedPlayers() {
        // Sorts players by UUID. Each player's collections are written in LinkedHashMap order, and
        // loading later re-sorts the chunks by visit time.
        return players.entrySet().stream().sorted(Map.Entry.comparingByKey()).map(entry -> new SavedPlayer(
                entry.getKey(),
                entry.getValue().dimensions.entrySet().stream().map(dimension -> new SavedDimension(
                        dimension.getKey(), dimension.getValue().revision,
                        List.copyOf(dimension.getValue().chunks.values()),
                        dimension.getValue().waypointsVisible,
                        List.copyOf(dimension.getValue().waypoints.values()))).toList(),
                List.copyOf(entry.getValue().legacyMarkers.values()),
                entry.getValue().nextRevision)).toList();
    }

    private static boolean validIdentifier(String value) {
        // Rejects long strings before parsing. Any runtime exception from Identifier.parse counts
        // as invalid.
        if (value == null || value.length() > 128) {
            return false;
        }
        try {
            Identifier.parse(value);
            return true;
        } catch (RuntimeException malformed) {
            return false;
        }
    }

    private static String sanitize(String value, int max, String fallback) {
        if (value == null) {
            return fallback;
        }
        // Skips ISO control characters, stops once max characters are kept, then strips
        // whitespace. Example: "\tAbc  " gives "Abc". A blank result returns the fallback.
        StringBuilder out = new StringBuilder(Math.min(max, value.length()));
        for (int index = 0; index < value.length() && out.length() < max; index++) {
            char character = value.charAt(index);
            if (!Character.isISOControl(character)) {
                out.append(character);
            }
        }
        String clean = out.toString().strip();
        return clean.isBlank() ? fallback : clean;
    }

    public static boolean validWaypointId(String value) {
        // Requires exactly 36 characters, because UUID.fromString also accepts shortened
        // non-canonical forms.
        if (value == null || value.length() != 36) {
            return false;
        }
        try {
            UUID.fromString(value);
            return true;
        } catch (IllegalArgumentException malformed) {
            return false;
        }
    }

    private static int clampCoordinate(int value) {
        // Example: 40,000,000 becomes 29,999,984 and -40,000,000 becomes -29,999,984.
        return Math.max(-MAX_WORLD_COORDINATE, Math.min(MAX_WORLD_COORDINATE, value));
    }

    /**
     * Both maps keep insertion order, which decides which entry goes first when a limit is hit.
     */
    private static final class PlayerMap {
        private final LinkedHashMap<String, DimensionMap> dimensions = new LinkedHashMap<>();
        private final LinkedHashMap<String, LegacyMarker> legacyMarkers = new LinkedHashMap<>();
        private int nextRevision = 1;

        private int allocateRevision() {
            // Hands out the current value, then increments. Once the counter reaches
            // Integer.MAX_VALUE, every later call returns that same value.
            int allocated = Math.max(1, nextRevision);
            // Stops at the ceiling so the counter never wraps around.
            if (nextRevision < Integer.MAX_VALUE) {
                nextRevision++;
            }
            return allocated;
        }

        private void observeRevision(int revision) {
            // Example: with nextRevision 5, revision 9 sets it to 10 and revision 3 leaves it
            // alone. Integer.MAX_VALUE saturates the counter.
            if (revision >= nextRevision && revision < Integer.MAX_VALUE) {
                nextRevision = revision + 1;
            } else if (revision == Integer.MAX_VALUE) {
                nextRevision = Integer.MAX_VALUE;
            }
        }
    }

    private static final class DimensionMap {
        /**
         * Chunks are keyed by packed position and waypoints by id. revision is replaced on every
         * change to either.
         */
        private final LinkedHashMap<Long, ExploredChunk> chunks = new LinkedHashMap<>();
        private final LinkedHashMap<String, PersonalWaypoint> waypoints = new LinkedHashMap<>();
        private boolean waypointsVisible;
        private int revision;

        private DimensionMap(int revision, boolean waypointsVisible) {
            this.revision = revision;
            this.waypointsVisible = waypointsVisible;
        }
    }
}
