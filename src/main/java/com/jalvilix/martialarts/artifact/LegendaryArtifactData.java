/*
 * Persists legendary artifact records, refinement progress and per-player attunements as world
 * saved data, encoded through codecs as maps with string keys. Artifact and refinement entries are
 * keyed by the artifact UUID as a string, and attunements map an owner UUID string to an artifact
 * UUID string. After each artifact change, rebuildIndices recomputes an owner-and-type index and
 * the set of artifacts that share an owner and type, which ownedArtifact and conflicted read.
 * Mutators mark the data dirty so the world saves it; the package-private ones serve other classes
 * in this package.
 */
package com.jalvilix.martialarts.artifact;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import org.jspecify.annotations.Nullable;

/**
 * Saved table of legendary artifacts, their refinement progress and player attunements.
 */
public final class LegendaryArtifactData extends SavedData {
    /**
     * A malformed UUID string becomes a decode error instead of a thrown exception.
     */
    private static final Codec<UUID> UUID_CODEC = Codec.STRING.comapFlatMap(raw -> {
        try {
            return DataResult.success(UUID.fromString(raw));
        } catch (IllegalArgumentException malformed) {
            return DataResult.error(() -> "Invalid UUID: " + raw);
        }
    }, UUID::toString);
    /**
     * Any runtime failure from parsing becomes a decode error.
     */
    private static final Codec<Identifier> IDENTIFIER_CODEC = Codec.STRING.comapFlatMap(raw -> {
        try {
            return DataResult.success(Identifier.parse(raw));
        } catch (RuntimeException malformed) {
            return DataResult.error(() -> "Invalid identifier: " + raw);
        }
    }, Identifier::toString);

    /**
     * INVALIDATED records are left out of the ownership index and of canOwn.
     */
    public enum Lifecycle {
        PORTABLE,
        RECOVERY_PENDING,
        INVALIDATED;

        /**
         * Reads any letter case and writes lowercase, for example recovery_pending.
         */
        static final Codec<Lifecycle> CODEC = Codec.STRING.comapFlatMap(raw -> {
            try {
                return DataResult.success(Lifecycle.valueOf(raw.toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException malformed) {
                return DataResult.error(() -> "Unknown artifact lifecycle: " + raw);
            }
        }, value -> value.name().toLowerCase(Locale.ROOT));
    }

    public record ArtifactRecord(UUID artifactId,
                                 Identifier typeId,
                                 Optional<UUID> ownerId,
                                 String ownerName,
                                 long revision,
                                 Lifecycle lifecycle,
                                 long primaryReadyAtMillis,
                                 long secondaryReadyAtMillis,
                                 double storedCharge,
                                 long updatedAtMillis) {
        /**
         * Only artifact_id and type are required; other fields default, for example owner_name
         * "Unbound", revision 1 and lifecycle portable.
         */
        public static final Codec<ArtifactRecord> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                UUID_CODEC.fieldOf("artifact_id").forGetter(ArtifactRecord::artifactId),
                IDENTIFIER_CODEC.fieldOf("type").forGetter(ArtifactRecord::typeId),
                UUID_CODEC.optionalFieldOf("owner_id").forGetter(ArtifactRecord::ownerId),
                Codec.STRING.optionalFieldOf("owner_name", "Unbound").forGetter(ArtifactRecord::ownerName),
                Codec.LONG.optionalFieldOf("revision", 1L).forGetter(ArtifactRecord::revision),
                Lifecycle.CODEC.optionalFieldOf("lifecycle", Lifecycle.PORTABLE).forGetter(ArtifactRecord::lifecycle),
                Codec.LONG.optionalFieldOf("primary_ready_at_ms", 0L).forGetter(ArtifactRecord::primaryReadyAtMillis),
                Codec.LONG.optionalFieldOf("secondary_ready_at_ms", 0L).forGetter(ArtifactRecord::secondaryReadyAtMillis),
                Codec.DOUBLE.optionalFieldOf("stored_charge", 0D).forGetter(ArtifactRecord::storedCharge),
                Codec.LONG.optionalFieldOf("updated_at_ms", 0L).forGetter(ArtifactRecord::updatedAtMillis)
        ).apply(instance, ArtifactRecord::new));

        /**
         * Normalizes nulls and blank names; a null lifecycle becomes INVALIDATED, unlike the codec
         * default of PORTABLE.
         */
        public ArtifactRecord {
            ownerId = ownerId == null ? Optional.empty() : ownerId;
            ownerName = ownerName == null || ownerName.isBlank() ? "Unbound" : ownerName;
            lifecycle = lifecycle == null ? Lifecycle.INVALIDATED : lifecycle;
        }

