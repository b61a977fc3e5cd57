/*
 * Keeps world-saved records of boss encounters, with at most one live encounter per owner, keyed
 * by the owner UUID's canonical string. A reservation is refused when the owner already has an
 * encounter, when another anchor lies within the exclusion radius, when 128 are active, or when
 * the boss id is already in use. Entries expire 36000 ticks after reservation and are purged only
 * when reserve or a query runs. Removal goes through rollback, which needs an identical record, or
 * releaseExact, which matches ids. On load, validated data is cut to the newest entries and
 * de-duplicated.
 */
package com.jalvilix.martialarts.entity.boss;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class FourSymbolsEncounterData extends SavedData {
	public static final int MAX_ACTIVE_ENCOUNTERS = 128;
	public static final long ENCOUNTER_LIFETIME_TICKS = 36_000L;

	/**
	 * Keys may be at most 36 characters and must round-trip through UUID parsing in both
	 * directions, so any key that is not a UUID string fails decoding or encoding.
	 */
	private static final Codec<String> OWNER_KEY = Codec.sizeLimitedString(36)
			.flatXmap(FourSymbolsEncounterData::validateUuidString, FourSymbolsEncounterData::validateUuidString);

	public record Encounter(UUID encounterId, UUID ownerId, UUID bossId, BlockPos anchor, long reservedAt, long expiresAt) {
		public static final Codec<Encounter> CODEC = RecordCodecBuilder.create(instance -> instance.group(
				UUIDUtil.CODEC.fieldOf("encounter_id").forGetter(Encounter::encounterId),
				UUIDUtil.CODEC.fieldOf("owner_id").forGetter(Encounter::ownerId),
				UUIDUtil.CODEC.fieldOf("boss_id").forGetter(Encounter::bossId),
				BlockPos.CODEC.fieldOf("anchor").forGetter(Encounter::anchor),
				Codec.LONG.optionalFieldOf("reserved_at", 0L).forGetter(Encounter::reservedAt),
				Codec.LONG.optionalFieldOf("expires_at", 1L).forGetter(Encounter::expiresAt)
		).apply(instance, Encounter::new));

		/**
		 * Clamps reservedAt to at least 0 and expiresAt to at least reservedAt + 1. For example,
		 * reservedAt 100 with expiresAt 50 becomes expiresAt 101, and the missing-field defaults 0
		 * and 1 already satisfy this.
		 */
		public Encounter {
			reservedAt = Math.max(0L, reservedAt);
			long minimumExpiry = reservedAt == Long.MAX_VALUE ? Long.MAX_VALUE : reservedAt + 1L;
			expiresAt = Math.max(minimumExpiry, expiresAt);
		}

		public boolean expired(long now) {
			// Negative times count as 0, so an encounter is expired once the clock reaches
			// expiresAt.
			return Math.max(0L, now) >= expiresAt;
		}
	}

	public record Reservation(Encounter encounter) {
	}

	public enum DenialReason {
		NONE,
		OWNER_ACTIVE,
		NEARBY_ACTIVE,
		CAPACITY
	}

	public record ReserveResult(Optional<Reservation> reservation, DenialReason denial) {
		public ReserveResult {
			reservation = reservation == null ? Optional.empty() : reservation;
			// A null denial defaults to CAPACITY, never NONE, so a malformed result cannot look
			// accepted.
			denial = denial == null ? DenialReason.CAPACITY : denial;
		}

		public boolean accepted() {
			// Both conditions are needed because the record can be built with a reservation
			// alongside a non-NONE denial.
			return reservation.isPresent() && denial == DenialReason.NONE;
		}

		private static ReserveResult accepted(Encounter encounter) {
			return new ReserveResult(Optional.of(new Reservation(encounter)), DenialReason.NONE);
		}

		private static ReserveResult denied(DenialReason reason) {
			return new ReserveResult(Optional.empty(), reason);
		}
	}

	/**
	 * Decoding and encoding both fail once the map holds more than 128 entries; a passing map is
	 * copied into an immutable map.
	 */
	private static final Codec<Map<String, Encounter>> ENCOUNTERS_CODEC = Codec.unboundedMap(OWNER_KEY, Encounter.CODEC)
			.flatXmap(FourSymbolsEncounterData::validateEncounterMap, FourSymbolsEncounterData::validateEncounterMap);

	public static final Codec<FourSymbolsEncounterData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
			ENCOUNTERS_CODEC.optionalFieldOf("active", Map.of()).forGetter(data -> data.activeByOwner)
	).apply(instance, FourSymbolsEncounterData::new));

	public static final SavedDataType<FourSymbolsEncounterData> TYPE = new SavedDataType<>(
			Identifier.fromNamespaceAndPath("martialarts", "four_symbols_encounters"),
			FourSymbolsEncounterData::new,
			CODEC
	);

	/**
	 * Keyed by the owner UUID's string, which the loading constructor requires to equal the stored
	 * encounter's ownerId.
	 */
	private final Map<String, Encounter> activeByOwner = new HashMap<>();

	public FourSymbolsEncounterData() {
	}

	private FourSymbolsEncounterData(Map<String, Encounter> saved) {
		Set<UUID> encounterIds = new HashSet<>();
		Set<UUID> bossIds = new HashSet<>();
		// Orders saved entries by reservedAt, newest first, breaking ties by key, and keeps at
		// most 128 of them.
		List<Map.Entry<String, Encounter>> newest = saved.entrySet().stream()
				.filter(entry -> entry.getValue() != null)
				.sorted(Comparator.comparingLong((Map.Entry<String, Encounter> entry) -> entry.getValue().reservedAt()).reversed()
						.thenComparing(Map.Entry::getKey))
				.limit(MAX_ACTIVE_ENCOUNTERS)
				.toList();
		for (var entry : newest) {
			Encounter encounter = entry.getValue();
			// Entries filed under another owner's key are dropped.
			if (!entry.getKey().equals(encounter.ownerId().toString())) {
				continue;
			}
			// Because the list is newest first, a repeated encounter or boss id keeps the newest
			// entry and drops the older ones.
			if (!encounterIds.add(encounter.encounterId()) || !bossIds.add(encounter.bossId())) {
				continue;
			}
			activeByOwner.put(entry.getKey(), encounter);
		}
		// If anything was dropped, marking the data dirty makes the cleaned map get written back.
		if (activeByOwner.size() != saved.size()) {
			setDirty();
		}
	}

	public static FourSymbolsEncounterData get(MinecraftServer server) {
		// The data always lives in the overworld's storage, so every dimension shares one set of
		// encounters.
		return server.overworld().getDataStorage().computeIfAbsent(TYPE);
	}

	public ReserveResult reserve(UUID ownerId, UUID bossId, BlockPos anchor, long now, double exclusionRadius) {
		long safeNow = Math.max(0L, now);
		// Expired entries are removed first so that they cannot block the owner, anchor or
		// capacity checks below.
		purgeExpired(safeNow);
		String ownerKey = ownerId.toString();
		if (activeByOwner.containsKey(ownerKey)) {
			return ReserveResult.denied(DenialReason.OWNER_ACTIVE);
		}
		if (hasActiveAnchorWithinInternal(anchor, exclusionRadius)) {
			return ReserveResult.denied(DenialReason.NEARBY_ACTIVE);
		}
		// A boss id already held by another encounter is also reported as CAPACITY.
		if (activeByOwner.size() >= MAX_ACTIVE_ENCOUNTERS || activeByOwner.values().stream().anyMatch(value -> value.bossId().equals(bossId))) {
			return ReserveResult.denied(DenialReason.CAPACITY);
		}
		UUID encounterId = UUID.randomUUID();
		// If the random id collides with an existing encounter id, the request is refused instead
		// of retried.
		if (activeByOwner.values().stream().anyMatch(value -> value.encounterId().equals(encounterId))) {
			return ReserveResult.denied(DenialReason.CAPACITY);
		}
		// The expiry is now + 36000, saturating at Long.MAX_VALUE, and the anchor is stored as an
		// immutable copy.
		Encounter encounter = new Encounter(encounterId, ownerId, bossId, anchor.immutable(), safeNow, saturatingAdd(safeNow, ENCOUNTER_LIFETIME_TICKS));
		activeByOwner.put(ownerKey, encounter);
		setDirty();
		return ReserveResult.accepted(encounter);
	}

	public boolean hasActiveForOwner(UUID ownerId, long now) {
		purgeExpired(now);
		return activeByOwner.containsKey(ownerId.toString());
	}

	public boolean hasActiveAnchorWithin(BlockPos anchor, double radius, long now) {
		purgeExpired(now);
		return hasActiveAnchorWithinInternal(anchor, radius);
	}

	/**
	 * Every field, including the exact expiresAt, must match, so an encounter re-reserved at the
	 * same anchor with the same boss still fails this check for an old handle.
	 */
	public boolean isCurrent(UUID ownerId, UUID encounterId, UUID bossId, BlockPos anchor, long expiresAt, long now) {
		purgeExpired(now);
		Encounter current = activeByOwner.get(ownerId.toString());
		return current != null
				&& current.encounterId().equals(encounterId)
				&& current.bossId().equals(bossId)
				&& current.anchor().equals(anchor)
				&& current.expiresAt() == expiresAt;
	}

	public boolean rollback(Reservation reservation) {
		if (reservation == null || reservation.encounter() == null) {
			return false;
		}
		Encounter expected = reservation.encounter();
		String ownerKey = expected.ownerId().toString();
		Encounter current = activeByOwner.get(ownerKey);
		// Record equality compares all six fields, so a newer reservation for the same owner is
		// left untouched.
		if (!expected.equals(current)) {
			return false;
		}
		activeByOwner.remove(ownerKey);
		setDirty();
		return true;
	}

	/**
	 * Unlike the query methods, this does not purge expired entries, and it ignores the anchor and
	 * the expiry.
	 */
	public boolean releaseExact(UUID ownerId, UUID encounterId, UUID bossId) {
		if (ownerId == null || encounterId == null || bossId == null) {
			return false;
		}
		String ownerKey = ownerId.toString();
		Encounter current = activeByOwner.get(ownerKey);
		if (current == null || !current.encounterId().equals(encounterId) || !current.bossId().equals(bossId)) {
			return false;
		}
		activeByOwner.remove(ownerKey);
		setDirty();
		return true;
	}

	/**
	 * The distance is horizontal only and inclusive. Anchors at x,z (0,0) and (30,40) are 50
	 * apart, which counts as within a radius of 50. A negative radius acts as 0, so only the same
	 * x and z match.
	 */
	private boolean hasActiveAnchorWithinInternal(BlockPos anchor, double radius) {
		double safeRadius = Math.max(0.0, radius);
		double radiusSqr = safeRadius * safeRadius;
		for (Encounter encounter : activeByOwner.values()) {
			double dx = encounter.anchor().getX() - anchor.getX();
			double dz = encounter.anchor().getZ() - anchor.getZ();
			if (dx * dx + dz * dz <= radiusSqr) {
				return true;
			}
		}
		return false;
	}

	private void purgeExpired(long now) {
		long safeNow = Math.max(0L, now);
		boolean changed = false;
		Iterator<Encounter> iterator = activeByOwner.values().iterator();
		while (iterator.hasNext()) {
			if (iterator.next().expired(safeNow)) {
				iterator.remove();
				changed = true;
			}
		}
		if (changed) {
			setDirty();
		}
	}

	private static long saturatingAdd(long now, long duration) {
		long safeNow = Math.max(0L, now);
		// The duration is raised to at least 1 so the expiry always lies after now. For example,
		// now = Long.MAX_VALUE − 10 plus 36000 saturates to Long.MAX_VALUE.
		long safeDuration = Math.max(1L, duration);
		return Long.MAX_VALUE - safeNow < safeDuration ? Long.MAX_VALUE : safeNow + safeDuration;
	}

	private static DataResult<String> validateUuidString(String value) {
		if (value == null) {
			return DataResult.error(() -> "Four Symbols owner UUID is missing");
		}
		try {
			UUID parsed = UUID.fromString(value);
			// UUID.fromString accepts forms that toString would not output, such as uppercase hex
			// digits; comparing the round-trip rejects them.
			return parsed.toString().equals(value)
					? DataResult.success(value)
					: DataResult.error(() -> "Four Symbols owner UUID is not canonical");
		} catch (IllegalArgumentException malformed) {
			return DataResult.error(() -> "Four Symbols owner UUID is malformed");
		}
	}

	private static DataResult<Map<String, Encounter>> validateEncounterMap(Map<String, Encounter> values) {
		// The same 128 limit as MAX_ACTIVE_ENCOUNTERS is applied at both decode and encode time.
		return values.size() <= MAX_ACTIVE_ENCOUNTERS
				? DataResult.success(Map.copyOf(values))
				: DataResult.error(() -> "Four Symbols encounter map exceeds safety limit");
	}
}
