/*
 * Keeps one server-wide registry of creature snapshots, or capsules, and saves it with the world
 * through a codec. Every record is normalized in its constructor. Loading passes the decoded list
 * through sanitize, which drops invalid, duplicate and over-limit entries. store checks uniqueness
 * and the limits before index adds a record, and removeExact and reconcileLoadedBeast take one out
 * through unindex. Apart from the clearing in sanitize, only index and unindex change the four
 * maps, which keeps them in step, and each public change calls setDirty so the next save writes
 * it.
 */
package com.jalvilix.martialarts.beasttaming;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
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

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/** Server-global custody registry for Beast Bag snapshots. */
public final class BeastBagStorageData extends SavedData {
	public static final int SCHEMA = 1;
	/**
	 * Global cap, enforced in store, in sanitize and by the list bounds in CODEC.
	 */
	public static final int MAX_GLOBAL_CAPSULES = 8_192;
	public static final int MAX_CAPSULES_PER_OWNER = 16;
	/**
	 * Upper bound in bytes for an entity snapshot, compared against CompoundTag.sizeInBytes.
	 */
	public static final int MAX_ENTITY_NBT_BYTES = 256 * 1024;

	private static final int MAX_NAME_LENGTH = 64;
	/**
	 * 36 is the length of the canonical hyphenated UUID text.
	 */
	private static final Codec<String> UUID_CODEC = Codec.sizeLimitedString(36);
	private static final Codec<String> IDENTIFIER_CODEC = Codec.sizeLimitedString(192);
	private static final Codec<String> NAME_CODEC = Codec.sizeLimitedString(MAX_NAME_LENGTH);
	/**
	 * The same check runs when reading and when writing, so an empty or oversized snapshot fails
	 * the codec in either direction.
	 */
	private static final Codec<CompoundTag> ENTITY_DATA_CODEC = CompoundTag.CODEC.flatXmap(BeastBagStorageData::validateEntityData, BeastBagStorageData::validateEntityData);
	/**
	 * store tests these cases in a fixed order, so only the first failing check is reported.
	 */
	public enum StoreResult { STORED, INVALID, DUPLICATE_CAPSULE, BEAST_ALREADY_STORED, BOND_ALREADY_STORED, OWNER_LIMIT, GLOBAL_LIMIT }

	public record CapsuleRecord(String capsuleId, String ownerId, String beastId,
			String bondId, String species, String lastKnownName, CompoundTag entityData,
			long storedAt) {
		/**
		 * Malformed UUIDs and invalid species become empty strings, which valid() later rejects.
		 * The name is cleaned, the tag is copied so the caller's tag can change without effect,
		 * and a negative storedAt such as -5 is clamped to 0.
		 */
		public CapsuleRecord { capsuleId = canonicalUuid(capsuleId); ownerId = canonicalUuid(ownerId); beastId = canonicalUuid(beastId); bondId = canonicalUuid(bondId); species = safeIdentifier(species); lastKnownName = safeName(lastKnownName); entityData = entityData == null ? new CompoundTag() : entityData.copy(); storedAt = Math.max(0L, storedAt); }
		/**
		 * Returns a fresh copy on each call, so callers can never change the stored snapshot.
		 */
		@Override public CompoundTag entityData() { return this.entityData.copy(); }
		/**
		 * These throw on an empty id, so call them only on records that passed valid().
		 */
		public UUID capsuleUuid() { return UUID.fromString(this.capsuleId); }
		public UUID ownerUuid() { return UUID.fromString(this.ownerId); }
		public UUID beastUuid() { return UUID.fromString(this.beastId); }
		public UUID bondUuid() { return UUID.fromString(this.bondId); }
	}

	/**
	 * A missing last_known_name reads as "Spirit Beast" and a missing stored_at reads as 0.
	 */
	private static final Codec<CapsuleRecord> CAPSULE_CODEC = RecordCodecBuilder.create(i -> i.group(
			UUID_CODEC.fieldOf("capsule_id").forGetter(CapsuleRecord::capsuleId),
			UUID_CODEC.fieldOf("owner_id").forGetter(CapsuleRecord::ownerId),
			UUID_CODEC.fieldOf("beast_id").forGetter(CapsuleRecord::beastId),
			UUID_CODEC.fieldOf("bond_id").forGetter(CapsuleRecord::bondId),
			IDENTIFIER_CODEC.fieldOf("species").forGetter(CapsuleRecord::species),
			NAME_CODEC.optionalFieldOf("last_known_name", "Spirit Beast").forGetter(CapsuleRecord::lastKnownName),
			ENTITY_DATA_CODEC.fieldOf("entity_data").forGetter(CapsuleRecord::entityData),
			Codec.LONG.optionalFieldOf("stored_at", 0L).forGetter(CapsuleRecord::storedAt)
	).apply(i, CapsuleRecord::new));
	/**
	 * The schema field is accepted on read but not used, and SCHEMA is always written.
	 */
	public static final Codec<BeastBagStorageData> CODEC = RecordCodecBuilder.create(i -> i.group(
			Codec.INT.optionalFieldOf("schema", SCHEMA).forGetter(ignored -> SCHEMA),
			CAPSULE_CODEC.listOf(0, MAX_GLOBAL_CAPSULES).optionalFieldOf("capsules", List.of()).forGetter(BeastBagStorageData::records)
	).apply(i, BeastBagStorageData::decode));
	public static final SavedDataType<BeastBagStorageData> TYPE = new SavedDataType<>(
			Identifier.fromNamespaceAndPath("martialarts", "beast_bag_storage"),
			BeastBagStorageData::new, CODEC);

