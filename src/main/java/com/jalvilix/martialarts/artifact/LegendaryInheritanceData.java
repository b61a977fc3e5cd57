/*
 * Persists one inheritance trial record per player in the overworld's saved data, keyed by the
 * canonical string form of the player UUID and capped at MAX_ACTIVE_INHERITANCES. A trial begins
 * with start, gathers boss proof bits through awardProof, may mark and clear a pending reward
 * type, and ends through complete or discard. Methods that take an expected cycle id compare it
 * with the stored one and return false on a mismatch, so a caller holding an old cycle id cannot
 * change a newer record. Every change replaces the immutable record and calls setDirty so the
 * world save writes it.
 */
package com.jalvilix.martialarts.artifact;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Persistent, bounded ledger for owner-bound legendary trials.
 */
public final class LegendaryInheritanceData extends SavedData {
    /**
     * Enforced both when starting a trial and when loading a save.
     */
    public static final int MAX_ACTIVE_INHERITANCES = 4096;
    /**
     * Three low bits, one per boss proof; a mask equal to this value means every proof is held.
     */
    public static final int VALID_PROOF_MASK = 0b111;

    /**
     * Stores UUIDs as strings and turns a malformed string into a DataResult error, so decoding
     * reports the failure instead of throwing.
     */
    private static final Codec<UUID> UUID_CODEC = Codec.STRING.comapFlatMap(raw -> {
        try {
            return DataResult.success(UUID.fromString(raw));
        } catch (IllegalArgumentException malformed) {
            return DataResult.error(() -> "Invalid UUID: " + raw);
        }
    }, UUID::toString);

    /**
     * Identifier.parse failures are caught as RuntimeException and mapped to an error result in
     * the same way.
     */
    private static final Codec<Identifier> IDENTIFIER_CODEC = Codec.STRING.comapFlatMap(raw -> {
        try {
            return DataResult.success(Identifier.parse(raw));
        } catch (RuntimeException malformed) {
            return DataResult.error(() -> "Invalid identifier: " + raw);
        }
    }, Identifier::toString);

