/*
 * Keeps one record per Mother artifact holding its owner, cached artifact revision, verified realm
 * and minor stage, a fixed row of Child slots and the bound void endpoint keys, saved through the
 * overworld's SavedData using the codecs below. Records are immutable: every mutator builds a new
 * record, usually through copy or replaceChild, and stores it with put, which marks the data dirty
 * so it is saved. The record constructors repair whatever they receive, so decoded and freshly
 * built values obey the same limits. Child operations find nothing until ensureMother has stored a
 * record for that Mother. The compare-and-set methods write a ready time only when the stored
 * value still equals the caller's expected value.
 */
package com.jalvilix.martialarts.artifact;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import org.jspecify.annotations.Nullable;

/**
 * Server-global Mother--Child identity registry for Starfold. Raising a slot's generation
 * invalidates every earlier copy of that Child.
 */
public final class StarfoldData extends SavedData {
	/**
	 * Cap on stored Mother records: the load constructor keeps the first 2,048 in id order, and
	 * ensureMother refuses to add a new Mother once the map is full.
	 */
	public static final int MAX_MOTHERS = 2_048;

	/**
	 * Stores UUIDs as strings and turns the exception from UUID.fromString into a DataResult error
	 * naming the raw text, so a malformed id is reported through the codec instead of being
	 * thrown.
	 */
	private static final Codec<UUID> UUID_CODEC = Codec.STRING.comapFlatMap(raw -> {
		try {
			return DataResult.success(UUID.fromString(raw));
		} catch (IllegalArgumentException malformed) {
			return DataResult.error(() -> "Invalid UUID: " + raw);
		}
	}, UUID::toString);

	/**
	 * One Child position of a Mother; generation counts the identities issued in this slot, and
	 * the bearer and consent fields only survive while the slot is active.
	 */
	public record ChildSlot(
			int slotIndex,
			Optional<UUID> childId,
			long generation,
			boolean active,
			Optional<UUID> bearerId,
			String bearerName,
			boolean arrivalConsent,
			boolean groupArrivalConsent,
			long motherReadyAtMillis,
			long childReadyAtMillis) {
		/**
		 * Missing fields decode as empty, zero, false or "Unbound", which the compact constructor
		 * then turns into a dormant slot.
		 */
		public static final Codec<ChildSlot> CODEC = RecordCodecBuilder.create(instance -> instance.group(
				Codec.INT.fieldOf("slot").forGetter(ChildSlot::slotIndex),
				UUID_CODEC.optionalFieldOf("child_id").forGetter(ChildSlot::childId),
				Codec.LONG.optionalFieldOf("generation", 0L).forGetter(ChildSlot::generation),
				Codec.BOOL.optionalFieldOf("active", false).forGetter(ChildSlot::active),
				UUID_CODEC.optionalFieldOf("bearer_id").forGetter(ChildSlot::bearerId),
				Codec.STRING.optionalFieldOf("bearer_name", "Unbound").forGetter(ChildSlot::bearerName),
				Codec.BOOL.optionalFieldOf("arrival_consent", false).forGetter(ChildSlot::arrivalConsent),
				Codec.BOOL.optionalFieldOf("group_arrival_consent", false)
						.forGetter(ChildSlot::groupArrivalConsent),
				Codec.LONG.optionalFieldOf("mother_ready_at_ms", 0L).forGetter(ChildSlot::motherReadyAtMillis),
				Codec.LONG.optionalFieldOf("child_ready_at_ms", 0L).forGetter(ChildSlot::childReadyAtMillis)
		).apply(instance, ChildSlot::new));

		public ChildSlot {
			// Null Optionals become empty so later code can call Optional methods without null
			// checks.
			childId = Objects.requireNonNullElse(childId, Optional.empty());
			bearerId = Objects.requireNonNullElse(bearerId, Optional.empty());
			bearerName = cleanName(bearerName, "Unbound");
			// Clamps to 0..MAX_CHILDREN-1, so slot 7 becomes 3 and -2 becomes 0; normalizeChildren
			// and replaceChild rely on this to index their arrays and lists safely.
			slotIndex = Math.max(0, Math.min(StarfoldProgression.MAX_CHILDREN - 1, slotIndex));
			generation = Math.max(0L, generation);
			motherReadyAtMillis = Math.max(0L, motherReadyAtMillis);
			childReadyAtMillis = Math.max(0L, childReadyAtMillis);

			// Data repair has one direction: invalid identity collapses into an unbound dormant
			// Child.
			if (childId.isEmpty() || generation == 0L) {
				childId = Optional.empty();
				generation = 0L;
				active = false;
				bearerId = Optional.empty();
				bearerName = "Unbound";
				arrivalConsent = false;
				groupArrivalConsent = false;
			}
			// An inactive or unbound slot keeps its childId and generation, the state revoke
			// produces, but loses every bearer field and both consents.
			if (!active || bearerId.isEmpty()) {
				bearerId = Optional.empty();
				bearerName = "Unbound";
				arrivalConsent = false;
				groupArrivalConsent = false;
			}
			// Group consent can only stand on top of arrival consent.
			if (!arrivalConsent) groupArrivalConsent = false;
		}

		/**
		 * Dormant generation-0 slot used to fill any index missing from a saved list.
		 */
		public static ChildSlot empty(int slotIndex) {
			return new ChildSlot(slotIndex, Optional.empty(), 0L, false, Optional.empty(),
					"Unbound", false, false, 0L, 0L);
		}

		/**
		 * Requires an active slot as well as a matching bearer id.
		 */
		public boolean isBearer(UUID playerId) {
			return active && bearerId.filter(playerId::equals).isPresent();
		}
	}

