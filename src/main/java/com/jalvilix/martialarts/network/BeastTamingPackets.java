/*
 * Builds a server-side snapshot of a player's bonded beasts and answers the client's Keeper
 * actions against that snapshot. A snapshot merges ledger records with live data from any loaded
 * entity and is sent together with a fresh random nonce. Every action packet must echo that nonce,
 * so the flow is open, then snapshot, then one action, then a new snapshot with a new nonce. Two
 * static maps keyed by player UUID hold the shared state: SESSIONS keeps one nonce per player with
 * an expiry tick, and OPEN_BUDGETS keeps a token bucket that limits how often snapshots are
 * produced. The payload record constructors clamp or truncate every field, and the codecs cap
 * string and list lengths, so both sides see the same bounded values.
 */
package com.jalvilix.martialarts.network;

import com.jalvilix.martialarts.beasttaming.BeastBondLedgerData;
import com.jalvilix.martialarts.beasttaming.BeastBondState;
import com.jalvilix.martialarts.beasttaming.BeastTamingData;
import com.jalvilix.martialarts.beasttaming.BeastTamingProfiles;
import com.jalvilix.martialarts.beasttaming.BeastTamingService;
import com.jalvilix.martialarts.client.ClientHooks;
import com.jalvilix.martialarts.core.BodyHealthService;
import com.jalvilix.martialarts.core.MartialData;
import com.jalvilix.martialarts.core.ModAttachments;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Owner-scoped, bounded payloads for the server-authored Keeper ledger.
 */
public final class BeastTamingPackets {
    /**
     * Row cap for one snapshot. It is enforced by the loop in sendSnapshot, by the
     * OpenLedgerPayload constructor, by writeList, and by readList, which throws when a count is
     * above it.
     */
    public static final int MAX_BONDS = 16;

    /**
     * Entry cap shared by SESSIONS and OPEN_BUDGETS; when a new player arrives at a full map, the
     * entry with the lowest expiry or last-seen tick is evicted.
     */
    private static final int MAX_SESSIONS = 4096;
    private static final int MAX_NAME_CHARS = 64;
    private static final int MAX_SPECIES_CHARS = 192;
    private static final int MAX_DIMENSION_CHARS = 192;

    /**
     * 600 ticks, or 30 seconds at the standard 20 ticks per second; an action arriving later than
     * this is ignored.
     */
    private static final long SESSION_TICKS = 20L * 30L;
    /**
     * Token bucket that allows up to 4 snapshots back to back and restores one token every 10
     * ticks.
     */
    private static final int OPEN_BURST = 4;
    private static final long OPEN_REFILL_TICKS = 10L;
    /**
     * 2400 ticks; putOpenBudget drops any budget whose last request is older than this.
     */
    private static final long OPEN_BUDGET_STALE_TICKS = 20L * 60L * 2L;

    /**
     * Action codes on the wire. wellFormedAction accepts only 0 to 3, and the payload constructor
     * turns any other value into -1.
     */
    public static final int ACTION_REFRESH = 0;
    public static final int ACTION_CYCLE_MODE = 1;
    public static final int ACTION_RECALL = 2;
    public static final int ACTION_RELEASE = 3;

    /**
     * Bit flags that sendSnapshot ORs together; the BondRow constructor masks out every other bit.
     */
    public static final int STATUS_ACTIVE = 1;
    public static final int STATUS_LOADED = 1 << 1;
    public static final int STATUS_SAME_DIMENSION = 1 << 2;
    public static final int STATUS_INJURED = 1 << 3;

    /**
     * Capability bits built by capabilityMask from the species profile.
     */
    public static final int CAP_COMBAT = 1;
    public static final int CAP_GROUND_MOUNT = 1 << 1;
    public static final int CAP_AIR_MOUNT = 1 << 2;
    public static final int CAP_AQUATIC = 1 << 3;
    public static final int CAP_MATERIAL = 1 << 4;
    public static final int CAP_BREEDING = 1 << 5;
    public static final int CAP_TANK = 1 << 6;

