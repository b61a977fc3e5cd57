/*
 * Keeps one persistent store per server of small-world state: cells allocated per source with
 * per-type index counters, active sessions, players' return origins, player and source cooldowns,
 * and queued trial rewards. Records hold each entry immutably. Their compact constructors clamp
 * fields into range, and their with-style methods return new copies that callers pass back through
 * updateCell or updateSession to replace the stored entry. Each mutator that changes state calls
 * setDirty so the save system writes the store. Each map has a size cap, enforced when adding and,
 * through boundedMap, by the codec on load and save.
 */
package com.jalvilix.martialarts.worldgen.smallworld;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import org.jspecify.annotations.Nullable;

/** Durable generation, player, return and occupancy state for small worlds. */
public final class SmallWorldData extends SavedData {
    /**
     * Cap on stored cells; allocateCell returns null once it is reached, and the cells codec
     * errors beyond it.
     */
    public static final int MAX_CELLS = 16_384;
    /**
     * Per-cell cap on resource nodes; the Cell constructor keeps only the first 64 nodes of a
     * longer list.
     */
    public static final int MAX_NODES_PER_CELL = 64;
    /**
     * Cap shared by the player and source cooldown maps, each counted separately.
     */
    public static final int MAX_COOLDOWNS = 65_536;
    /**
     * Cap on distinct players with queued trial rewards; queueTrialReward refuses new players once
     * it is reached.
     */
    public static final int MAX_PENDING_REWARDS = 4_096;
    /**
     * Cap on tracked trial echoes per session; the Session constructor and withWave keep at most
     * six distinct identities.
     */
    public static final int MAX_TRIAL_ECHOES_PER_WAVE = 6;

    /**
     * Accepts only canonical UUID strings in both directions, so decoded keys and participant
     * lists match the form produced by UUID.toString, which hasParticipant and the player lookups
     * compare against.
     */
    private static final Codec<String> UUID_KEY = Codec.sizeLimitedString(36)
            .flatXmap(SmallWorldData::canonicalUuid, SmallWorldData::canonicalUuid);
    /**
     * Source ids of up to 640 characters; blank values fail decoding, while encoding passes any
     * value through.
     */
    private static final Codec<String> SOURCE_KEY = Codec.sizeLimitedString(640).flatXmap(
            value -> value != null && !value.isBlank()
                    ? DataResult.success(value)
                    : DataResult.error(() -> "small-world source key is blank"),
            DataResult::success);
    /**
     * Session ids use the same canonical UUID check as player keys.
     */
    private static final Codec<String> SESSION_KEY = Codec.sizeLimitedString(36)
            .flatXmap(SmallWorldData::canonicalUuid, SmallWorldData::canonicalUuid);
    /**
     * Type ids must resolve through SmallWorldType.byId when decoded, which lets the type()
     * accessors call orElseThrow on loaded entries; encoding does not check.
     */
    private static final Codec<String> TYPE_KEY = Codec.sizeLimitedString(48).flatXmap(
            value -> SmallWorldType.byId(value).isPresent()
                    ? DataResult.success(value)
                    : DataResult.error(() -> "unknown small-world type: " + value),
            DataResult::success);

