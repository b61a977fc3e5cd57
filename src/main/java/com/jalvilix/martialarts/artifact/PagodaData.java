/*
 * Keeps world-wide state for pagoda artifacts in the overworld's saved-data storage: one record
 * per artifact id, at most one refinement session per artifact id, one occupant entry per player
 * UUID string, and a counter that hands out cell numbers. Records are immutable, so each mutator
 * builds a replacement, puts it in its map and calls setDirty so the change is saved. The revision
 * number ties refinement sessions to a single ownership period: callers pass the revision they
 * observed, and binding, sealing or a finished refinement bump it, which makes older sessions
 * stale. Placing or rebinding an artifact discards its refinement session.
 */
package com.jalvilix.martialarts.artifact;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import org.jspecify.annotations.Nullable;

/**
 * One world-level capsule per pagoda item id.
 */
public final class PagodaData extends SavedData {
    /**
     * Number of successful advanceRefinement calls a non-owner needs to strip ownership; at one
     * call per game tick (20 per second) this is one hour.
     */
    public static final int REFINEMENT_TICKS = 72_000;
    /**
     * A different refiner on the same revision is refused until now minus the holder's lastActive
     * reaches this many ticks, which is ten minutes at 20 ticks per second.
     */
    public static final int REFINEMENT_SESSION_TIMEOUT_TICKS = 12_000;
    public static final int EMERGENCY_DELAY_TICKS = 1_200;