	/**
	 * Per-Mother state; children always holds exactly MAX_CHILDREN slots, indexed by slot number.
	 */
	public record MotherRecord(
			UUID motherId,
			UUID ownerId,
			String ownerName,
			long artifactRevision,
			int verifiedRealm,
			int verifiedMinorStage,
			List<ChildSlot> children,
			List<String> boundVoidEndpoints,
			long voidReadyAtMillis) {
		public static final Codec<MotherRecord> CODEC = RecordCodecBuilder.create(instance -> instance.group(
				UUID_CODEC.fieldOf("mother_id").forGetter(MotherRecord::motherId),
				UUID_CODEC.fieldOf("owner_id").forGetter(MotherRecord::ownerId),
				Codec.STRING.optionalFieldOf("owner_name", "Unknown").forGetter(MotherRecord::ownerName),
				Codec.LONG.optionalFieldOf("artifact_revision", 0L)
						.forGetter(MotherRecord::artifactRevision),
				Codec.INT.optionalFieldOf("verified_realm", 0).forGetter(MotherRecord::verifiedRealm),
				Codec.INT.optionalFieldOf("verified_minor_stage", 0)
						.forGetter(MotherRecord::verifiedMinorStage),
				ChildSlot.CODEC.listOf().optionalFieldOf("children", List.of())
						.forGetter(MotherRecord::children),
				Codec.STRING.listOf().optionalFieldOf("bound_void_endpoints", List.of())
						.forGetter(MotherRecord::boundVoidEndpoints),
				Codec.LONG.optionalFieldOf("void_ready_at_ms", 0L)
						.forGetter(MotherRecord::voidReadyAtMillis)
		).apply(instance, MotherRecord::new));

		/**
		 * Repairs every input so the stored record stays within the limits set by its verified
		 * realm.
		 */
		public MotherRecord {
			ownerName = cleanName(ownerName, "Unknown");
			artifactRevision = Math.max(0L, artifactRevision);
			verifiedRealm = Math.max(0, verifiedRealm);
			// Same 0..3 range that StarfoldProgression.childSlots applies.
			verifiedMinorStage = Math.max(0, Math.min(3, verifiedMinorStage));
			children = normalizeChildren(children);

			// The realm's endpoint cap also repairs edited or otherwise corrupted saves.
			int cap = StarfoldProgression.voidEndpointSlots(verifiedRealm);
			// The LinkedHashSet drops duplicates while keeping first-seen order, and the loop
			// stops at the cap: realm 2 keeps only the first valid key, and realms 0 and 1 keep
			// none.
			Set<String> clean = new LinkedHashSet<>();
			if (cap > 0 && boundVoidEndpoints != null) for (String endpoint : boundVoidEndpoints) {
				if (endpoint == null || endpoint.isBlank() || endpoint.length() > 64) continue;
				clean.add(endpoint);
				if (clean.size() >= cap) break;
			}
			// The stored list is immutable, so every change goes through a new record.
			boundVoidEndpoints = List.copyOf(clean);
			voidReadyAtMillis = Math.max(0L, voidReadyAtMillis);
		}

		/**
		 * Slots past this count stay stored, but issue and validate reject them.
		 */
		public int unlockedChildSlots() {
			return StarfoldProgression.childSlots(verifiedRealm, verifiedMinorStage);
		}

		public int unlockedVoidSlots() {
			return StarfoldProgression.voidEndpointSlots(verifiedRealm);
		}

		/**
		 * Returns null outside 0..size-1; after normalisation the valid range is 0..3.
		 */
		public @Nullable ChildSlot child(int slot) {
			return slot < 0 || slot >= children.size() ? null : children.get(slot);
		}

		/** True only for a usable record of this exact artifact, type, revision and owner. */
		public boolean matchesCanonical(LegendaryArtifactData.@Nullable ArtifactRecord artifact) {
			// The artifact's owner Optional must be present and equal; an unowned artifact fails.
			return artifact != null
					&& artifact.usable()
					&& artifact.artifactId().equals(motherId)
					&& artifact.typeId().equals(LegendaryArtifactTypes.STARFOLD_MOTHER_COMPASS.id())
					&& artifact.revision() == artifactRevision
					&& artifact.ownerId().filter(ownerId::equals).isPresent();
		}
	}

