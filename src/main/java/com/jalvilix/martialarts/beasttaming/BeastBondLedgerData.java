/*
 * Keeps every spirit-beast bond in one saved-data object on the overworld, keyed by beast UUID
 * with a second index from owner UUID to that owner's beast UUIDs. Loading goes through the codec
 * into decode, which rebuilds both maps with sanitize, dropping malformed, untameable, duplicate
 * or over-limit entries and taking each weight from the species profile. Callers vet a new bond
 * with preflight, which add also runs itself, then change the ledger through add, removeExact,
 * updateSnapshot and markAdult, each calling setDirty when it changes something so the storage
 * saves it again. Bond order, by bondedAt then beast id, decides which beasts fit an owner's
 * capacity in activeBeasts.
 */
package com.jalvilix.martialarts.beasttaming;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Authoritative overworld ledger for all spirit-beast bonds. The schema separates immutable bond
 * identity from mutable snapshot data.
 */
public final class BeastBondLedgerData extends SavedData {
    /**
     * Written as the schema field on every save; decode receives the stored value but does not use
     * it.
     */
    public static final int SCHEMA = 1;
    /**
     * Checked by preflight for new bonds and by sanitize, which stops loading once this many
     * records are kept.
     */
    public static final int MAX_GLOBAL_BONDS = 8192;
    /**
     * A count of bonds per owner, separate from the weight capacity checked in preflight.
     */
    public static final int MAX_BONDS_PER_OWNER = 16;

    /**
     * Counted in code points after safeName has filtered out control and format characters.
     */
    private static final int MAX_NAME_LENGTH = 64;
    private static final int MAX_DIMENSION_LENGTH = 192;

    /**
     * preflight tests these in declaration order after OK and reports only the first that fails.
     */
    public enum AdmissionCode {
        OK, INVALID, ALREADY_BONDED, GLOBAL_LIMIT, OWNER_LIMIT, CAPACITY
    }

    /**
     * used is the owner's summed weight before the request and capacity is the requested value
     * clamped to 0..8, filled in for failures too.
     */
    public record Admission(AdmissionCode code, int used, int capacity) {
        public boolean success() { return code == AdmissionCode.OK; }
    }