    /**
     * One pending nonce per player; each new snapshot replaces it, which makes any earlier nonce
     * invalid.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    private static final Map<UUID, OpenBudget> OPEN_BUDGETS = new HashMap<>();

    private BeastTamingPackets() {
    }

    /**
     * Action packets go client to server and are handled here; ledger snapshots go server to
     * client and are handed to the client hooks.
     */
    public static void register(PayloadRegistrar registrar) {
        registrar.playToServer(LedgerActionPayload.TYPE, LedgerActionPayload.CODEC, BeastTamingPackets::handleAction);
        registrar.playToClient(
            OpenLedgerPayload.TYPE,
            OpenLedgerPayload.CODEC,
            (payload, context) -> ClientHooks.openBeastKeeper(payload, context)
        );
    }

    /**
     * Returns false for a null player, on the client side, or when the open budget is empty;
     * otherwise it spends one token and sends a snapshot.
     */
    public static boolean open(ServerPlayer player) {
        if (player == null || player.level().isClientSide()) return false;
        long now = sessionTime(player);
        if (!acquireOpenPermit(player.getUUID(), now)) return false;
        return sendSnapshot(player, now);
    }

    /**
     * Reads the ledger, profession data and realm, builds up to MAX_BONDS rows, stores a new
     * session, and sends everything in one payload; it always returns true.
     */
    private static boolean sendSnapshot(ServerPlayer player, long now) {
        MinecraftServer server = player.level().getServer();
        BeastBondLedgerData ledger = BeastBondLedgerData.get(server);
        BeastTamingData profession = BeastTamingData.get(player);
        int realm = MartialData.get(player).realm;
        int capacity = BeastBondLedgerData.capacityForRealm(realm);
        // The active set depends on the realm's capacity, so only some bonded beasts carry
        // STATUS_ACTIVE.
        Set<UUID> active = ledger.activeBeasts(player.getUUID(), capacity);
        String playerDimension = player.level().dimension().identifier().toString();

        List<BondRow> rows = new ArrayList<>();
        for (BeastBondLedgerData.BondRecord record : ledger.recordsFor(player.getUUID())) {
            // Records past the sixteenth are left out of the snapshot rather than causing an
            // error.
            if (rows.size() >= MAX_BONDS) break;
            BeastTamingProfiles.Species profile = BeastTamingProfiles.byId(record.species()).orElse(null);
            LivingEntity loaded = findLoaded(server, record.beastUuid());

            String name = record.lastKnownName();
            String dimension = record.dimension();
            long position = record.position();
            // -1 marks loyalty and health as unknown; they stay -1 unless the beast is loaded.
            int loyalty = -1;
            long health = -1L;
            long maximumHealth = -1L;
            int status = active.contains(record.beastUuid()) ? STATUS_ACTIVE : 0;
            // A loaded, living entity replaces the stored name, dimension and position with its
            // current values.
            if (loaded != null) {
                name = loaded.getDisplayName().getString();
                dimension = loaded.level().dimension().identifier().toString();
                position = loaded.blockPosition().asLong();
                health = safeHealth(BodyHealthService.sensedCurrent(loaded));
                maximumHealth = safeHealth(BodyHealthService.sensedMaximum(loaded));
                status |= STATUS_LOADED;
                // Injured only when both values are known and health is below the maximum; for
                // example 12 of 20 is injured, while a maximum of -1 never is.
                if (maximumHealth > 0L && health >= 0L && health < maximumHealth) status |= STATUS_INJURED;
                try {
                    BeastBondState state = loaded.getData(ModAttachments.BEAST_BOND);
                    loyalty = state.loyalty();
                } catch (RuntimeException ignored) {
                    // Loyalty remains explicitly unknown if the attachment read fails.
                }
            }
            // Compares dimension identifier strings, using the live dimension when the beast is
            // loaded.
            if (dimension.equals(playerDimension)) status |= STATUS_SAME_DIMENSION;

            rows.add(new BondRow(
                record.beastId(),
                name,
                record.species(),
                record.mode(),
                dimension,
                position,
                record.weight(),
                record.generation(),
                loyalty,
                health,
                maximumHealth,
                status,
                capabilityMask(profile)
            ));
        }

        // Each snapshot gets a new random nonce, and putSession overwrites the previous one, so
        // only the latest snapshot can act.
        String nonce = UUID.randomUUID().toString();
        putSession(player.getUUID(), new Session(nonce, now + SESSION_TICKS), now);
        PacketDistributor.sendToPlayer(
            player,
            new OpenLedgerPayload(
                nonce,
                realm,
                profession.mastery(),
                profession.masteryXp(),
                ledger.usedCapacity(player.getUUID()),
                capacity,
                profession.learnedSpecies().size(),
                rows
            )
        );
        return true;
    }