    public record ActiveRecord(UUID cycleId, int bossProofMask, long startedAtMillis, long updatedAtMillis,
            Optional<Identifier> completingType) {
        /**
         * Missing numeric fields default to 0 and a missing completing_type decodes as empty, so
         * saves without those fields still load.
         */
        public static final Codec<ActiveRecord> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                UUID_CODEC.fieldOf("cycle_id").forGetter(ActiveRecord::cycleId),
                Codec.INT.optionalFieldOf("boss_proof_mask", 0).forGetter(ActiveRecord::bossProofMask),
                Codec.LONG.optionalFieldOf("started_at_ms", 0L).forGetter(ActiveRecord::startedAtMillis),
                Codec.LONG.optionalFieldOf("updated_at_ms", 0L).forGetter(ActiveRecord::updatedAtMillis),
                IDENTIFIER_CODEC.optionalFieldOf("completing_type").forGetter(ActiveRecord::completingType)
        ).apply(instance, ActiveRecord::new));

        /**
         * Normalizes every record, whether decoded or built in code: null cycleId and
         * completingType become non-null, and mask 0b1010 becomes 0b010. Started -5 becomes 0, and
         * an updated time of 100 with a start of 200 becomes 200.
         */
        public ActiveRecord {
            if (cycleId == null) cycleId = new UUID(0L, 0L);
            bossProofMask = bossProofMask & VALID_PROOF_MASK;
            startedAtMillis = Math.max(0L, startedAtMillis);
            updatedAtMillis = Math.max(startedAtMillis, updatedAtMillis);
            completingType = completingType == null ? Optional.empty() : completingType;
        }

        /**
         * Zero is never held; a multi-bit argument needs all of its bits, so with mask 0b101,
         * 0b100 gives true and 0b110 gives false.
         */
        public boolean hasProof(int proofBit) {
            return proofBit != 0 && (bossProofMask & proofBit) == proofBit;
        }

        /**
         * Plain equality works because the constructor has already cut the mask down to the three
         * valid bits.
         */
        public boolean hasAllProofs() {
            return bossProofMask == VALID_PROOF_MASK;
        }
    }

    private static final Codec<Map<String, ActiveRecord>> ACTIVE_CODEC = Codec.unboundedMap(Codec.STRING, ActiveRecord.CODEC);
    /**
     * A save without an "active" field loads as an empty ledger.
     */
    public static final Codec<LegendaryInheritanceData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            ACTIVE_CODEC.optionalFieldOf("active", Map.of()).forGetter(data -> data.active)
    ).apply(instance, LegendaryInheritanceData::new));

    /**
     * New worlds use the no-argument constructor, and existing saves are read through CODEC.
     */
    public static final SavedDataType<LegendaryInheritanceData> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("martialarts", "legendary_inheritances"),
            LegendaryInheritanceData::new,
            CODEC
    );

    /**
     * Keys are always produced by UUID.toString(), which lets records() parse them back without
     * failure.
     */
    private final Map<String, ActiveRecord> active = new HashMap<>();

    public LegendaryInheritanceData() {
        this(Map.of());
    }

    /**
     * Ties on updatedAtMillis are broken by key, so the records kept at the cap are the same on
     * every load.
     */
    private LegendaryInheritanceData(Map<String, ActiveRecord> saved) {
        // Keep the newest records if an older or corrupt save exceeds the storage budget.
        List<Map.Entry<String, ActiveRecord>> newest = saved.entrySet().stream()
                .filter(entry -> entry.getValue() != null)
                .sorted(Comparator.<Map.Entry<String, ActiveRecord>>comparingLong(
                        entry -> entry.getValue().updatedAtMillis()).reversed()
                        .thenComparing(Map.Entry::getKey))
                .limit(MAX_ACTIVE_INHERITANCES)
                .toList();
        // Parsing and re-serializing the key folds variant spellings of one UUID, such as
        // upper-case hex, into one canonical key. Because of the sort, putIfAbsent keeps the
        // newest record for that key.
        for (Map.Entry<String, ActiveRecord> entry : newest) {
            try {
                UUID playerId = UUID.fromString(entry.getKey());
                active.putIfAbsent(playerId.toString(), entry.getValue());
            } catch (IllegalArgumentException ignored) {
                // Valid codec shape but unrecoverable ownership key; never synthesize a new owner.
            }
        }
        // Sizes differ when a null value, an unparseable key, an over-cap entry or a folded
        // duplicate was dropped, so the trimmed ledger is marked for saving.
        if (active.size() != saved.size()) setDirty();
    }

    public static LegendaryInheritanceData get(MinecraftServer server) {
        // Always reads from the overworld, so every dimension shares one ledger, created through
        // TYPE if none exists yet.
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    public Optional<ActiveRecord> active(UUID playerId) {
        return Optional.ofNullable(active.get(playerId.toString()));
    }

    /** Starts one private cycle. An existing active record keeps its original identity and state. */
    public Optional<ActiveRecord> start(UUID playerId, long nowMillis) {
        ActiveRecord existing = active.get(playerId.toString());
        if (existing != null) return Optional.of(existing);
        // At the cap, no record is created and the empty result tells the caller that the trial
        // could not start.
        if (active.size() >= MAX_ACTIVE_INHERITANCES) return Optional.empty();

        long now = Math.max(0L, nowMillis);
        // The random cycleId is what later calls to markCompleting, clearCompleting and complete
        // must pass back.
        ActiveRecord created = new ActiveRecord(UUID.randomUUID(), 0, now, now, Optional.empty());
        active.put(playerId.toString(), created);
        setDirty();
        return Optional.of(created);
    }

    /**
     * Awards exactly one boss proof. Duplicate awards leave the record unchanged.
     */
    public Optional<ActiveRecord> awardProof(UUID playerId, int proofBit, long nowMillis) {
        // Rejects zero and any bit outside the three valid ones; for example 0b1000 throws.
        if (proofBit == 0 || (proofBit & ~VALID_PROOF_MASK) != 0) {
            throw new IllegalArgumentException("Invalid inheritance proof bit " + proofBit);
        }
        String key = playerId.toString();
        ActiveRecord current = active.get(key);
        // No record gives empty, and a proof already held returns the stored record without
        // marking the data dirty.
        if (current == null || current.hasProof(proofBit)) return Optional.ofNullable(current);

        // updatedAtMillis never moves backwards: a clock earlier than the stored value leaves it
        // unchanged.
        ActiveRecord updated = new ActiveRecord(current.cycleId(), current.bossProofMask() | proofBit,
                current.startedAtMillis(), Math.max(current.updatedAtMillis(), Math.max(0L, nowMillis)),
                current.completingType());
        active.put(key, updated);
        setDirty();
        return Optional.of(updated);
    }

    /** Records the reward type being delivered for the expected cycle. */
    public boolean markCompleting(UUID playerId, UUID expectedCycle, Identifier typeId, long nowMillis) {
        String key = playerId.toString();
        ActiveRecord current = active.get(key);
        // A missing record or a different cycle id leaves the ledger unchanged.
        if (current == null || !current.cycleId().equals(expectedCycle)) return false;

        // Overwrites any earlier completing type and keeps the proof mask as it is.
        ActiveRecord updated = new ActiveRecord(current.cycleId(), current.bossProofMask(), current.startedAtMillis(),
                Math.max(current.updatedAtMillis(), Math.max(0L, nowMillis)), Optional.of(typeId));
        active.put(key, updated);
        setDirty();
        return true;
    }

    /** Clears the pending reward type without rewriting the proof set. */
    public boolean clearCompleting(UUID playerId, UUID expectedCycle, long nowMillis) {
        String key = playerId.toString();
        ActiveRecord current = active.get(key);
        if (current == null || !current.cycleId().equals(expectedCycle)) return false;
        // Clearing an already clear record succeeds without a write, so repeated calls are
        // harmless.
        if (current.completingType().isEmpty()) return true;

        ActiveRecord updated = new ActiveRecord(current.cycleId(), current.bossProofMask(), current.startedAtMillis(),
                Math.max(current.updatedAtMillis(), Math.max(0L, nowMillis)), Optional.empty());
        active.put(key, updated);
        setDirty();
        return true;
    }

    /** Completes one exact cycle; stale callbacks cannot finish a newer quest. */
    public boolean complete(UUID playerId, UUID expectedCycle) {
        String key = playerId.toString();
        ActiveRecord current = active.get(key);
        if (current == null || !current.cycleId().equals(expectedCycle)) return false;
        // The whole record is removed, so a later start creates a fresh cycle id with no proofs.
        active.remove(key);
        setDirty();
        return true;
    }

    /** Removes the player's unfinished trial, if any. */
    public void discard(UUID playerId) {
        // The data is marked dirty only when a record actually existed.
        if (active.remove(playerId.toString()) != null) setDirty();
    }

    /**
     * Returns an unmodifiable snapshot sorted by UUID string, so iteration order stays stable
     * between calls.
     */
    public List<Map.Entry<UUID, ActiveRecord>> records() {
        return active.entrySet().stream()
                .map(entry -> Map.entry(UUID.fromString(entry.getKey()), entry.getValue()))
                .sorted(Comparator.comparing(entry -> entry.getKey().toString()))
                .toList();
    }
}