    public record BondRecord(String beastId, String bondId, String ownerId, String species,
                             String lastKnownName, String dimension, long position, String mode,
                             long bondedAt, long lastSeenAt, int weight, int generation, boolean juvenile) {
        /**
         * The three id fields and species are required; the rest fall back to the listed defaults,
         * and every decoded value then passes through the compact constructor.
         */
        public static final Codec<BondRecord> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.fieldOf("beast_id").forGetter(BondRecord::beastId),
                Codec.STRING.fieldOf("bond_id").forGetter(BondRecord::bondId),
                Codec.STRING.fieldOf("owner_id").forGetter(BondRecord::ownerId),
                Codec.STRING.fieldOf("species").forGetter(BondRecord::species),
                Codec.STRING.optionalFieldOf("last_known_name", "Spirit Beast").forGetter(BondRecord::lastKnownName),
                Codec.STRING.optionalFieldOf("dimension", "").forGetter(BondRecord::dimension),
                Codec.LONG.optionalFieldOf("position", 0L).forGetter(BondRecord::position),
                Codec.STRING.optionalFieldOf("mode", BeastBondState.Mode.FOLLOW.id()).forGetter(BondRecord::mode),
                Codec.LONG.optionalFieldOf("bonded_at", 0L).forGetter(BondRecord::bondedAt),
                Codec.LONG.optionalFieldOf("last_seen_at", 0L).forGetter(BondRecord::lastSeenAt),
                Codec.INT.optionalFieldOf("weight", 1).forGetter(BondRecord::weight),
                Codec.INT.optionalFieldOf("generation", 0).forGetter(BondRecord::generation),
                Codec.BOOL.optionalFieldOf("juvenile", false).forGetter(BondRecord::juvenile)
        ).apply(instance, BondRecord::new));

        /**
         * Normalizes every field, so any record holds canonical ids or an empty string. Example:
         * bondedAt -5, lastSeenAt 3, weight 12 become 0, 3 and 8, because bondedAt is clamped
         * first and lastSeenAt is then raised to at least it.
         */
        public BondRecord {
            beastId = canonicalUuid(beastId);
            bondId = canonicalUuid(bondId);
            ownerId = canonicalUuid(ownerId);
            species = safeIdentifier(species);
            lastKnownName = safeName(lastKnownName);
            dimension = safeDimension(dimension);
            mode = BeastBondState.Mode.decode(mode).id();
            bondedAt = Math.max(0L, bondedAt);
            lastSeenAt = Math.max(bondedAt, lastSeenAt);
            weight = clamp(weight, 1, 8);
            generation = clamp(generation, 0, 1_000_000);
        }

        /**
         * Throws IllegalArgumentException when canonicalUuid blanked the id; sanitize catches this
         * to skip such records.
         */
        public UUID beastUuid() { return UUID.fromString(beastId); }
        public UUID bondUuid() { return UUID.fromString(bondId); }
        public UUID ownerUuid() { return UUID.fromString(ownerId); }
        public BlockPos lastPosition() { return BlockPos.of(position); }
        public BeastBondState.Mode commandMode() { return BeastBondState.Mode.decode(mode); }

        /**
         * Keeps identity, bondedAt, weight and generation, and sets lastSeenAt to now, which the
         * constructor raises to bondedAt if now is earlier.
         */
        public BondRecord withSnapshot(String nextName, String nextDimension, long nextPosition,
                                       String nextMode, boolean nextJuvenile, long now) {
            return new BondRecord(beastId, bondId, ownerId, species, nextName, nextDimension,
                    nextPosition, nextMode, bondedAt, now, weight, generation, nextJuvenile);
        }

        /**
         * Unlike withSnapshot, lastSeenAt never moves backward here.
         */
        public BondRecord withJuvenile(boolean nextJuvenile, long now) {
            return new BondRecord(beastId, bondId, ownerId, species, lastKnownName, dimension,
                    position, mode, bondedAt, Math.max(lastSeenAt, now), weight, generation, nextJuvenile);
        }
    }

    public static final Codec<BeastBondLedgerData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.INT.optionalFieldOf("schema", SCHEMA).forGetter(data -> SCHEMA),
            BondRecord.CODEC.listOf().optionalFieldOf("bonds", List.of()).forGetter(BeastBondLedgerData::records)
    ).apply(instance, BeastBondLedgerData::decode));

    /**
     * The factory gives an empty ledger when nothing is saved yet.
     */
    public static final SavedDataType<BeastBondLedgerData> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("martialarts", "beast_bonds"),
            BeastBondLedgerData::new,
            CODEC
    );

    /**
     * records() and recordsFor sort their output, so this insertion order does not reach callers.
     */
    private final Map<UUID, BondRecord> bondsByBeast = new LinkedHashMap<>();
    /**
     * Must be kept in step with bondsByBeast; recordsFor checks each record's owner again in case
     * it is not.
     */
    private final Map<UUID, List<UUID>> beastsByOwner = new HashMap<>();

    private static BeastBondLedgerData decode(int schema, List<BondRecord> saved) {
        BeastBondLedgerData data = new BeastBondLedgerData();
        data.sanitize(saved);
        return data;
    }

    /**
     * Always resolves on the overworld, so one ledger serves every dimension.
     */
    public static BeastBondLedgerData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /**
     * Out-of-range realms are clamped first: realm 7 becomes 4 and gives 8, realm -1 becomes 0 and
     * gives 1.
     */
    public static int capacityForRealm(int realm) {
        return switch (clamp(realm, 0, 4)) {
            case 0 -> 1;
            case 1 -> 2;
            case 2 -> 4;
            case 3 -> 6;
            default -> 8;
        };
    }

    /**
     * Ties on bondedAt fall back to the beast id string, so the order is stable between saves.
     */
    public List<BondRecord> records() {
        return bondsByBeast.values().stream()
                .sorted(Comparator.comparingLong(BondRecord::bondedAt).thenComparing(BondRecord::beastId))
                .toList();
    }

    /**
     * A null or unknown owner gives an empty list; index entries whose record is gone or now names
     * another owner are skipped.
     */
    public List<BondRecord> recordsFor(UUID ownerId) {
        if (ownerId == null) return List.of();
        List<UUID> ids = beastsByOwner.getOrDefault(ownerId, List.of());
        List<BondRecord> result = new ArrayList<>(ids.size());
        for (UUID id : ids) {
            BondRecord record = bondsByBeast.get(id);
            if (record != null && record.ownerUuid().equals(ownerId)) {
                result.add(record);
            }
        }
        result.sort(Comparator.comparingLong(BondRecord::bondedAt).thenComparing(BondRecord::beastId));
        return List.copyOf(result);
    }

    public Optional<BondRecord> record(UUID beastId) {
        return Optional.ofNullable(beastId == null ? null : bondsByBeast.get(beastId));
    }

    /**
     * Zero for a null or unknown owner, since recordsFor returns an empty list then.
     */
    public int usedCapacity(UUID ownerId) {
        return recordsFor(ownerId).stream().mapToInt(BondRecord::weight).sum();
    }

    /**
     * Example: used 5, weight 4, capacity 20 clamps to 8, and 5 + 4 = 9 > 8 returns CAPACITY.
     */
    public Admission preflight(UUID ownerId, UUID beastId, int weight, int capacity) {
        int used = usedCapacity(ownerId);
        int safeCapacity = clamp(capacity, 0, 8);
        // The 1..8 weight range matches the clamp in BondRecord, so an accepted weight is stored
        // unchanged.
        if (ownerId == null || beastId == null || weight <= 0 || weight > 8) {
            return new Admission(AdmissionCode.INVALID, used, safeCapacity);
        }
        // Checked before the limits, so a bonded beast reports ALREADY_BONDED even when the ledger
        // is full.
        if (bondsByBeast.containsKey(beastId)) {
            return new Admission(AdmissionCode.ALREADY_BONDED, used, safeCapacity);
        }
        if (bondsByBeast.size() >= MAX_GLOBAL_BONDS) {
            return new Admission(AdmissionCode.GLOBAL_LIMIT, used, safeCapacity);
        }
        if (recordsFor(ownerId).size() >= MAX_BONDS_PER_OWNER) {
            return new Admission(AdmissionCode.OWNER_LIMIT, used, safeCapacity);
        }
        if (used + weight > safeCapacity) {
            return new Admission(AdmissionCode.CAPACITY, used, safeCapacity);
        }
        return new Admission(AdmissionCode.OK, used, safeCapacity);
    }

    public Admission add(UUID ownerId, UUID beastId, UUID bondId, BeastTamingProfiles.Species profile,
                         String name, String dimension, BlockPos position, long now, int generation, int capacity) {
        return add(ownerId, beastId, bondId, profile, name, dimension, position, now, generation, capacity, false);
    }

    public Admission add(UUID ownerId, UUID beastId, UUID bondId, BeastTamingProfiles.Species profile,
                         String name, String dimension, BlockPos position, long now, int generation, int capacity,
                         boolean juvenile) {
        // A null profile passes weight 0, which preflight turns into INVALID; a null bond id or
        // untameable species also gives INVALID but keeps preflight's used and capacity.
        Admission check = preflight(ownerId, beastId, profile == null ? 0 : profile.bondWeight(), capacity);
        if (!check.success() || bondId == null || profile == null || !profile.tameable()) {
            return check.success() ? new Admission(AdmissionCode.INVALID, check.used(), check.capacity()) : check;
        }
        // Bond ids are not indexed, so reuse is found by a linear scan over every record.
        for (BondRecord existing : bondsByBeast.values()) {
            if (existing.bondUuid().equals(bondId)) {
                return new Admission(AdmissionCode.ALREADY_BONDED, check.used(), check.capacity());
            }
        }
        // New bonds start in FOLLOW mode with bondedAt and lastSeenAt both set to now; a null
        // position is stored as 0.
        BondRecord record = new BondRecord(
                beastId.toString(), bondId.toString(), ownerId.toString(), profile.id(), name, dimension,
                position == null ? 0L : position.asLong(), BeastBondState.Mode.FOLLOW.id(),
                now, now, profile.bondWeight(), generation, juvenile);
        bondsByBeast.put(beastId, record);
        beastsByOwner.computeIfAbsent(ownerId, ignored -> new ArrayList<>()).add(beastId);
        setDirty();
        // Returns preflight's result, so used is the total before this bond was added.
        return check;
    }

    /**
     * Nothing changes unless the owner and bond id both match the stored record for this beast.
     */
    public Optional<BondRecord> removeExact(UUID ownerId, UUID beastId, UUID bondId) {
        BondRecord record = bondsByBeast.get(beastId);
        if (record == null || ownerId == null || bondId == null
                || !record.ownerUuid().equals(ownerId) || !record.bondUuid().equals(bondId)) {
            return Optional.empty();
        }
        bondsByBeast.remove(beastId);
        List<UUID> ownerBonds = beastsByOwner.get(ownerId);
        if (ownerBonds != null) {
            ownerBonds.remove(beastId);
            // Drops an owner's entry once the list is empty, so the index holds no empty lists.
            if (ownerBonds.isEmpty()) beastsByOwner.remove(ownerId);
        }
        setDirty();
        return Optional.of(record);
    }

    /**
     * Both ids in the state must equal the record's, so a state left from an earlier bond of the
     * same beast does not match.
     */
    public boolean matches(UUID beastId, BeastBondState state) {
        if (beastId == null || state == null || !state.bonded()) return false;
        BondRecord record = bondsByBeast.get(beastId);
        return record != null
                && state.ownerUuid().filter(record.ownerUuid()::equals).isPresent()
                && state.bondUuid().filter(record.bondUuid()::equals).isPresent();
    }

    /**
     * Fills capacity greedily in bond order. Example: capacity 6 and weights 4, 4, 2 take the
     * first (2 left), stop at the second, and leave out the third though it would fit.
     */
    public Set<UUID> activeBeasts(UUID ownerId, int capacity) {
        int remaining = clamp(capacity, 0, 8);
        Set<UUID> active = new HashSet<>();
        boolean exhausted = false;
        for (BondRecord record : recordsFor(ownerId)) {
            if (!exhausted && record.weight() <= remaining) {
                active.add(record.beastUuid());
                remaining -= record.weight();
            } else {
                // Stop at the first beast that does not fit, so later beasts never skip ahead in bond order.
                exhausted = true;
            }
        }
        return Set.copyOf(active);
    }

    public boolean updateSnapshot(UUID beastId, BeastBondState state, String name, String dimension,
                                  BlockPos position, long now) {
        BondRecord current = bondsByBeast.get(beastId);
        if (current == null || state == null || !matches(beastId, state)) return false;
        // Normalized before comparing, so the comparison uses the same forms the record stores.
        String safeDimension = safeDimension(dimension);
        String safeName = safeName(name);
        // A null position keeps the stored one instead of resetting it.
        long pos = position == null ? current.position() : position.asLong();
        String nextMode = state.commandMode().id();
        boolean nextJuvenile = state.stage() == BeastBondState.LifeStage.JUVENILE;
        boolean materiallyChanged = !current.lastKnownName().equals(safeName)
                || !current.dimension().equals(safeDimension)
                || current.position() != pos
                || !current.mode().equals(nextMode)
                || current.juvenile() != nextJuvenile;
        // Unchanged snapshots are written only after 1200 units of now since the last write:
        // lastSeenAt 1000 and now 2100 differ by 1100, so nothing is stored.
        if (!materiallyChanged && now - current.lastSeenAt() < 1_200L) return false;
        BondRecord next = current.withSnapshot(safeName, safeDimension, pos, nextMode, nextJuvenile, now);
        bondsByBeast.put(beastId, next);
        setDirty();
        return true;
    }

    /**
     * Returns true once the record is adult; an already adult record returns true without marking
     * the data dirty.
     */
    public boolean markAdult(UUID beastId, BeastBondState state, long now) {
        BondRecord current = bondsByBeast.get(beastId);
        if (current == null || state == null || !matches(beastId, state)
                || state.stage() != BeastBondState.LifeStage.ADULT) return false;
        if (!current.juvenile()) return true;
        bondsByBeast.put(beastId, current.withJuvenile(false, now));
        setDirty();
        return true;
    }

    private void sanitize(List<BondRecord> saved) {
        bondsByBeast.clear();
        beastsByOwner.clear();
        if (saved == null) return;
        Set<UUID> seenBonds = new HashSet<>();
        Map<UUID, Integer> ownerCounts = new HashMap<>();
        for (BondRecord raw : saved) {
            // break rather than continue, so a null entry or the global limit ends loading of
            // everything after it.
            if (raw == null || bondsByBeast.size() >= MAX_GLOBAL_BONDS) break;
            final UUID beastId;
            final UUID bondId;
            final UUID ownerId;
            try {
                beastId = raw.beastUuid();
                bondId = raw.bondUuid();
                ownerId = raw.ownerUuid();
            } catch (IllegalArgumentException malformed) {
                continue;
            }
            BeastTamingProfiles.Species profile = BeastTamingProfiles.byId(raw.species()).orElse(null);
            // The first record seen for a beast or bond id wins; seenBonds.add returns false for a
            // repeated bond id.
            if (profile == null || !profile.tameable() || bondsByBeast.containsKey(beastId)
                    || !seenBonds.add(bondId) || ownerCounts.getOrDefault(ownerId, 0) >= MAX_BONDS_PER_OWNER) {
                continue;
            }
            // Species and weight come from the current profile, not the saved values, so changed
            // profile weights apply on load.
            BondRecord safe = new BondRecord(
                    beastId.toString(), bondId.toString(), ownerId.toString(), profile.id(),
                    raw.lastKnownName(), raw.dimension(), raw.position(), raw.mode(), raw.bondedAt(),
                    raw.lastSeenAt(), profile.bondWeight(), raw.generation(), raw.juvenile());
            bondsByBeast.put(beastId, safe);
            beastsByOwner.computeIfAbsent(ownerId, ignored -> new ArrayList<>()).add(beastId);
            ownerCounts.merge(ownerId, 1, Integer::sum);
        }
    }

    /**
     * Returns the lowercase canonical form, or an empty string for blank or malformed input.
     */
    private static String canonicalUuid(String raw) {
        if (raw == null || raw.isBlank()) return "";
        try {
            return UUID.fromString(raw).toString();
        } catch (IllegalArgumentException malformed) {
            return "";
        }
    }

    /**
     * Lowercased and stripped; values longer than MAX_DIMENSION_LENGTH or not parseable as an
     * Identifier become an empty string.
     */
    private static String safeIdentifier(String raw) {
        if (raw == null) return "";
        String value = raw.strip().toLowerCase(Locale.ROOT);
        return value.length() <= MAX_DIMENSION_LENGTH && Identifier.tryParse(value) != null ? value : "";
    }

    /**
     * Inner and edge whitespace is kept; only control and format code points are removed before
     * the 64 code point limit is applied.
     */
    private static String safeName(String raw) {
        if (raw == null || raw.isBlank()) return "Spirit Beast";
        StringBuilder result = new StringBuilder();
        raw.codePoints()
                .filter(cp -> !Character.isISOControl(cp) && Character.getType(cp) != Character.FORMAT)
                .limit(MAX_NAME_LENGTH)
                .forEach(result::appendCodePoint);
        // Input made only of removed characters falls back to the same default as blank input.
        return result.isEmpty() ? "Spirit Beast" : result.toString();
    }

    /**
     * Same rules as safeIdentifier, with blank input also giving an empty string.
     */
    private static String safeDimension(String raw) {
        if (raw == null || raw.isBlank()) return "";
        String value = raw.strip().toLowerCase(Locale.ROOT);
        return value.length() <= MAX_DIMENSION_LENGTH && Identifier.tryParse(value) != null ? value : "";
    }

    /**
     * Assumes minimum is no greater than maximum; every caller passes constant bounds in that
     * order.
     */
    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