    /**
     * One stored resource node: a packed block position and the block state recorded for it.
     */
    public record ResourceNode(long packedPos, BlockState originalState) {
        public static final Codec<ResourceNode> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.LONG.fieldOf("pos").forGetter(ResourceNode::packedPos),
                BlockState.CODEC.fieldOf("state").forGetter(ResourceNode::originalState)
        ).apply(instance, ResourceNode::new));
    }

    /**
     * Generated area bound to one source id and identified within its type by cellIndex;
     * initialized fills in the sanctuary and node list, and renewed moves nextRenewalAt on.
     */
    public record Cell(String sourceId, String typeId, long cellIndex, int tier, long sanctuaryPos,
            boolean initialized, long nextRenewalAt, List<ResourceNode> resourceNodes) {
        /**
         * Absent optional fields give an uninitialized tier-1 cell with no nodes and zero times; a
         * tier outside 1 to 3 fails decoding.
         */
        public static final Codec<Cell> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                SOURCE_KEY.fieldOf("source").forGetter(Cell::sourceId),
                TYPE_KEY.fieldOf("type").forGetter(Cell::typeId),
                Codec.LONG.fieldOf("cell").forGetter(Cell::cellIndex),
                Codec.intRange(1, 3).optionalFieldOf("tier", 1).forGetter(Cell::tier),
                Codec.LONG.optionalFieldOf("sanctuary", 0L).forGetter(Cell::sanctuaryPos),
                Codec.BOOL.optionalFieldOf("initialized", false).forGetter(Cell::initialized),
                Codec.LONG.optionalFieldOf("next_renewal", 0L).forGetter(Cell::nextRenewalAt),
                ResourceNode.CODEC.listOf(0, MAX_NODES_PER_CELL + 1)
                        .optionalFieldOf("resource_nodes", List.of()).forGetter(Cell::resourceNodes)
        ).apply(instance, Cell::new));

        /**
         * Clamps instead of rejecting, so directly built and decoded cells share the same ranges:
         * a tier of 5 becomes 3, a negative cellIndex or renewal time becomes 0, and a null node
         * list becomes empty. The node list is copied with List.copyOf, so later changes to the
         * caller's list do not reach the cell.
         */
        public Cell {
            if (cellIndex < 0L) cellIndex = 0L;
            tier = Math.max(1, Math.min(3, tier));
            nextRenewalAt = Math.max(0L, nextRenewalAt);
            resourceNodes = resourceNodes == null ? List.of() : List.copyOf(resourceNodes.subList(0,
                    Math.min(resourceNodes.size(), MAX_NODES_PER_CELL)));
        }

        /**
         * Throws NoSuchElementException if typeId names no known type; decoding rules that case
         * out for loaded cells.
         */
        public SmallWorldType type() {
            return SmallWorldType.byId(typeId).orElseThrow();
        }

        /**
         * Returns a copy marked initialized with the given sanctuary, nodes and renewal time; a
         * negative time becomes 0, and the constructor trims the nodes to 64.
         */
        public Cell initialized(long sanctuary, List<ResourceNode> nodes, long nextAt) {
            return new Cell(sourceId, typeId, cellIndex, tier, sanctuary, true,
                    Math.max(0L, nextAt), nodes);
        }

        /**
         * Returns a copy with only the renewal time changed, keeping the existing nodes and
         * initialized flag.
         */
        public Cell renewed(long nextAt) {
            return new Cell(sourceId, typeId, cellIndex, tier, sanctuaryPos, initialized,
                    Math.max(0L, nextAt), resourceNodes);
        }
    }

    /**
     * Where to send a player back to: dimension, position and facing, plus the session, type and
     * cell they entered, when they entered, and when the stay expires.
     */
    public record ReturnOrigin(String sessionId, String typeId, String sourceDimension, double x,
            double y, double z, float yaw, float pitch, long enteredAt, long expiresAt,
            long cellIndex) {
        /**
         * Yaw and pitch default to 0 when absent; every other field is required.
         */
        public static final Codec<ReturnOrigin> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                SESSION_KEY.fieldOf("session").forGetter(ReturnOrigin::sessionId),
                TYPE_KEY.fieldOf("type").forGetter(ReturnOrigin::typeId),
                Codec.sizeLimitedString(192).fieldOf("source_dimension").forGetter(ReturnOrigin::sourceDimension),
                Codec.DOUBLE.fieldOf("x").forGetter(ReturnOrigin::x),
                Codec.DOUBLE.fieldOf("y").forGetter(ReturnOrigin::y),
                Codec.DOUBLE.fieldOf("z").forGetter(ReturnOrigin::z),
                Codec.FLOAT.optionalFieldOf("yaw", 0F).forGetter(ReturnOrigin::yaw),
                Codec.FLOAT.optionalFieldOf("pitch", 0F).forGetter(ReturnOrigin::pitch),
                Codec.LONG.fieldOf("entered_at").forGetter(ReturnOrigin::enteredAt),
                Codec.LONG.fieldOf("expires_at").forGetter(ReturnOrigin::expiresAt),
                Codec.LONG.fieldOf("cell").forGetter(ReturnOrigin::cellIndex)
        ).apply(instance, ReturnOrigin::new));

        /**
         * Keeps times non-negative and ordered: entered 100 with expires 50 gives expiresAt 100,
         * and a negative cellIndex becomes 0.
         */
        public ReturnOrigin {
            enteredAt = Math.max(0L, enteredAt);
            expiresAt = Math.max(enteredAt, expiresAt);
            cellIndex = Math.max(0L, cellIndex);
        }

        /**
         * Throws when typeId is unknown, as Cell.type does.
         */
        public SmallWorldType type() {
            return SmallWorldType.byId(typeId).orElseThrow();
        }
    }

    /**
     * One run of a small world for up to four participants: wave progress, completion, which
     * participants were rewarded, a two-bit warning mask and the trial echoes currently tracked.
     * trialEchoAuthorityKnown is set to true by withWave and markCompleted and is otherwise
     * carried over unchanged.
     */
    public record Session(String sessionId, String sourceId, String typeId, long cellIndex, int tier,
            long startedAt, long expiresAt, List<String> participants, int wave, boolean completed,
            List<String> rewardedParticipants, int warningMask, List<String> trialEchoes,
            boolean trialEchoAuthorityKnown) {
        /**
         * The list fields carry size limits on decode, and the constructor then trims them further
         * to four participants, four rewarded ids and six echoes.
         */
        public static final Codec<Session> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                SESSION_KEY.fieldOf("id").forGetter(Session::sessionId),
                SOURCE_KEY.fieldOf("source").forGetter(Session::sourceId),
                TYPE_KEY.fieldOf("type").forGetter(Session::typeId),
                Codec.LONG.fieldOf("cell").forGetter(Session::cellIndex),
                Codec.intRange(1, 3).optionalFieldOf("tier", 1).forGetter(Session::tier),
                Codec.LONG.fieldOf("started_at").forGetter(Session::startedAt),
                Codec.LONG.fieldOf("expires_at").forGetter(Session::expiresAt),
                UUID_KEY.listOf(1, 5)
                        .fieldOf("participants").forGetter(Session::participants),
                Codec.intRange(0, 4).optionalFieldOf("wave", 0)
                        .forGetter(Session::wave),
                Codec.BOOL.optionalFieldOf("completed", false).forGetter(Session::completed),
                UUID_KEY.listOf(0, 5)
                        .optionalFieldOf("rewarded", List.of()).forGetter(Session::rewardedParticipants),
                Codec.intRange(0, 3).optionalFieldOf("warning_mask", 0).forGetter(Session::warningMask),
                UUID_KEY.listOf(0, MAX_TRIAL_ECHOES_PER_WAVE + 1)
                        .optionalFieldOf("trial_echoes", List.of()).forGetter(Session::trialEchoes),
                Codec.BOOL.optionalFieldOf("trial_echo_authority_known", false)
                        .forGetter(Session::trialEchoAuthorityKnown)
        ).apply(instance, Session::new));

        /**
         * Clamps rather than rejects: wave to 0..4, warningMask to 0..3, tier to 1..3, and times
         * to non-negative with expiresAt no earlier than startedAt. Participant and rewarded lists
         * keep their first four entries. Echoes drop duplicates before keeping six, so eight ids
         * containing two repeats keep the six distinct ones in order.
         */
        public Session {
            cellIndex = Math.max(0L, cellIndex);
            tier = Math.max(1, Math.min(3, tier));
            startedAt = Math.max(0L, startedAt);
            expiresAt = Math.max(startedAt, expiresAt);
            participants = participants == null ? List.of()
                    : List.copyOf(participants.subList(0, Math.min(participants.size(), 4)));
            rewardedParticipants = rewardedParticipants == null ? List.of()
                    : List.copyOf(rewardedParticipants.subList(0, Math.min(
                            rewardedParticipants.size(), 4)));
            trialEchoes = trialEchoes == null
                    ? List.of()
                    : trialEchoes.stream().distinct().limit(MAX_TRIAL_ECHOES_PER_WAVE).toList();
            wave = Math.max(0, Math.min(4, wave));
            warningMask = Math.max(0, Math.min(0b11, warningMask));
        }

        /**
         * Throws when typeId is unknown.
         */
        public SmallWorldType type() {
            return SmallWorldType.byId(typeId).orElseThrow();
        }

        /**
         * Compares canonical strings, so it matches only participants stored in UUID.toString
         * form; a null id throws.
         */
        public boolean hasParticipant(UUID playerId) {
            return participants.contains(playerId.toString());
        }

        /**
         * Starts a wave. Duplicates are dropped before the six-echo limit so repeated ids do not
         * use up slots. The echo list is replaced rather than merged, and authority is marked
         * known. A nextWave outside 0..4 is clamped by the constructor.
         */
        public Session withWave(int nextWave, List<UUID> echoes) {
            List<String> identities = echoes == null
                    ? List.of()
                    : echoes.stream().distinct()
                            .limit(MAX_TRIAL_ECHOES_PER_WAVE)
                            .map(UUID::toString)
                            .toList();
            return new Session(sessionId, sourceId, typeId, cellIndex,
                    tier, startedAt, expiresAt, participants, nextWave, completed,
                    rewardedParticipants, warningMask, identities, true);
        }

        /** Re-establishes the tracked echo list for the given wave. */
        public Session recoverTrialEchoAuthority(int recoveredWave, List<UUID> echoes) {
            // Gives the same result as withWave: the given list replaces whatever was tracked
            // before.
            return withWave(recoveredWave, echoes);
        }

        /**
         * Returns this same instance when the echo is null or not tracked; confirmTrialEchoRemoved
         * compares by identity to detect that nothing changed.
         */
        public Session withoutTrialEcho(UUID echoId) {
            if (echoId == null || !trialEchoes.contains(echoId.toString())) {
                return this;
            }
            List<String> retained = trialEchoes.stream()
                    .filter(identity -> !identity.equals(echoId.toString()))
                    .toList();
            return new Session(sessionId, sourceId, typeId, cellIndex, tier, startedAt,
                    expiresAt, participants, wave, completed, rewardedParticipants,
                    warningMask, retained, trialEchoAuthorityKnown);
        }

        /**
         * Math.max together with the constructor's clamp sets wave to exactly 4; the echo list is
         * cleared and authority is marked known.
         */
        public Session markCompleted() {
            return new Session(sessionId, sourceId, typeId, cellIndex, tier, startedAt,
                    expiresAt, participants, Math.max(4, wave),
                    true, rewardedParticipants, warningMask, List.of(), true);
        }

        /** Marks the session completed and keeps only the stranded travelers as participants. */
        public Session recoveryOnly(List<UUID> stranded) {
            // Only the first four stranded ids are kept; wave, rewarded ids and the warning mask
            // carry over while echoes are cleared.
            List<String> retained = stranded.stream()
                    .limit(4)
                    .map(UUID::toString)
                    .toList();
            if (retained.isEmpty()) {
                throw new IllegalArgumentException(
                        "Recovery session requires at least one stranded traveler");
            }
            return new Session(sessionId, sourceId, typeId, cellIndex, tier, startedAt,
                    expiresAt, retained, wave, true, rewardedParticipants, warningMask,
                    List.of(), trialEchoAuthorityKnown);
        }

        /**
         * A player already rewarded returns this unchanged. The constructor keeps only the first
         * four rewarded ids, so an addition beyond four is dropped from the result.
         */
        public Session rewarded(UUID playerId) {
            if (rewardedParticipants.contains(playerId.toString())) return this;
            List<String> values = new ArrayList<>(rewardedParticipants);
            values.add(playerId.toString());
            return new Session(sessionId, sourceId, typeId, cellIndex, tier, startedAt,
                    expiresAt, participants, wave, completed, values, warningMask,
                    trialEchoes, trialEchoAuthorityKnown);
        }

        /**
         * Returns true for an empty participant list, since allMatch holds on an empty stream.
         */
        public boolean allParticipantsRewarded() {
            return participants.stream().allMatch(rewardedParticipants::contains);
        }

        /**
         * ORs the bit into the mask, and the constructor clamps the result to 0..3; mask 1 with
         * bit 2 gives 3.
         */
        public Session warned(int bit) {
            return new Session(sessionId, sourceId, typeId, cellIndex, tier, startedAt,
                    expiresAt, participants, wave, completed, rewardedParticipants,
                    warningMask | bit, trialEchoes, trialEchoAuthorityKnown);
        }
    }

    /**
     * Each map codec applies boundedMap in both directions, so a map over its cap is an error on
     * load and on save rather than being trimmed.
     */
    private static final Codec<Map<String, Cell>> CELLS_CODEC = Codec.unboundedMap(SOURCE_KEY, Cell.CODEC)
            .flatXmap(values -> boundedMap(values, MAX_CELLS, "cell"), values -> boundedMap(values, MAX_CELLS, "cell"));
    private static final Codec<Map<String, ReturnOrigin>> ORIGINS_CODEC = Codec.unboundedMap(UUID_KEY, ReturnOrigin.CODEC)
            .flatXmap(values -> boundedMap(values, 64, "origin"),
                    values -> boundedMap(values, 64, "origin"));
    private static final Codec<Map<String, Session>> SESSIONS_CODEC = Codec.unboundedMap(SESSION_KEY, Session.CODEC)
            .flatXmap(values -> boundedMap(values, 16, "session"),
                    values -> boundedMap(values, 16, "session"));
    /**
     * Keys of up to 768 characters cover both player keys (a UUID and a type id joined by '|') and
     * source ids.
     */
    private static final Codec<Map<String, Long>> COOLDOWNS_CODEC = Codec.unboundedMap(Codec.sizeLimitedString(768), Codec.LONG)
            .flatXmap(values -> boundedMap(values, MAX_COOLDOWNS, "cooldown"),
                    values -> boundedMap(values, MAX_COOLDOWNS, "cooldown"));
    /**
     * One next-index counter per type, capped at the number of types.
     */
    private static final Codec<Map<String, Long>> NEXT_CELLS_CODEC = Codec.unboundedMap(TYPE_KEY, Codec.LONG)
            .flatXmap(values -> boundedMap(values, SmallWorldType.values().length, "cell counter"),
                    values -> boundedMap(values, SmallWorldType.values().length, "cell counter"));
    /**
     * Per-player counts of 1 to 16 match the limit in queueTrialReward; consumeTrialReward removes
     * an entry instead of storing 0, which would fall outside this range.
     */
    private static final Codec<Map<String, Integer>> REWARDS_CODEC = Codec.unboundedMap(UUID_KEY, Codec.intRange(1, 16))
            .flatXmap(values -> boundedMap(values, MAX_PENDING_REWARDS, "pending reward"),
                    values -> boundedMap(values, MAX_PENDING_REWARDS, "pending reward"));
    /**
     * All seven maps are optional and default to empty; decoding goes through the private
     * constructor, which copies them into mutable maps and rebuilds the cell index.
     */
    public static final Codec<SmallWorldData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            CELLS_CODEC.optionalFieldOf("cells", Map.of()).forGetter(data -> data.cells),
            ORIGINS_CODEC.optionalFieldOf("origins", Map.of()).forGetter(data -> data.origins),
            SESSIONS_CODEC.optionalFieldOf("sessions", Map.of()).forGetter(data -> data.sessions),
            COOLDOWNS_CODEC.optionalFieldOf("player_cooldowns", Map.of()).forGetter(data -> data.playerCooldowns),
            COOLDOWNS_CODEC.optionalFieldOf("source_cooldowns", Map.of()).forGetter(data -> data.sourceCooldowns),
            NEXT_CELLS_CODEC.optionalFieldOf("next_cells", Map.of()).forGetter(data -> data.nextCells),
            REWARDS_CODEC.optionalFieldOf("pending_trial_rewards", Map.of()).forGetter(data -> data.pendingTrialRewards)
    ).apply(instance, SmallWorldData::new));
    /**
     * Registered under martialarts:small_worlds; the no-argument constructor supplies the empty
     * store when none has been saved.
     */
    public static final SavedDataType<SmallWorldData> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("martialarts", "small_worlds"),
            SmallWorldData::new,
            CODEC);

    /**
     * Cells keyed by source id; this is the map that gets saved.
     */
    private final Map<String, Cell> cells = new HashMap<>();
    /**
     * Lookup index keyed by cellIndexKey and left out of the codec; rebuilt in the constructor and
     * kept current by allocateCell and updateCell.
     */
    private final Map<String, Cell> cellsByIndex = new HashMap<>();
    /**
     * Return origins keyed by player UUID string, at most 64.
     */
    private final Map<String, ReturnOrigin> origins = new HashMap<>();
    /**
     * Sessions keyed by session id, at most 16.
     */
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Long> playerCooldowns = new HashMap<>();
    private final Map<String, Long> sourceCooldowns = new HashMap<>();
    /**
     * Next unused cell index for each type id.
     */
    private final Map<String, Long> nextCells = new HashMap<>();
    /**
     * Queued trial reward counts per player UUID string.
     */
    private final Map<String, Integer> pendingTrialRewards = new HashMap<>();

    public SmallWorldData() {}

    private SmallWorldData(Map<String, Cell> cells, Map<String, ReturnOrigin> origins,
                           Map<String, Session> sessions, Map<String, Long> playerCooldowns,
                           Map<String, Long> sourceCooldowns, Map<String, Long> nextCells,
                           Map<String, Integer> pendingTrialRewards) {
        // Each map is copied in key order up to its cap, so an over-full map keeps its
        // lexicographically smallest keys.
        copy(cells, this.cells, MAX_CELLS);
        copy(origins, this.origins, 64);
        copy(sessions, this.sessions, 16);
        copy(playerCooldowns, this.playerCooldowns, MAX_COOLDOWNS);
        copy(sourceCooldowns, this.sourceCooldowns, MAX_COOLDOWNS);
        copy(nextCells, this.nextCells, SmallWorldType.values().length);
        copy(pendingTrialRewards, this.pendingTrialRewards, MAX_PENDING_REWARDS);
        // Rebuilds the index. When two cells share a type and index, sorting by source id and
        // using putIfAbsent makes the smaller source id win, the same way on every load.
        this.cells.values().stream()
                .sorted(Comparator.comparing(Cell::sourceId))
                .forEach(cell -> cellsByIndex.putIfAbsent(cellIndexKey(cell.type(), cell.cellIndex()), cell));
    }

    /**
     * One store per server, kept in the overworld's data storage and created empty on first use.
     */
    public static SmallWorldData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    public @Nullable Cell cell(String sourceId) {
        return cells.get(sourceId);
    }

    /**
     * Returns the existing cell for a source unchanged, even if type or tier differ. Returns null
     * when 16,384 cells exist or when the type's counter has reached Long.MAX_VALUE. Otherwise the
     * counter value becomes the index, so the first cell of a type gets 0 and the counter moves to
     * 1.
     */
    public Cell allocateCell(String sourceId, SmallWorldType type, int tier) {
        Cell existing = cells.get(sourceId);
        if (existing != null) return existing;
        if (cells.size() >= MAX_CELLS) return null;
        long next = Math.max(0L, nextCells.getOrDefault(type.id(), 0L));
        if (next == Long.MAX_VALUE) return null;
        Cell created = new Cell(sourceId, type.id(), next, tier, 0L, false, 0L, List.of());
        cells.put(sourceId, created);
        // putIfAbsent keeps any cell already indexed at this slot.
        cellsByIndex.putIfAbsent(cellIndexKey(type, next), created);
        nextCells.put(type.id(), next + 1L);
        setDirty();
        return created;
    }

    /**
     * The index the next allocateCell for this type would use, clamped to non-negative.
     */
    public long nextCellIndex(SmallWorldType type) {
        return Math.max(0L, nextCells.getOrDefault(type.id(), 0L));
    }

    public @Nullable Cell cell(SmallWorldType type, long cellIndex) {
        return cellsByIndex.get(cellIndexKey(type, cellIndex));
    }

    /**
     * Sorted by cell index and then source id for a stable order; a null type gives an empty list.
     */
    public List<Cell> cellsSnapshot(SmallWorldType type) {
        if (type == null) {
            return List.of();
        }
        return cells.values().stream()
                .filter(cell -> cell.typeId().equals(type.id()))
                .sorted(Comparator.comparingLong(Cell::cellIndex).thenComparing(Cell::sourceId))
                .toList();
    }

    /**
     * Ignores cells whose source id was never allocated. Unlike allocation, this overwrites the
     * index entry, so index lookups return the new copy.
     */
    public void updateCell(Cell cell) {
        if (cell == null || !cells.containsKey(cell.sourceId())) return;
        cells.put(cell.sourceId(), cell);
        cellsByIndex.put(cellIndexKey(cell.type(), cell.cellIndex()), cell);
        setDirty();
    }

    public @Nullable Session session(String sessionId) {
        return sessions.get(sessionId);
    }

    /**
     * addSession allows one session per source, but loaded data can hold more; taking the smallest
     * session id keeps the choice stable.
     */
    public @Nullable Session sessionForSource(String sourceId) {
        return sessions.values().stream()
                .filter(session -> session.sourceId().equals(sourceId))
                .min(Comparator.comparing(Session::sessionId))
                .orElse(null);
    }

    /**
     * Picks the smallest session id when the player is listed in several sessions.
     */
    public @Nullable Session sessionForPlayer(UUID playerId) {
        return sessions.values().stream()
                .filter(session -> session.hasParticipant(playerId))
                .min(Comparator.comparing(Session::sessionId))
                .orElse(null);
    }

    public List<Session> sessionsSnapshot() {
        return sessions.values().stream().sorted(Comparator.comparing(Session::sessionId)).toList();
    }

    /**
     * Returns false for null, when 16 sessions exist, for a duplicate id, or when the source
     * already has a session.
     */
    public boolean addSession(Session session) {
        if (session == null || sessions.size() >= 16
                || sessions.containsKey(session.sessionId())
                || sessionForSource(session.sourceId()) != null) return false;
        sessions.put(session.sessionId(), session);
        setDirty();
        return true;
    }

    public void updateSession(Session session) {
        if (session == null || !sessions.containsKey(session.sessionId())) return;
        sessions.put(session.sessionId(), session);
        setDirty();
    }

    public void removeSession(String sessionId) {
        if (sessions.remove(sessionId) != null) setDirty();
    }

    public Optional<ReturnOrigin> origin(UUID playerId) {
        return Optional.ofNullable(origins.get(playerId.toString()));
    }

    /**
     * Replacing a player's origin is allowed at the cap; only new players are refused once 64 are
     * stored.
     */
    public boolean putOrigin(UUID playerId, ReturnOrigin origin) {
        String key = playerId.toString();
        if (!origins.containsKey(key) && origins.size() >= 64) return false;
        origins.put(key, origin);
        setDirty();
        return true;
    }

    public void removeOrigin(UUID playerId) {
        if (origins.remove(playerId.toString()) != null) setDirty();
    }

    public List<Map.Entry<String, ReturnOrigin>> originsSnapshot() {
        return origins.entrySet().stream().sorted(Map.Entry.comparingByKey()).toList();
    }

    /**
     * Returns 0 when no cooldown is recorded for this player and type.
     */
    public long playerReadyAt(UUID playerId, SmallWorldType type) {
        return playerCooldowns.getOrDefault(playerCooldownKey(playerId, type), 0L);
    }

    public long sourceReadyAt(String sourceId) {
        return sourceCooldowns.getOrDefault(sourceId, 0L);
    }

    /**
     * Sets the same ready time, clamped to non-negative, for each participant under this type and
     * for the source. It marks the store dirty even when the caps block every write.
     */
    public void setCooldowns(List<UUID> participants, SmallWorldType type, String sourceId, long readyAt) {
        long bounded = Math.max(0L, readyAt);
        for (UUID participant : participants) {
            // At the cap, participants without an entry are skipped. Participants that already
            // have an entry are still updated.
            if (playerCooldowns.size() >= MAX_COOLDOWNS
                    && !playerCooldowns.containsKey(playerCooldownKey(participant, type))) {
                continue;
            }
            playerCooldowns.put(playerCooldownKey(participant, type), bounded);
        }
        // Same cap rule as for players: a new source is skipped when the map is full, but an
        // existing entry is still updated.
        if (sourceCooldowns.size() < MAX_COOLDOWNS || sourceCooldowns.containsKey(sourceId)) {
            sourceCooldowns.put(sourceId, bounded);
        }
        setDirty();
    }

    /**
     * Drops entries whose ready time is at or before now, so ready 100 is removed at now 100;
     * marks dirty only when something was removed.
     */
    public void pruneExpiredCooldowns(long now) {
        int playerSize = playerCooldowns.size();
        int sourceSize = sourceCooldowns.size();
        playerCooldowns.entrySet().removeIf(entry -> entry.getValue() <= now);
        sourceCooldowns.entrySet().removeIf(entry -> entry.getValue() <= now);
        if (playerCooldowns.size() != playerSize || sourceCooldowns.size() != sourceSize) setDirty();
    }

    /**
     * Counts up to 16 per player. Once 4,096 players are queued, a new player is refused, while a
     * player already queued can still gain more: 15 becomes 16, and further calls then return
     * false.
     */
    public boolean queueTrialReward(UUID playerId) {
        String key = playerId.toString();
        int current = pendingTrialRewards.getOrDefault(key, 0);
        if (current >= 16) return false;
        if (pendingTrialRewards.size() >= MAX_PENDING_REWARDS && current == 0) return false;
        pendingTrialRewards.put(key, current + 1);
        setDirty();
        return true;
    }

    /**
     * Relies on withoutTrialEcho returning the same instance when nothing was removed, so false
     * means an unknown session, a null id, or an echo not tracked.
     */
    public boolean confirmTrialEchoRemoved(String sessionId, UUID echoId) {
        Session session = sessions.get(sessionId);
        if (session == null || echoId == null) {
            return false;
        }
        Session updated = session.withoutTrialEcho(echoId);
        if (updated == session) {
            return false;
        }
        sessions.put(sessionId, updated);
        setDirty();
        return true;
    }

    public int pendingTrialRewards(UUID playerId) {
        return pendingTrialRewards.getOrDefault(playerId.toString(), 0);
    }

    /**
     * Decrements the count and removes the entry at the last reward, so no zero count is ever
     * stored.
     */
    public boolean consumeTrialReward(UUID playerId) {
        String key = playerId.toString();
        Integer count = pendingTrialRewards.get(key);
        if (count == null || count <= 0) return false;
        if (count == 1) pendingTrialRewards.remove(key);
        else pendingTrialRewards.put(key, count - 1);
        setDirty();
        return true;
    }

    public int cellCount() {
        return cells.size();
    }

    public int sessionCount() {
        return sessions.size();
    }

    /**
     * Counts players with a stored return origin.
     */
    public int occupantCount() {
        return origins.size();
    }

    private static String playerCooldownKey(UUID playerId, SmallWorldType type) {
        return playerId + "|" + type.id();
    }

    /**
     * Negative indexes map to the same key as 0, matching the clamping in the records.
     */
    private static String cellIndexKey(SmallWorldType type, long cellIndex) {
        return type.id() + "|" + Math.max(0L, cellIndex);
    }

    /**
     * Parses and re-serializes, accepting only input equal to UUID.toString output; uppercase hex,
     * or short groups such as 0-0-0-0-0, parse but differ from that output and are rejected.
     */
    private static DataResult<String> canonicalUuid(String value) {
        if (value == null) return DataResult.error(() -> "small-world UUID is missing");
        try {
            UUID parsed = UUID.fromString(value);
            return parsed.toString().equals(value)
                    ? DataResult.success(value)
                    : DataResult.error(() -> "small-world UUID is not canonical");
        } catch (IllegalArgumentException malformed) {
            return DataResult.error(() -> "small-world UUID is malformed");
        }
    }

    /**
     * Copies the map when it is within the limit and returns an error past it; null counts as
     * empty.
     */
    private static <T> DataResult<Map<String, T>> boundedMap(Map<String, T> values, int maximum, String kind) {
        if (values == null) return DataResult.success(Map.of());
        return values.size() <= maximum
                ? DataResult.success(Map.copyOf(values))
                : DataResult.error(() -> "small-world " + kind + " map exceeds safety limit");
    }

    /**
     * Skips null keys and values; entries are taken in key order, so the cap cuts the same entries
     * each time.
     */
    private static <T> void copy(Map<String, T> source, Map<String, T> target, int maximum) {
        if (source == null) return;
        source.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .limit(maximum)
                .forEach(entry -> {
                    if (entry.getKey() != null && entry.getValue() != null) {
                        target.put(entry.getKey(), entry.getValue());
                    }
                });
    }
}