    /**
     * Immutable state of one artifact; an empty ownerId means unbound, and revision changes only
     * on owner changes and sealing, not on placement or settings.
     */
    public record ArtifactRecord(
            long cell,
            String ownerId,
            String ownerName,
            int revision,
            boolean initialized,
            boolean placed,
            String exteriorDimension,
            int exteriorX,
            int exteriorY,
            int exteriorZ,
            boolean guestsOpen,
            boolean creaturesOpen,
            long sealedAt) {
        /**
         * Only cell is required; every other missing field decodes to the value create uses,
         * except that owner_id and owner_name fall back to the unbound state.
         */
        public static final Codec<ArtifactRecord> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.LONG.fieldOf("cell").forGetter(ArtifactRecord::cell),
                Codec.STRING.optionalFieldOf("owner_id", "").forGetter(ArtifactRecord::ownerId),
                Codec.STRING.optionalFieldOf("owner_name", "Unbound").forGetter(ArtifactRecord::ownerName),
                Codec.INT.optionalFieldOf("revision", 1).forGetter(ArtifactRecord::revision),
                Codec.BOOL.optionalFieldOf("initialized", false).forGetter(ArtifactRecord::initialized),
                Codec.BOOL.optionalFieldOf("placed", false).forGetter(ArtifactRecord::placed),
                Codec.STRING.optionalFieldOf("exterior_dimension", "minecraft:overworld").forGetter(ArtifactRecord::exteriorDimension),
                Codec.INT.optionalFieldOf("exterior_x", 0).forGetter(ArtifactRecord::exteriorX),
                Codec.INT.optionalFieldOf("exterior_y", 64).forGetter(ArtifactRecord::exteriorY),
                Codec.INT.optionalFieldOf("exterior_z", 0).forGetter(ArtifactRecord::exteriorZ),
                Codec.BOOL.optionalFieldOf("guests_open", false).forGetter(ArtifactRecord::guestsOpen),
                Codec.BOOL.optionalFieldOf("creatures_open", false).forGetter(ArtifactRecord::creaturesOpen),
                Codec.LONG.optionalFieldOf("sealed_at", 0L).forGetter(ArtifactRecord::sealedAt)
        ).apply(instance, ArtifactRecord::new));

        /**
         * Compares against the UUID's canonical string form, which is the form withOwner stores,
         * and never matches an unbound record.
         */
        public boolean isOwner(UUID player) {
            return !ownerId.isEmpty() && ownerId.equals(player.toString());
        }

        /**
         * Starts a new ownership period by bumping revision, and closes guest and creature access
         * so the new owner starts from closed settings while placement is kept.
         */
        public ArtifactRecord withOwner(UUID owner, String name) {
            return new ArtifactRecord(cell, owner.toString(), name, revision + 1, initialized,
                    placed, exteriorDimension, exteriorX, exteriorY, exteriorZ, false, false, sealedAt);
        }

        /**
         * Unbinds, unplaces and closes access in one step, recording now as sealedAt and bumping
         * revision so any session on the old revision stops counting.
         */
        public ArtifactRecord withoutOwner(long now) {
            return new ArtifactRecord(cell, "", "Unbound", revision + 1, initialized,
                    false, exteriorDimension, exteriorX, exteriorY, exteriorZ, false, false, now);
        }

        /**
         * Marks the artifact placed at the given spot without bumping revision, closing guest and
         * creature access.
         */
        public ArtifactRecord atExterior(String dimension, int x, int y, int z) {
            return new ArtifactRecord(cell, ownerId, ownerName, revision, initialized,
                    true, dimension, x, y, z, false, false, sealedAt);
        }

        /**
         * Same as withoutOwner but keeps the owner.
         */
        public ArtifactRecord sealed(long now) {
            return new ArtifactRecord(cell, ownerId, ownerName, revision + 1, initialized,
                    false, exteriorDimension, exteriorX, exteriorY, exteriorZ, false, false, now);
        }

        public ArtifactRecord withSettings(boolean guests, boolean creatures) {
            return new ArtifactRecord(cell, ownerId, ownerName, revision, initialized,
                    placed, exteriorDimension, exteriorX, exteriorY, exteriorZ,
                    guests, creatures, sealedAt);
        }

        public ArtifactRecord markInitialized() {
            return new ArtifactRecord(cell, ownerId, ownerName, revision, true,
                    placed, exteriorDimension, exteriorX, exteriorY, exteriorZ,
                    guestsOpen, creaturesOpen, sealedAt);
        }
    }

    /**
     * Progress of one refiner against one artifact revision; lastActive is the now of the latest
     * advance and drives the session timeout.
     */
    public record RefinementRecord(
            String refinerId,
            int revision,
            int ticks,
            long lastActive) {
        public static final Codec<RefinementRecord> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.fieldOf("refiner_id").forGetter(RefinementRecord::refinerId),
                Codec.INT.fieldOf("revision").forGetter(RefinementRecord::revision),
                Codec.INT.optionalFieldOf("ticks", 0).forGetter(RefinementRecord::ticks),
                Codec.LONG.optionalFieldOf("last_active", 0L).forGetter(RefinementRecord::lastActive)
        ).apply(instance, RefinementRecord::new));
    }

    /**
     * Which artifact a player is inside and the time they entered it.
     */
    public record OccupantRecord(String artifactId, long enteredAt) {
        public static final Codec<OccupantRecord> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.fieldOf("artifact_id").forGetter(OccupantRecord::artifactId),
                Codec.LONG.fieldOf("entered_at").forGetter(OccupantRecord::enteredAt)
        ).apply(instance, OccupantRecord::new));
    }

    private static final Codec<Map<String, ArtifactRecord>> ARTIFACTS_CODEC =
            Codec.unboundedMap(Codec.STRING, ArtifactRecord.CODEC);
    private static final Codec<Map<String, RefinementRecord>> REFINEMENTS_CODEC =
            Codec.unboundedMap(Codec.STRING, RefinementRecord.CODEC);
    private static final Codec<Map<String, OccupantRecord>> OCCUPANTS_CODEC =
            Codec.unboundedMap(Codec.STRING, OccupantRecord.CODEC);
    /**
     * Every field is optional, so an empty or older save decodes to empty maps and a counter of 0.
     */
    public static final Codec<PagodaData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            ARTIFACTS_CODEC.optionalFieldOf("artifacts", Map.of()).forGetter(data -> data.artifacts),
            REFINEMENTS_CODEC.optionalFieldOf("refinements", Map.of()).forGetter(data -> data.refinements),
            OCCUPANTS_CODEC.optionalFieldOf("occupants", Map.of()).forGetter(data -> data.occupants),
            Codec.LONG.optionalFieldOf("next_cell", 0L).forGetter(data -> data.nextCell)
    ).apply(instance, PagodaData::new));
    /**
     * When nothing has been saved yet, computeIfAbsent falls back to the no-argument constructor.
     */
    public static final SavedDataType<PagodaData> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("martialarts", "seven_story_pagoda"),
            PagodaData::new,
            CODEC
    );

    private final Map<String, ArtifactRecord> artifacts;
    private final Map<String, RefinementRecord> refinements;
    private final Map<String, OccupantRecord> occupants;
    private long nextCell;

    public PagodaData() {
        this(Map.of(), Map.of(), Map.of(), 0L);
    }

    private PagodaData(Map<String, ArtifactRecord> artifacts, Map<String, RefinementRecord> refinements,
                       Map<String, OccupantRecord> occupants, long nextCell) {
        // Copied into HashMaps so the mutators can put and remove even when given immutable inputs
        // such as Map.of().
        this.artifacts = new HashMap<>(artifacts);
        this.refinements = new HashMap<>(refinements);
        this.occupants = new HashMap<>(occupants);
        // A negative stored counter is clamped to 0.
        this.nextCell = Math.max(0L, nextCell);
    }

    public static PagodaData get(MinecraftServer server) {
        // Always reads from the overworld's storage, so every dimension shares this single
        // instance.
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    public @Nullable ArtifactRecord artifact(String artifactId) {
        return artifacts.get(artifactId);
    }

    public Map<String, ArtifactRecord> artifactsSnapshot() {
        return Map.copyOf(artifacts);
    }

    /**
     * Linear scan; if two records share a cell, for example after restore, whichever HashMap
     * iteration reaches first wins.
     */
    public @Nullable ArtifactRecord artifactAtCell(long cell) {
        for (ArtifactRecord record : artifacts.values()) {
            if (record.cell() == cell) return record;
        }
        return null;
    }

    /**
     * Returns an empty string instead of null when no artifact uses the cell.
     */
    public String artifactIdAtCell(long cell) {
        for (Map.Entry<String, ArtifactRecord> entry : artifacts.entrySet()) {
            if (entry.getValue().cell() == cell) return entry.getKey();
        }
        return "";
    }

    /**
     * Idempotent: an existing id returns its record unchanged, even for a different owner. With
     * nextCell at 3, the new record gets cell 3 and the counter moves to 4.
     */
    public ArtifactRecord create(String artifactId, UUID owner, String ownerName) {
        ArtifactRecord existing = artifacts.get(artifactId);
        if (existing != null) return existing;
        ArtifactRecord created = new ArtifactRecord(nextCell++, owner.toString(), ownerName,
                1, false, false, "minecraft:overworld", 0, 64, 0, false, false, 0L);
        artifacts.put(artifactId, created);
        setDirty();
        return created;
    }

    /**
     * Only an unbound record takes the new owner; an owned one is returned untouched. The
     * refinement entry is dropped because the revision changes.
     */
    public ArtifactRecord bind(String artifactId, UUID owner, String ownerName) {
        ArtifactRecord old = artifacts.get(artifactId);
        if (old == null) return create(artifactId, owner, ownerName);
        if (!old.ownerId().isEmpty()) return old;
        ArtifactRecord bound = old.withOwner(owner, ownerName);
        artifacts.put(artifactId, bound);
        refinements.remove(artifactId);
        setDirty();
        return bound;
    }

    /**
     * Throws for an unknown id; the session is dropped because advanceRefinement refuses placed
     * artifacts anyway.
     */
    public ArtifactRecord updateExterior(String artifactId, String dimension,
                                         int x, int y, int z) {
        ArtifactRecord old = artifacts.get(artifactId);
        if (old == null) throw new IllegalStateException("Unknown pagoda " + artifactId);
        ArtifactRecord updated = old.atExterior(dimension, x, y, z);
        artifacts.put(artifactId, updated);
        refinements.remove(artifactId);
        setDirty();
        return updated;
    }

    /**
     * Keeps the owner but unplaces the artifact and bumps revision; an existing refinement entry
     * stays in the map but no longer matches.
     */
    public ArtifactRecord seal(String artifactId, long now) {
        ArtifactRecord old = artifacts.get(artifactId);
        if (old == null) throw new IllegalStateException("Unknown pagoda " + artifactId);
        ArtifactRecord updated = old.sealed(now);
        artifacts.put(artifactId, updated);
        setDirty();
        return updated;
    }

    /**
     * Replaces the record wholesale without checking its cell or revision; the id only has to be
     * known already.
     */
    public void restore(String artifactId, ArtifactRecord snapshot) {
        if (!artifacts.containsKey(artifactId))
            throw new IllegalStateException("Unknown pagoda " + artifactId);
        artifacts.put(artifactId, snapshot);
        setDirty();
    }

    public ArtifactRecord settings(String artifactId, boolean guests, boolean creatures) {
        ArtifactRecord old = artifacts.get(artifactId);
        if (old == null) throw new IllegalStateException("Unknown pagoda " + artifactId);
        ArtifactRecord updated = old.withSettings(guests, creatures);
        artifacts.put(artifactId, updated);
        setDirty();
        return updated;
    }

    public ArtifactRecord initialized(String artifactId) {
        ArtifactRecord old = artifacts.get(artifactId);
        if (old == null) throw new IllegalStateException("Unknown pagoda " + artifactId);
        // Already initialized returns early without marking the data dirty.
        if (old.initialized()) return old;
        ArtifactRecord updated = old.markInitialized();
        artifacts.put(artifactId, updated);
        setDirty();
        return updated;
    }

    /**
     * Returns the new tick count, 0 if refinement is not allowed, or -1 while
     * another refiner's session on the same revision is still active.
     */
    public int advanceRefinement(String artifactId, UUID refiner, int revision, long now) {
        ArtifactRecord artifact = artifacts.get(artifactId);
        // Refusal cases: unknown id, placed, unbound, revision no longer current, or the owner
        // trying to refine their own artifact.
        if (artifact == null || artifact.placed() || artifact.ownerId().isEmpty()
                || artifact.revision() != revision || artifact.isOwner(refiner)) return 0;
        RefinementRecord progress = refinements.get(artifactId);
        // The existing session belongs to someone else or to an older revision.
        if (progress != null && (!progress.refinerId().equals(refiner.toString())
                || progress.revision() != revision)) {
            // Blocks only a live session on the current revision. With lastActive 1000, now 12999
            // gives 11999, below 12000, so -1; at now 13000 the session counts as abandoned.
            if (progress.revision() == revision
                    && now - progress.lastActive() < REFINEMENT_SESSION_TIMEOUT_TICKS) return -1;
            // A stale or abandoned session is discarded, so this refiner starts from zero.
            progress = null;
        }
        // Adds one tick and caps the total; for example 71999 becomes 72000.
        int ticks = Math.min(REFINEMENT_TICKS, (progress == null ? 0 : progress.ticks()) + 1);
        refinements.put(artifactId, new RefinementRecord(
                refiner.toString(), revision, ticks, now));
        // Finishing unbinds and unplaces the artifact with a new revision and deletes the session,
        // yet still returns the full count so callers can detect completion.
        if (ticks >= REFINEMENT_TICKS) {
            artifacts.put(artifactId, artifact.withoutOwner(now));
            refinements.remove(artifactId);
        }
        setDirty();
        return ticks;
    }

    public int refinementProgress(String artifactId, UUID refiner, int revision) {
        RefinementRecord record = refinements.get(artifactId);
        // Gives 0 when there is no session, another refiner holds it, or the revision is stale;
        // the timeout is not considered here.
        return record != null && record.refinerId().equals(refiner.toString())
                && record.revision() == revision ? record.ticks() : 0;
    }

    /**
     * Overwrites any earlier entry, so a player is recorded inside only one artifact at a time.
     */
    public void enter(UUID player, String artifactId, long now) {
        occupants.put(player.toString(), new OccupantRecord(artifactId, now));
        setDirty();
    }

    public Optional<OccupantRecord> occupant(UUID player) {
        return Optional.ofNullable(occupants.get(player.toString()));
    }

    public void leave(UUID player) {
        // Marks dirty only when an entry was actually removed.
        if (occupants.remove(player.toString()) != null) setDirty();
    }
}