	/**
	 * Primary store keyed by capsule UUID, with one entry per capsule.
	 */
	private final Map<UUID, CapsuleRecord> capsules = new LinkedHashMap<>();
	/**
	 * Reverse index from beast UUID to capsule UUID, so a beast is held by at most one capsule.
	 */
	private final Map<UUID, UUID> capsuleByBeast = new HashMap<>();
	private final Map<UUID, UUID> capsuleByBond = new HashMap<>();
	/**
	 * Capsules per owner. An entry is removed rather than left at zero.
	 */
	private final Map<UUID, Integer> countByOwner = new HashMap<>();

	/**
	 * Decoded records are never trusted directly and are rebuilt through sanitize.
	 */
	private static BeastBagStorageData decode(int schema, List<CapsuleRecord> records) {
		BeastBagStorageData data = new BeastBagStorageData();
		data.sanitize(records);
		return data;
	}

	/**
	 * Kept in the overworld's data storage, which gives one instance per server. It is created
	 * empty through the no-argument constructor if absent.
	 */
	public static BeastBagStorageData get(MinecraftServer server) {
		return server.overworld().getDataStorage().computeIfAbsent(TYPE);
	}

	public List<CapsuleRecord> records() {
		// Sorted by storedAt, then by capsule id text, so save order is stable. Records at times
		// 5, 2 and 2 come out as the two time-2 records ordered by id, then the time-5 record.
		return this.capsules.values().stream().sorted(Comparator.comparingLong(CapsuleRecord::storedAt).thenComparing(CapsuleRecord::capsuleId)).toList();
	}

	/**
	 * A null id yields an empty result rather than a map lookup.
	 */
	public Optional<CapsuleRecord> record(UUID capsuleId) { return Optional.ofNullable(capsuleId == null ? null : this.capsules.get(capsuleId)); }
	public Optional<CapsuleRecord> recordForBeast(UUID beastId) { UUID capsule = beastId == null ? null : this.capsuleByBeast.get(beastId); return record(capsule); }

	public StoreResult store(CapsuleRecord record) {
		if (!valid(record)) return StoreResult.INVALID;
		UUID capsuleId = record.capsuleUuid();
		UUID beastId = record.beastUuid();
		UUID bondId = record.bondUuid();
		UUID ownerId = record.ownerUuid();
		if (this.capsules.containsKey(capsuleId)) return StoreResult.DUPLICATE_CAPSULE;
		if (this.capsuleByBeast.containsKey(beastId)) return StoreResult.BEAST_ALREADY_STORED;
		if (this.capsuleByBond.containsKey(bondId)) return StoreResult.BOND_ALREADY_STORED;
		if (this.capsules.size() >= MAX_GLOBAL_CAPSULES) return StoreResult.GLOBAL_LIMIT;
		// The duplicate checks run before this one, so a repeated beast for an owner who already
		// holds 16 reports BEAST_ALREADY_STORED, not OWNER_LIMIT.
		if (this.countByOwner.getOrDefault(ownerId, 0) >= MAX_CAPSULES_PER_OWNER) return StoreResult.OWNER_LIMIT;
		index(record);
		setDirty();
		return StoreResult.STORED;
	}

	/** Removes only the exact capsule/owner/beast/bond tuple. */
	public Optional<CapsuleRecord> removeExact(UUID capsuleId, UUID ownerId, UUID beastId, UUID bondId) {
		CapsuleRecord record = this.capsules.get(capsuleId);
		// Any null part, or an unknown capsule, leaves the registry unchanged.
		if (record == null || ownerId == null || beastId == null || bondId == null) return Optional.empty();
		// Every stored id must match. A record with the right capsule id but a different owner
		// stays in place.
		if (!record.ownerUuid().equals(ownerId) || !record.beastUuid().equals(beastId) || !record.bondUuid().equals(bondId)) return Optional.empty();
		unindex(record);
		setDirty();
		return Optional.of(record);
	}

	/** Drops any stored snapshot for a beast that is loaded in the world. */
	public boolean reconcileLoadedBeast(UUID beastId) {
		// The beast index locates the record, and it is removed whatever owner or bond it has.
		CapsuleRecord record = recordForBeast(beastId).orElse(null);
		if (record == null) return false;
		unindex(record);
		setDirty();
		return true;
	}