        public boolean isOwner(UUID player) {
            // False when there is no owner.
            return ownerId.filter(player::equals).isPresent();
        }

        public boolean usable() {
            // Needs a portable lifecycle and a positive revision; revision 0 is never usable.
            return lifecycle == Lifecycle.PORTABLE && revision > 0L;
        }
    }

    public record RefinementRecord(UUID refinerId,
                                   long revision,
                                   int progressTicks,
                                   long lastActiveGameTick) {
        public static final Codec<RefinementRecord> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                UUID_CODEC.fieldOf("refiner_id").forGetter(RefinementRecord::refinerId),
                Codec.LONG.fieldOf("revision").forGetter(RefinementRecord::revision),
                Codec.INT.optionalFieldOf("progress_ticks", 0).forGetter(RefinementRecord::progressTicks),
                Codec.LONG.optionalFieldOf("last_active_game_tick", 0L).forGetter(RefinementRecord::lastActiveGameTick)
        ).apply(instance, RefinementRecord::new));
    }

    /**
     * Key of the derived owner-and-type index.
     */
    private record OwnerTypeKey(UUID owner, Identifier type) {
    }

    private static final Codec<Map<String, ArtifactRecord>> ARTIFACTS_CODEC =
            Codec.unboundedMap(Codec.STRING, ArtifactRecord.CODEC);
    private static final Codec<Map<String, RefinementRecord>> REFINEMENTS_CODEC =
            Codec.unboundedMap(Codec.STRING, RefinementRecord.CODEC);
    private static final Codec<Map<String, String>> ATTUNEMENTS_CODEC =
            Codec.unboundedMap(Codec.STRING, Codec.STRING);
    /**
     * Each map may be absent from the saved data and then loads empty.
     */
    public static final Codec<LegendaryArtifactData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            ARTIFACTS_CODEC.optionalFieldOf("artifacts", Map.of()).forGetter(data -> data.artifacts),
            REFINEMENTS_CODEC.optionalFieldOf("refinements", Map.of()).forGetter(data -> data.refinements),
            ATTUNEMENTS_CODEC.optionalFieldOf("attunements", Map.of()).forGetter(data -> data.attunements)
    ).apply(instance, LegendaryArtifactData::new));
    /**
     * Created through the no-argument constructor when no saved data exists yet.
     */
    public static final SavedDataType<LegendaryArtifactData> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("martialarts", "legendary_artifacts"),
            LegendaryArtifactData::new,
            CODEC
    );

    /**
     * Keyed by each record's artifactId as a string.
     */
    private final Map<String, ArtifactRecord> artifacts;
    private final Map<String, RefinementRecord> refinements;
    private final Map<String, String> attunements;
    /**
     * Derived and never saved; rebuilt by rebuildIndices.
     */
    private final Map<OwnerTypeKey, UUID> ownerTypeIndex = new HashMap<>();
    /**
     * Every artifact whose owner and type match another live artifact's.
     */
    private final Set<UUID> conflictedArtifacts = new HashSet<>();

    public LegendaryArtifactData() {
        this(Map.of(), Map.of(), Map.of());
    }

    private LegendaryArtifactData(Map<String, ArtifactRecord> artifacts,
                                  Map<String, RefinementRecord> refinements,
                                  Map<String, String> attunements) {
        this.artifacts = new HashMap<>();
        // Saved keys are ignored and records are keyed by their own id, so null entries are
        // dropped and, if two keys hold the same id, the later one iterated wins.
        artifacts.forEach((key, record) -> {
            if (record != null) {
                this.artifacts.put(record.artifactId().toString(), record);
            }
        });
        // Copied into HashMaps so later put and remove calls also work on the immutable Map.of
        // defaults.
        this.refinements = new HashMap<>(refinements);
        this.attunements = new HashMap<>(attunements);
        rebuildIndices();
    }

    public static LegendaryArtifactData get(MinecraftServer server) {
        // Stored in the overworld's data storage, so the server has one table shared by all
        // dimensions.
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    public @Nullable ArtifactRecord artifact(UUID artifactId) {
        return artifacts.get(artifactId.toString());
    }

    /**
     * Sorted by id string for a stable order.
     */
    public List<ArtifactRecord> artifacts() {
        return artifacts.values().stream()
                .sorted(Comparator.comparing(record -> record.artifactId().toString()))
                .toList();
    }

    public List<ArtifactRecord> artifactsOwnedBy(UUID owner) {
        // Sorted by type id; includes invalidated records, unlike the index.
        return artifacts.values().stream()
                .filter(record -> record.ownerId().filter(owner::equals).isPresent())
                .sorted(Comparator.comparing(record -> record.typeId().toString()))
                .toList();
    }

    public List<ArtifactRecord> pendingFor(UUID owner) {
        return artifacts.values().stream()
                .filter(record -> record.lifecycle() == Lifecycle.RECOVERY_PENDING
                        && record.ownerId().filter(owner::equals).isPresent())
                .sorted(Comparator.comparing(record -> record.typeId().toString()))
                .toList();
    }

    /**
     * Scans records directly so exceptArtifact can be skipped; returns false when any
     * non-invalidated artifact of this owner and type other than exceptArtifact exists, and a null
     * exceptArtifact excludes nothing.
     */
    boolean canOwn(UUID owner, Identifier type, @Nullable UUID exceptArtifact) {
        for (ArtifactRecord record : artifacts.values()) {
            if (record.lifecycle() != Lifecycle.INVALIDATED
                    && record.ownerId().filter(owner::equals).isPresent()
                    && record.typeId().equals(type)
                    && !record.artifactId().equals(exceptArtifact)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Gives the id that sorts first among the owner's live artifacts of that type, even when
     * several conflict.
     */
    Optional<UUID> ownedArtifact(UUID owner, Identifier type) {
        return Optional.ofNullable(ownerTypeIndex.get(new OwnerTypeKey(owner, type)));
    }

    boolean conflicted(UUID artifactId) {
        return conflictedArtifacts.contains(artifactId);
    }

    /**
     * Replaces any record with the same id and rebuilds the indices, which costs a pass over all
     * artifacts on each put.
     */
    void put(ArtifactRecord record) {
        artifacts.put(record.artifactId().toString(), record);
        rebuildIndices();
        setDirty();
    }

    @Nullable RefinementRecord refinement(UUID artifactId) {
        return refinements.get(artifactId.toString());
    }

    /**
     * Refinements do not affect the indices, so no rebuild is needed.
     */
    void putRefinement(UUID artifactId, RefinementRecord refinement) {
        refinements.put(artifactId.toString(), refinement);
        setDirty();
    }

    void removeRefinement(UUID artifactId) {
        if (refinements.remove(artifactId.toString()) != null) {
            setDirty();
        }
    }

    Collection<Map.Entry<String, RefinementRecord>> refinements() {
        // A snapshot, so callers can change refinements while iterating it.
        return List.copyOf(refinements.entrySet());
    }

    /**
     * A stored value that is not a valid UUID counts as no attunement.
     */
    Optional<UUID> attuned(UUID owner) {
        String raw = attunements.get(owner.toString());
        if (raw == null) {
            return Optional.empty();
        }
        try {
            return Optional.of(UUID.fromString(raw));
        } catch (IllegalArgumentException malformed) {
            return Optional.empty();
        }
    }

    boolean isAttuned(UUID owner, UUID artifact) {
        return attuned(owner).filter(artifact::equals).isPresent();
    }

    void setAttuned(UUID owner, UUID artifact) {
        attunements.put(owner.toString(), artifact.toString());
        setDirty();
    }

    void clearAttuned(UUID owner, @Nullable UUID expectedArtifact) {
        String current = attunements.get(owner.toString());
        // A null expectedArtifact clears whatever is attuned; otherwise only a match is cleared,
        // for example attuned to A, clearAttuned(owner, B) leaves A.
        if (current == null || expectedArtifact != null && !current.equals(expectedArtifact.toString())) {
            return;
        }
        attunements.remove(owner.toString());
        setDirty();
    }

    Map<String, String> attunements() {
        return Map.copyOf(attunements);
    }

    /**
     * Groups live, owned records by owner and type, then indexes one id per group.
     */
    private void rebuildIndices() {
        ownerTypeIndex.clear();
        conflictedArtifacts.clear();
        Map<OwnerTypeKey, List<UUID>> grouped = new HashMap<>();
        for (ArtifactRecord record : artifacts.values()) {
            if (record.lifecycle() == Lifecycle.INVALIDATED || record.ownerId().isEmpty()) {
                continue;
            }
            OwnerTypeKey key = new OwnerTypeKey(record.ownerId().get(), record.typeId());
            grouped.computeIfAbsent(key, ignored -> new ArrayList<>()).add(record.artifactId());
        }
        grouped.forEach((key, ids) -> {
            // Sorting by id string makes the indexed choice repeatable; for ids starting 1 and 9
            // the one starting 1 is indexed and both are marked conflicted.
            ids.sort(Comparator.comparing(UUID::toString));
            ownerTypeIndex.put(key, ids.getFirst());
            if (ids.size() > 1) {
                conflictedArtifacts.addAll(ids);
            }
        });
    }
}