    /**
     * Runs on the game thread through enqueueWork. The checks run in order: session, shape,
     * ownership, rate limit, consume. Only after all of them pass does the action run and a new
     * snapshot go out.
     */
    private static void handleAction(LedgerActionPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            Session session = validSession(player, payload.sessionId());
            if (session == null) return;
            // A malformed request burns the session, so the same nonce cannot be tried again with
            // other fields.
            if (!wellFormedAction(payload)) {
                consumeSession(player, session);
                return;
            }

            UUID beastId = null;
            // Refresh needs no beast. Every other action needs a parseable UUID whose ledger
            // record belongs to this player, and a failure also burns the session.
            if (payload.action() != ACTION_REFRESH) {
                beastId = parseUuid(payload.beastId());
                if (beastId == null || !owns(player, beastId)) {
                    consumeSession(player, session);
                    return;
                }
            }

            long now = sessionTime(player);
            // When rate-limited, the method returns without consuming the session, so the same
            // nonce can be retried until it expires.
            if (!acquireOpenPermit(player.getUUID(), now)) return;
            // remove(key, value) succeeds only if this exact session is still stored, so two
            // packets carrying one nonce cannot both act.
            if (!consumeSession(player, session)) return;
            switch (payload.action()) {
                case ACTION_REFRESH -> {
                    // The refreshed snapshot is the whole action.
                }
                case ACTION_CYCLE_MODE -> BeastTamingService.cycleMode(player, beastId);
                case ACTION_RECALL -> BeastTamingService.recall(player, beastId);
                case ACTION_RELEASE -> BeastTamingService.release(player, beastId, true);
                default -> {
                    // wellFormedAction has already rejected this path.
                }
            }
            // The refreshed snapshot also delivers the nonce for the next action.
            sendSnapshot(player, now);
        });
    }

    /**
     * Refresh must have an empty beast id and no confirmation, release must be confirmed, and
     * cycle or recall must not be. The -1 code fails the range check.
     */
    private static boolean wellFormedAction(LedgerActionPayload payload) {
        if (payload == null) return false;
        if (payload.action() < ACTION_REFRESH || payload.action() > ACTION_RELEASE) return false;
        if (payload.action() == ACTION_REFRESH) return payload.beastId().isEmpty() && !payload.confirmed();
        if (payload.action() == ACTION_RELEASE) return payload.confirmed();
        return !payload.confirmed();
    }

    /**
     * A beast with no ledger record counts as not owned.
     */
    private static boolean owns(ServerPlayer player, UUID beastId) {
        return BeastBondLedgerData.get(player.level().getServer()).record(beastId)
            .map(record -> record.ownerUuid().equals(player.getUUID()))
            .orElse(false);
    }

    /**
     * Checks every level and returns the first entity with this UUID that is living and alive;
     * dead or non-living matches are skipped, and null means none was found.
     */
    private static LivingEntity findLoaded(MinecraftServer server, UUID id) {
        for (ServerLevel level : server.getAllLevels()) {
            Entity entity = level.getEntity(id);
            if (entity instanceof LivingEntity living && living.isAlive()) return living;
        }
        return null;
    }

    /**
     * An unknown species has a null profile and yields 0, meaning no capabilities.
     */
    private static int capabilityMask(BeastTamingProfiles.Species profile) {
        if (profile == null) return 0;
        int result = 0;
        if (profile.has(BeastTamingProfiles.Capability.COMBAT)) result |= CAP_COMBAT;
        if (profile.has(BeastTamingProfiles.Capability.GROUND_MOUNT)) result |= CAP_GROUND_MOUNT;
        if (profile.has(BeastTamingProfiles.Capability.AIR_MOUNT)) result |= CAP_AIR_MOUNT;
        if (profile.has(BeastTamingProfiles.Capability.AQUATIC)) result |= CAP_AQUATIC;
        if (profile.has(BeastTamingProfiles.Capability.MATERIAL)) result |= CAP_MATERIAL;
        if (profile.has(BeastTamingProfiles.Capability.BREEDING)) result |= CAP_BREEDING;
        if (profile.has(BeastTamingProfiles.Capability.TANK)) result |= CAP_TANK;
        return result;
    }

    /**
     * Non-finite or negative values become -1, meaning unknown, and values at or above
     * Long.MAX_VALUE saturate; otherwise Math.round applies, so 12.5 becomes 13 and 12.4 becomes
     * 12.
     */
    private static long safeHealth(double value) {
        if (!Double.isFinite(value) || value < 0.0D) return -1L;
        if (value >= (double) Long.MAX_VALUE) return Long.MAX_VALUE;
        return Math.round(value);
    }

    /**
     * Returns null when there is no session, when it has expired (it is then removed), or when the
     * nonce differs (it is then kept). The check uses strict >, so the expiry tick itself still
     * counts as valid.
     */
    private static Session validSession(ServerPlayer player, String nonce) {
        UUID playerId = player.getUUID();
        Session session = SESSIONS.get(playerId);
        if (session == null) return null;
        if (sessionTime(player) > session.expiresAt) {
            SESSIONS.remove(playerId, session);
            return null;
        }
        if (!session.nonce.equals(nonce)) return null;
        return session;
    }

    private static boolean consumeSession(ServerPlayer player, Session session) {
        return session != null && SESSIONS.remove(player.getUUID(), session);
    }

    /**
     * On the first call, or when the clock runs behind refilledAt, a fresh bucket is created with
     * 3 tokens left after this grant. Example: 0 tokens at refilledAt 100 and now 125 gives 2
     * refills and 2 tokens; refilledAt moves to 120, so 5 ticks carry over, and one token is spent
     * here.
     */
    private static boolean acquireOpenPermit(UUID playerId, long now) {
        OpenBudget current = OPEN_BUDGETS.get(playerId);
        if (current == null || now < current.refilledAt()) {
            putOpenBudget(playerId, new OpenBudget(OPEN_BURST - 1, now, now), now);
            return true;
        }
        long refills = (now - current.refilledAt()) / OPEN_REFILL_TICKS;
        int tokens = current.tokens();
        long refilledAt = current.refilledAt();
        if (refills > 0L) {
            // The inner min keeps a long gap from overflowing before the total is capped at
            // OPEN_BURST.
            tokens = (int) Math.min(OPEN_BURST, tokens + Math.min(Integer.MAX_VALUE, refills));
            refilledAt += refills * OPEN_REFILL_TICKS;
        }
        // A denial still records the advanced refill point and the request tick.
        if (tokens <= 0) {
            OPEN_BUDGETS.put(playerId, new OpenBudget(0, refilledAt, now));
            return false;
        }
        OPEN_BUDGETS.put(playerId, new OpenBudget(tokens - 1, refilledAt, now));
        return true;
    }

    /**
     * Prunes entries whose last request is in the future or older than the stale window. If the
     * map is still full and this player is new, it evicts the entry seen longest ago.
     */
    private static void putOpenBudget(UUID playerId, OpenBudget budget, long now) {
        OPEN_BUDGETS.entrySet().removeIf(staleEntry ->
            now < staleEntry.getValue().lastSeenAt() || now - staleEntry.getValue().lastSeenAt() > OPEN_BUDGET_STALE_TICKS
        );
        if (!OPEN_BUDGETS.containsKey(playerId) && OPEN_BUDGETS.size() >= MAX_SESSIONS) {
            UUID oldest = null;
            long lastSeen = Long.MAX_VALUE;
            for (Map.Entry<UUID, OpenBudget> entry : OPEN_BUDGETS.entrySet()) {
                if (entry.getValue().lastSeenAt() < lastSeen) {
                    oldest = entry.getKey();
                    lastSeen = entry.getValue().lastSeenAt();
                }
            }
            if (oldest != null) OPEN_BUDGETS.remove(oldest);
        }
        OPEN_BUDGETS.put(playerId, budget);
    }

    /**
     * Drops expired sessions first; if the map is still full for a new player, it evicts the
     * session closest to expiry.
     */
    private static void putSession(UUID playerId, Session session, long now) {
        SESSIONS.entrySet().removeIf(expiredEntry -> now > expiredEntry.getValue().expiresAt());
        if (!SESSIONS.containsKey(playerId) && SESSIONS.size() >= MAX_SESSIONS) {
            UUID oldest = null;
            long expiry = Long.MAX_VALUE;
            for (Map.Entry<UUID, Session> entry : SESSIONS.entrySet()) {
                if (entry.getValue().expiresAt() < expiry) {
                    oldest = entry.getKey();
                    expiry = entry.getValue().expiresAt();
                }
            }
            if (oldest != null) SESSIONS.remove(oldest);
        }
        SESSIONS.put(playerId, session);
    }

    /**
     * Overworld game time gives every dimension one shared clock for expiry and refills.
     */
    private static long sessionTime(ServerPlayer player) {
        return player.level().getServer().overworld().getGameTime();
    }

    /**
     * Any parse failure, including a null string, yields null, which the caller treats as not
     * owned.
     */
    private static UUID parseUuid(String raw) {
        try {
            return UUID.fromString(raw);
        } catch (RuntimeException malformed) {
            return null;
        }
    }

    /**
     * A null value becomes "". When cutting at maximum would split a surrogate pair, one fewer
     * char is kept; for example, a cut at 36 with a high surrogate at index 35 keeps 35 chars.
     */
    private static String bounded(String value, int maximum) {
        String safe = value == null ? "" : value;
        if (safe.length() <= maximum) return safe;
        int end = maximum;
        if (end > 0
            && Character.isHighSurrogate(safe.charAt(end - 1))
            && Character.isLowSurrogate(safe.charAt(end))) {
            end--;
        }
        return safe.substring(0, end);
    }

    /**
     * Null or empty input gives List.of(); otherwise it returns an unmodifiable copy of at most
     * maximum leading elements.
     */
    private static <T> List<T> boundedCopy(List<T> values, int maximum) {
        if (values == null || values.isEmpty()) return List.of();
        return List.copyOf(values.subList(0, Math.min(maximum, values.size())));
    }

    /**
     * The count is checked before any element is decoded or allocated; a negative or oversized
     * count throws, and the packet is rejected.
     */
    private static <T> List<T> readList(
        RegistryFriendlyByteBuf buffer,
        StreamCodec<RegistryFriendlyByteBuf, T> codec,
        int maximum
    ) {
        int size = buffer.readVarInt();
        if (size < 0 || size > maximum) {
            throw new IllegalArgumentException("bounded beast ledger exceeded " + maximum);
        }
        List<T> result = new ArrayList<>(size);
        for (int index = 0; index < size; index++) result.add(codec.decode(buffer));
        return List.copyOf(result);
    }

    /**
     * Writing truncates silently to maximum, so the count written always passes readList on the
     * other side.
     */
    private static <T> void writeList(
        RegistryFriendlyByteBuf buffer,
        List<T> values,
        StreamCodec<RegistryFriendlyByteBuf, T> codec,
        int maximum
    ) {
        List<T> bounded = boundedCopy(values, maximum);
        buffer.writeVarInt(bounded.size());
        for (T value : bounded) codec.encode(buffer, value);
    }

    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    private record Session(String nonce, long expiresAt) {
    }

    /**
     * tokens is the number of permits left, refilledAt is the tick up to which refills are
     * counted, and lastSeenAt is the tick of the latest request, used for pruning and eviction.
     */
    private record OpenBudget(int tokens, long refilledAt, long lastSeenAt) {
    }

    /**
     * Client request naming the session nonce, the action code, the target beast UUID as text, and
     * whether a release was confirmed.
     */
    public record LedgerActionPayload(String sessionId, int action, String beastId, boolean confirmed)
        implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<LedgerActionPayload> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("martialarts", "beast_keeper_action"));

        /**
         * Both strings are capped at 36 chars, the length of a canonical UUID string.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, LedgerActionPayload> CODEC =
            new StreamCodec<>() {
                @Override
                public LedgerActionPayload decode(RegistryFriendlyByteBuf buffer) {
                    return new LedgerActionPayload(
                        buffer.readUtf(36),
                        buffer.readVarInt(),
                        buffer.readUtf(36),
                        buffer.readBoolean()
                    );
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buffer, LedgerActionPayload value) {
                    buffer.writeUtf(value.sessionId(), 36);
                    buffer.writeVarInt(value.action());
                    buffer.writeUtf(value.beastId(), 36);
                    buffer.writeBoolean(value.confirmed());
                }
            };

        /**
         * Normalizes fields when the payload is built on the client and again when it is decoded
         * on the server.
         */
        public LedgerActionPayload {
            sessionId = bounded(sessionId, 36);
            action = action < ACTION_REFRESH || action > ACTION_RELEASE ? -1 : action;
            beastId = bounded(beastId, 36);
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Server snapshot with the session nonce, profession progress, capacity figures and up to
     * MAX_BONDS rows.
     */
    public record OpenLedgerPayload(
        String sessionId,
        int realm,
        int mastery,
        int masteryXp,
        int usedCapacity,
        int capacity,
        int learnedSpecies,
        List<BondRow> bonds
    ) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<OpenLedgerPayload> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("martialarts", "open_beast_keeper"));

        public static final StreamCodec<RegistryFriendlyByteBuf, OpenLedgerPayload> CODEC =
            new StreamCodec<>() {
                @Override
                public OpenLedgerPayload decode(RegistryFriendlyByteBuf buffer) {
                    return new OpenLedgerPayload(
                        buffer.readUtf(36),
                        buffer.readVarInt(),
                        buffer.readVarInt(),
                        buffer.readVarInt(),
                        buffer.readVarInt(),
                        buffer.readVarInt(),
                        buffer.readVarInt(),
                        BeastTamingPackets.readList(buffer, BondRow.CODEC, MAX_BONDS)
                    );
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buffer, OpenLedgerPayload value) {
                    buffer.writeUtf(value.sessionId(), 36);
                    buffer.writeVarInt(value.realm());
                    buffer.writeVarInt(value.mastery());
                    buffer.writeVarInt(value.masteryXp());
                    buffer.writeVarInt(value.usedCapacity());
                    buffer.writeVarInt(value.capacity());
                    buffer.writeVarInt(value.learnedSpecies());
                    BeastTamingPackets.writeList(buffer, value.bonds(), BondRow.CODEC, MAX_BONDS);
                }
            };

        /**
         * Clamps each figure to a fixed range, so for example a capacity of 10 is sent as 8 and a
         * negative mastery as 0.
         */
        public OpenLedgerPayload {
            sessionId = bounded(sessionId, 36);
            realm = clamp(realm, 0, 4);
            mastery = clamp(mastery, 0, 100);
            masteryXp = clamp(masteryXp, 0, 250_000);
            usedCapacity = clamp(usedCapacity, 0, 128);
            capacity = clamp(capacity, 0, 8);
            learnedSpecies = clamp(learnedSpecies, 0, 32);
            bonds = boundedCopy(bonds, MAX_BONDS);
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * One ledger record as shown to the client. Loyalty and the health values use -1 for unknown,
     * and status and capabilities are bit sets.
     */
    public record BondRow(
        String beastId,
        String name,
        String species,
        String mode,
        String dimension,
        long position,
        int weight,
        int generation,
        int loyalty,
        long health,
        long maximumHealth,
        int status,
        int capabilities
    ) {
        /**
         * Position is written as a fixed long, and the health values as variable-length longs.
         */
        private static final StreamCodec<RegistryFriendlyByteBuf, BondRow> CODEC =
            new StreamCodec<>() {
                @Override
                public BondRow decode(RegistryFriendlyByteBuf buffer) {
                    return new BondRow(
                        buffer.readUtf(36),
                        buffer.readUtf(MAX_NAME_CHARS),
                        buffer.readUtf(MAX_SPECIES_CHARS),
                        buffer.readUtf(16),
                        buffer.readUtf(MAX_DIMENSION_CHARS),
                        buffer.readLong(),
                        buffer.readVarInt(),
                        buffer.readVarInt(),
                        buffer.readVarInt(),
                        buffer.readVarLong(),
                        buffer.readVarLong(),
                        buffer.readVarInt(),
                        buffer.readVarInt()
                    );
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buffer, BondRow value) {
                    buffer.writeUtf(value.beastId(), 36);
                    buffer.writeUtf(value.name(), MAX_NAME_CHARS);
                    buffer.writeUtf(value.species(), MAX_SPECIES_CHARS);
                    buffer.writeUtf(value.mode(), 16);
                    buffer.writeUtf(value.dimension(), MAX_DIMENSION_CHARS);
                    buffer.writeLong(value.position());
                    buffer.writeVarInt(value.weight());
                    buffer.writeVarInt(value.generation());
                    buffer.writeVarInt(value.loyalty());
                    buffer.writeVarLong(value.health());
                    buffer.writeVarLong(value.maximumHealth());
                    buffer.writeVarInt(value.status());
                    buffer.writeVarInt(value.capabilities());
                }
            };

        /**
         * A null or blank name becomes "Spirit Beast". Weight is kept within 1 to 8, generation is
         * not negative, and loyalty stays within -1 to 100.
         */
        public BondRow {
            beastId = bounded(beastId, 36);
            name = bounded(name == null || name.isBlank() ? "Spirit Beast" : name, MAX_NAME_CHARS);
            species = bounded(species, MAX_SPECIES_CHARS);
            mode = bounded(mode, 16);
            dimension = bounded(dimension, MAX_DIMENSION_CHARS);
            weight = clamp(weight, 1, 8);
            generation = Math.max(0, generation);
            loyalty = clamp(loyalty, -1, 100);
            health = Math.max(-1L, health);
            maximumHealth = Math.max(-1L, maximumHealth);
            // Masking drops any bit outside the known flags, including bits sent by a peer.
            status &= STATUS_ACTIVE | STATUS_LOADED | STATUS_SAME_DIMENSION | STATUS_INJURED;
            capabilities &= CAP_COMBAT | CAP_GROUND_MOUNT | CAP_AIR_MOUNT | CAP_AQUATIC
                | CAP_MATERIAL | CAP_BREEDING | CAP_TANK;
        }

        public boolean activeBond() {
            return (status & STATUS_ACTIVE) != 0;
        }

        public boolean loaded() {
            return (status & STATUS_LOADED) != 0;
        }

        public boolean sameDimension() {
            return (status & STATUS_SAME_DIMENSION) != 0;
        }

        public boolean injured() {
            return (status & STATUS_INJURED) != 0;
        }

        /**
         * Pass a CAP_ constant; with several flags ORed together it returns true if any one of
         * them is set.
         */
        public boolean hasCapability(int flag) {
            return (capabilities & flag) != 0;
        }
    }
}