	private void sanitize(List<CapsuleRecord> saved) {
		// Rebuilds the maps from nothing, so no earlier state survives a load.
		this.capsules.clear(); this.capsuleByBeast.clear(); this.capsuleByBond.clear(); this.countByOwner.clear();
		if (saved == null) return;
		Set<UUID> seenCapsules = new HashSet<>(), seenBeasts = new HashSet<>(), seenBonds = new HashSet<>();
		Map<UUID, Integer> ownerCounts = new HashMap<>();
		for (CapsuleRecord raw : new ArrayList<>(saved)) {
			// When entries conflict, the first one in the saved order is kept, and entries past
			// the global cap are skipped.
			if (this.capsules.size() >= MAX_GLOBAL_CAPSULES || !valid(raw)) continue;
			UUID capsuleId = raw.capsuleUuid(), beastId = raw.beastUuid(), bondId = raw.bondUuid(), ownerId = raw.ownerUuid();
			if (!seenCapsules.add(capsuleId) || !seenBeasts.add(beastId) || !seenBonds.add(bondId)) continue;
			if (ownerCounts.getOrDefault(ownerId, 0) >= MAX_CAPSULES_PER_OWNER) continue;
			// Reconstructing the record normalizes and copies its fields again before it is
			// indexed.
			CapsuleRecord safe = new CapsuleRecord(raw.capsuleId(), raw.ownerId(), raw.beastId(), raw.bondId(), raw.species(), raw.lastKnownName(), raw.entityData(), raw.storedAt());
			index(safe);
			ownerCounts.merge(ownerId, 1, Integer::sum);
		}
	}

	private void index(CapsuleRecord record) {
		this.capsules.put(record.capsuleUuid(), record);
		this.capsuleByBeast.put(record.beastUuid(), record.capsuleUuid());
		this.capsuleByBond.put(record.bondUuid(), record.capsuleUuid());
		this.countByOwner.merge(record.ownerUuid(), 1, Integer::sum);
	}

	private void unindex(CapsuleRecord record) {
		this.capsules.remove(record.capsuleUuid());
		// Two-argument remove deletes the mapping only while it still points at this capsule.
		this.capsuleByBeast.remove(record.beastUuid(), record.capsuleUuid());
		this.capsuleByBond.remove(record.bondUuid(), record.capsuleUuid());
		// A count of 1 drops the key, and a larger count is decremented.
		this.countByOwner.computeIfPresent(record.ownerUuid(), (ignored, count) -> count <= 1 ? null : count - 1);
	}

	private static boolean valid(CapsuleRecord record) {
		// entityData() copies the tag, so this line makes two copies just to check it.
		if (record == null || record.entityData().isEmpty() || record.entityData().sizeInBytes() > MAX_ENTITY_NBT_BYTES) return false;
		try { UUID.fromString(record.capsuleId()); UUID.fromString(record.ownerId()); UUID.fromString(record.beastId()); UUID.fromString(record.bondId()); }
		catch (IllegalArgumentException malformed) { return false; }
		// The species must resolve to a profile in BeastTamingProfiles that is marked tameable,
		// and an unknown species counts as invalid.
		return !record.species().isBlank() && BeastTamingProfiles.byId(record.species()).map(BeastTamingProfiles.Species::tameable).orElse(false);
	}

	private static DataResult<CompoundTag> validateEntityData(CompoundTag tag) {
		if (tag == null || tag.isEmpty()) return DataResult.error(() -> "Beast Bag entity snapshot is empty");
		if (tag.sizeInBytes() > MAX_ENTITY_NBT_BYTES) return DataResult.error(() -> "Beast Bag entity snapshot exceeds safety limit");
		return DataResult.success(tag.copy());
	}

	private static String canonicalUuid(String raw) {
		// Any input that does not parse is reduced to "" and is caught later by valid().
		if (raw == null || raw.isBlank()) return "";
		try { return UUID.fromString(raw).toString(); } catch (IllegalArgumentException malformed) { return ""; }
	}

	private static String safeIdentifier(String raw) {
		if (raw == null) return "";
		String value = raw.strip().toLowerCase(Locale.ROOT);
		// " Foo:Bar " becomes "foo:bar". Text longer than 192 characters, or text
		// Identifier.tryParse rejects, becomes "".
		return value.length() <= 192 && Identifier.tryParse(value) != null ? value : "";
	}

	private static String safeName(String raw) {
		if (raw == null || raw.isBlank()) return "Spirit Beast";
		StringBuilder result = new StringBuilder();
		// Drops control and format characters, then keeps whole code points up to 64 UTF-16 units. If nothing is
		// left, the default name is used.
		for (int cp : raw.codePoints().filter(c -> !Character.isISOControl(c) && Character.getType(c) != Character.FORMAT).toArray()) {
			if (result.length() + Character.charCount(cp) > MAX_NAME_LENGTH) break;
			result.appendCodePoint(cp);
		}
		return result.isEmpty() ? "Spirit Beast" : result.toString();
	}
}