	/**
	 * Keyed by the Mother id's string form, the same key put uses.
	 */
	private static final Codec<Map<String, MotherRecord>> MOTHERS_CODEC =
			Codec.unboundedMap(Codec.STRING, MotherRecord.CODEC);
	/**
	 * A save without a "mothers" field loads as an empty registry.
	 */
	public static final Codec<StarfoldData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
			MOTHERS_CODEC.optionalFieldOf("mothers", Map.of()).forGetter(data -> data.mothers)
	).apply(instance, StarfoldData::new));

	/**
	 * Registers the data under martialarts:starfold_links, using the no-argument constructor for a
	 * world with no saved copy and CODEC for loading.
	 */
	public static final SavedDataType<StarfoldData> TYPE = new SavedDataType<>(
			Identifier.fromNamespaceAndPath("martialarts", "starfold_links"),
			StarfoldData::new,
			CODEC);

	/**
	 * Every write goes through put, removeMother or pruneInvalidMothers, and each of them marks
	 * the data dirty.
	 */
	private final Map<String, MotherRecord> mothers = new HashMap<>();

	public StarfoldData() {
		this(Map.of());
	}

	/**
	 * Rebuilds the map from decoded data: null values are skipped, entries are re-keyed by their
	 * own id, and the limit keeps a stable subset whatever the map's iteration order.
	 */
	private StarfoldData(Map<String, MotherRecord> saved) {
		// Keep at most MAX_MOTHERS records, chosen in a stable order.
		saved.values().stream()
				.filter(Objects::nonNull)
				.sorted(Comparator.comparing(mother -> mother.motherId().toString()))
				.limit(MAX_MOTHERS)
				.forEach(mother -> mothers.put(mother.motherId().toString(), mother));
		// Marks the data dirty when entries were dropped or two keys held the same Mother id, so
		// the trimmed map is written back.
		if (saved.size() != mothers.size()) setDirty();
	}

	public static StarfoldData get(MinecraftServer server) {
		// Lives in the overworld's data storage, and computeIfAbsent creates an empty registry the
		// first time, so the whole server shares one instance.
		return server.overworld().getDataStorage().computeIfAbsent(TYPE);
	}

	public @Nullable MotherRecord mother(UUID motherId) { return mothers.get(motherId.toString()); }

	/**
	 * Returns a snapshot sorted by id, not a view of the map.
	 */
	public List<MotherRecord> mothers() {
		return mothers.values().stream()
				.sorted(Comparator.comparing(mother -> mother.motherId().toString()))
				.toList();
	}

	/**
	 * Returns null only when the Mother is new and the registry is full; otherwise it returns the
	 * stored record.
	 */
	public @Nullable MotherRecord ensureMother(UUID motherId, UUID ownerId, String ownerName,
			long artifactRevision, int realm, int minorStage) {
		MotherRecord current = mother(motherId);
		if (current == null && mothers.size() >= MAX_MOTHERS) return null;
		// A different owner discards the previous owner's Children, endpoints and cooldown.
		boolean ownerChanged = current != null && !current.ownerId().equals(ownerId);
		MotherRecord mother;
		if (current == null || ownerChanged) {
			// A new owner starts with no Children, no void endpoints and no cooldown.
			mother = new MotherRecord(motherId, ownerId, ownerName, artifactRevision,
					realm, minorStage, List.of(), List.of(), 0L);
		} else {
			// For the same owner this refreshes the name, revision, realm and stage but keeps the
			// slots, endpoints and cooldown. The constructor re-trims endpoints to the new realm,
			// so a fall from realm 3 to 2 keeps only the first.
			mother = new MotherRecord(motherId, ownerId, ownerName, artifactRevision, realm, minorStage,
					current.children(), current.boundVoidEndpoints(), current.voidReadyAtMillis());
		}
		// Record equality compares every component, so an unchanged record is not rewritten and
		// does not mark the data dirty.
		if (!mother.equals(current)) put(mother);
		return mother;
	}

	/**
	 * Removes Mother records whose canonical artifact is missing, of another type or owner,
	 * unowned, or invalidated.
	 */
	public int pruneInvalidMothers(MinecraftServer server) {
		LegendaryArtifactData artifacts = LegendaryArtifactData.get(server);
		// Counts removals from the size difference around removeIf.
		int removed = mothers.size();
		// A revision mismatch, or any lifecycle other than INVALIDATED, does not remove a record
		// here.
		mothers.values().removeIf(mother ->
				definitivelyInvalid(mother, artifacts.artifact(mother.motherId())));
		removed -= mothers.size();
		if (removed > 0) setDirty();
		return removed;
	}

	/** Updates the cached artifact revision when the owner matches and the revision is positive. */
	public @Nullable MotherRecord refreshArtifactRevision(UUID motherId, UUID ownerId, long revision) {
		MotherRecord current = mother(motherId);
		// Returns null for an unknown Mother, a different owner or a revision of zero or below;
		// all other fields are carried over.
		if (current == null || !current.ownerId().equals(ownerId) || revision <= 0) return null;
		MotherRecord updated = new MotherRecord(current.motherId(), current.ownerId(), current.ownerName(),
				revision, current.verifiedRealm(), current.verifiedMinorStage(), current.children(),
				current.boundVoidEndpoints(), current.voidReadyAtMillis());
		if (!updated.equals(current)) put(updated);
		return updated;
	}

	public boolean removeMother(UUID motherId) {
		if (mothers.remove(motherId.toString()) == null) return false;
		setDirty();
		return true;
	}

	public @Nullable ChildSlot issue(UUID motherId, int slotIndex) {
		MotherRecord mother = mother(motherId);
		// Only unlocked slots can receive a Child.
		if (mother == null || slotIndex < 0 || slotIndex >= mother.unlockedChildSlots()) return null;
		ChildSlot old = mother.child(slotIndex);
		// Refuses when the generation is at Long.MAX_VALUE and cannot be raised without overflow.
		if (old == null || old.generation() == Long.MAX_VALUE) return null;
		// New random id, generation plus one, active and unbound, with both ready times reset.
		// Issuing over generation 3 gives generation 4, so exactChild calls that still carry the
		// old id and generation 3 fail.
		ChildSlot replacement = new ChildSlot(slotIndex, Optional.of(freshChildId()),
				old.generation() + 1L, true, Optional.empty(), "Unbound", false, false, 0L, 0L);
		replaceChild(mother, replacement);
		return replacement;
	}

	public boolean revoke(UUID motherId, int slotIndex) {
		MotherRecord mother = mother(motherId);
		ChildSlot old = mother == null ? null : mother.child(slotIndex);
		// Fails for a missing, out-of-range or already inactive slot.
		if (old == null || !old.active()) return false;
		// Keeps the id, generation and ready times, so the next issue continues from this
		// generation and the cooldowns are not cleared.
		ChildSlot revoked = new ChildSlot(slotIndex, old.childId(), old.generation(), false,
				Optional.empty(), "Unbound", false, false,
				old.motherReadyAtMillis(), old.childReadyAtMillis());
		replaceChild(mother, revoked);
		return true;
	}

	public @Nullable ChildSlot validate(StarfoldChildIdentity identity) {
		MotherRecord mother = mother(identity.motherId());
		ChildSlot child = mother == null ? null : mother.child(identity.slotIndex());
		// Checking against unlocked slots means a drop in realm or stage disables the higher slots
		// without deleting them.
		return child != null
				&& child.slotIndex() < mother.unlockedChildSlots()
				&& child.active()
				&& identity.sameGeneration(mother, child) ? child : null;
	}

	public @Nullable ChildSlot bindBearer(StarfoldChildIdentity identity, UUID bearerId,
			String bearerName) {
		MotherRecord mother = mother(identity.motherId());
		ChildSlot current = mother == null ? null : validate(identity);
		// Binding only works on an unbound, valid Child, and the Mother's owner can never become
		// its bearer.
		if (current == null || current.bearerId().isPresent()
				|| mother.ownerId().equals(bearerId)) return null;
		// A new bearer starts with both consents off.
		ChildSlot bound = new ChildSlot(current.slotIndex(), current.childId(), current.generation(),
				true, Optional.of(bearerId), bearerName, false, false,
				current.motherReadyAtMillis(), current.childReadyAtMillis());
		replaceChild(mother, bound);
		return bound;
	}

	public @Nullable ChildSlot setConsent(StarfoldChildIdentity identity, UUID bearerId, boolean consent) {
		MotherRecord mother = mother(identity.motherId());
		ChildSlot current = mother == null ? null : validate(identity);
		if (current == null || !current.isBearer(bearerId)) return null;
		// Withdrawing arrival consent also clears group consent. Granting it keeps the group flag,
		// which is already false, because the constructor clears group consent whenever arrival
		// consent is off.
		ChildSlot updated = new ChildSlot(current.slotIndex(), current.childId(), current.generation(),
				true, current.bearerId(), current.bearerName(), consent,
				consent && current.groupArrivalConsent(),
				current.motherReadyAtMillis(), current.childReadyAtMillis());
		replaceChild(mother, updated);
		return updated;
	}

	/** Bearer-controlled group arrival opt-in; enabling it requires arrival consent. */
	public @Nullable ChildSlot setGroupConsent(StarfoldChildIdentity identity, UUID bearerId,
			boolean consent) {
		MotherRecord mother = mother(identity.motherId());
		ChildSlot current = mother == null ? null : validate(identity);
		// Enabling group consent without arrival consent is rejected here rather than silently
		// cleared by the constructor.
		if (current == null || !current.isBearer(bearerId) || (consent && !current.arrivalConsent())) {
			return null;
		}
		ChildSlot updated = new ChildSlot(current.slotIndex(), current.childId(), current.generation(),
				true, current.bearerId(), current.bearerName(), current.arrivalConsent(), consent,
				current.motherReadyAtMillis(), current.childReadyAtMillis());
		replaceChild(mother, updated);
		return updated;
	}

	/** Replaces the bearer's Child with a fresh, unbound identity in the same slot. */
	public @Nullable ChildSlot rotateUnbound(StarfoldChildIdentity identity, UUID bearerId) {
		MotherRecord mother = mother(identity.motherId());
		ChildSlot current = mother == null ? null : validate(identity);
		if (current == null || !current.isBearer(bearerId) || current.generation() == Long.MAX_VALUE) return null;
		// Unlike issue, this keeps both ready times, so rotating a Child does not reset its
		// cooldowns.
		ChildSlot replacement = new ChildSlot(current.slotIndex(), Optional.of(freshChildId()),
				current.generation() + 1L, true, Optional.empty(), "Unbound", false, false,
				current.motherReadyAtMillis(), current.childReadyAtMillis());
		replaceChild(mother, replacement);
		return replacement;
	}

	public boolean compareAndSetMotherReady(UUID motherId, int slot, UUID childId, long generation,
			long expectedMillis, long readyAtMillis) {
		MotherRecord mother = mother(motherId);
		ChildSlot current = mother == null ? null : mother.child(slot);
		// The slot must still hold the same active id and generation, and its stored time must
		// equal expectedMillis. Otherwise nothing is written and false is returned, so a stale
		// caller cannot overwrite a newer value.
		if (!exactChild(current, childId, generation) || current.motherReadyAtMillis() != expectedMillis) return false;
		// A negative readyAtMillis is stored as 0 by the ChildSlot constructor.
		ChildSlot updated = new ChildSlot(slot, current.childId(), current.generation(), true,
				current.bearerId(), current.bearerName(), current.arrivalConsent(),
				current.groupArrivalConsent(), readyAtMillis, current.childReadyAtMillis());
		replaceChild(mother, updated);
		return true;
	}

	public boolean compareAndSetChildReady(UUID motherId, int slot, UUID childId, long generation,
			long expectedMillis, long readyAtMillis) {
		MotherRecord mother = mother(motherId);
		ChildSlot current = mother == null ? null : mother.child(slot);
		// Same checks as compareAndSetMotherReady, applied to the Child's own ready time.
		if (!exactChild(current, childId, generation) || current.childReadyAtMillis() != expectedMillis) return false;
		ChildSlot updated = new ChildSlot(slot, current.childId(), current.generation(), true,
				current.bearerId(), current.bearerName(), current.arrivalConsent(),
				current.groupArrivalConsent(), current.motherReadyAtMillis(), readyAtMillis);
		replaceChild(mother, updated);
		return true;
	}

	public boolean bindVoidEndpoint(UUID motherId, String endpointKey) {
		MotherRecord mother = mother(motherId);
		// Uses the constructor's endpoint rules and also refuses duplicates and a full list; at
		// realm 3 a fourth key returns false.
		if (mother == null || endpointKey == null || endpointKey.isBlank() || endpointKey.length() > 64
				|| mother.boundVoidEndpoints().contains(endpointKey)
				|| mother.boundVoidEndpoints().size() >= mother.unlockedVoidSlots()) return false;
		List<String> endpoints = new ArrayList<>(mother.boundVoidEndpoints());
		endpoints.add(endpointKey);
		put(copy(mother, mother.children(), endpoints, mother.voidReadyAtMillis()));
		return true;
	}

	public boolean unbindVoidEndpoint(UUID motherId, String endpointKey) {
		MotherRecord mother = mother(motherId);
		if (mother == null || !mother.boundVoidEndpoints().contains(endpointKey)) return false;
		List<String> endpoints = new ArrayList<>(mother.boundVoidEndpoints());
		endpoints.remove(endpointKey);
		put(copy(mother, mother.children(), endpoints, mother.voidReadyAtMillis()));
		return true;
	}

	public boolean compareAndSetVoidReady(UUID motherId, UUID ownerId, long revision,
			String endpointKey, long expectedMillis, long readyAtMillis) {
		MotherRecord mother = mother(motherId);
		// Owner, cached revision, a bound endpoint and the expected ready time must all match
		// before the shared void cooldown is written.
		if (mother == null || !mother.ownerId().equals(ownerId)
				|| mother.artifactRevision() != revision
				|| !mother.boundVoidEndpoints().contains(endpointKey)
				|| mother.voidReadyAtMillis() != expectedMillis) return false;
		put(copy(mother, mother.children(), mother.boundVoidEndpoints(), Math.max(0L, readyAtMillis)));
		return true;
	}

	private void replaceChild(MotherRecord mother, ChildSlot replacement) {
		List<ChildSlot> copy = new ArrayList<>(mother.children());
		// set works by index because children always holds MAX_CHILDREN entries and slotIndex is
		// clamped to that range.
		copy.set(replacement.slotIndex(), replacement);
		put(copy(mother, copy, mother.boundVoidEndpoints(), mother.voidReadyAtMillis()));
	}

	/**
	 * Matches the active Child exactly by id and generation, and ignores the bearer.
	 */
	private static boolean exactChild(@Nullable ChildSlot child, UUID childId, long generation) {
		return child != null
				&& child.active()
				&& child.generation() == generation
				&& child.childId().filter(childId::equals).isPresent();
	}

	private static boolean definitivelyInvalid(MotherRecord stored,
			LegendaryArtifactData.@Nullable ArtifactRecord canonical) {
		// A null record, another id or type, an INVALIDATED lifecycle, no owner, or a different
		// owner each count as invalid.
		return canonical == null
				|| !canonical.artifactId().equals(stored.motherId())
				|| !canonical.typeId().equals(LegendaryArtifactTypes.STARFOLD_MOTHER_COMPASS.id())
				|| canonical.lifecycle() == LegendaryArtifactData.Lifecycle.INVALIDATED
				|| canonical.ownerId().isEmpty()
				|| canonical.ownerId().filter(stored.ownerId()::equals).isEmpty();
	}

	/**
	 * Records are replaced under their id key, and the data is marked dirty so the change is
	 * saved.
	 */
	private void put(MotherRecord mother) {
		mothers.put(mother.motherId().toString(), mother);
		setDirty();
	}

	/**
	 * Scans every Child of every Mother, at most 2,048 × 4 ids, and draws again on a clash, so a
	 * new Child id is unique across the registry.
	 */
	private UUID freshChildId() {
		UUID id;
		do {
			id = UUID.randomUUID();
			UUID candidate = id;
			// Retry until no Child of any Mother already uses this id.
			boolean collision = mothers.values().stream()
					.flatMap(record -> record.children().stream())
					.anyMatch(child -> child.childId().filter(candidate::equals).isPresent());
			if (!collision) break;
		} while (true);
		return id;
	}

	/**
	 * Rebuilds a record with replaced children, endpoints and void cooldown; the constructor
	 * re-normalises all of them.
	 */
	private static MotherRecord copy(MotherRecord mother, List<ChildSlot> children,
			List<String> voidEndpoints, long voidReadyAtMillis) {
		return new MotherRecord(mother.motherId(), mother.ownerId(), mother.ownerName(),
				mother.artifactRevision(), mother.verifiedRealm(), mother.verifiedMinorStage(),
				children, voidEndpoints, voidReadyAtMillis);
	}

	/**
	 * The first entry for each slot index wins and gaps are filled with empty slots: a saved list
	 * holding slot 1, slot 1 again and slot 3 becomes empty 0, the first slot 1, empty 2 and slot
	 * 3.
	 */
	private static List<ChildSlot> normalizeChildren(List<ChildSlot> saved) {
		ChildSlot[] slots = new ChildSlot[StarfoldProgression.MAX_CHILDREN];
		if (saved != null) for (ChildSlot child : saved) {
			if (child != null && slots[child.slotIndex()] == null) slots[child.slotIndex()] = child;
		}
		List<ChildSlot> complete = new ArrayList<>(StarfoldProgression.MAX_CHILDREN);
		for (int slot = 0; slot < StarfoldProgression.MAX_CHILDREN; slot++) {
			complete.add(slots[slot] == null ? ChildSlot.empty(slot) : slots[slot]);
		}
		return List.copyOf(complete);
	}

	/**
	 * Null or blank values become the fallback, and longer values are cut to 64 characters.
	 */
	private static String cleanName(String value, String fallback) {
		return value == null || value.isBlank() ? fallback
				: value.length() > 64 ? value.substring(0, 64) : value;
	}
}
