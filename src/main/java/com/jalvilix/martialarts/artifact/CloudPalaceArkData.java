/*
 * Keeps a server-wide ledger of Arks in saved data, keyed by canonical UUID string, each record
 * holding its owner, a unique cabin cell, a lifecycle state and deployment details. allocate hands
 * out cells from a counter that only grows, and records are never removed, so a cell is never
 * reused even after retirement. markDeployed, markPortable, markCabinInitialized and retire each
 * require the caller's revision to match the stored one; on success they bump the revision,
 * replace the record and mark the data dirty. A caller holding an old revision gets null or a
 * no-op instead of overwriting newer state.
 */
package com.jalvilix.martialarts.artifact;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import org.jspecify.annotations.Nullable;

public final class CloudPalaceArkData extends SavedData {
    /**
     * Caps both the record count and the cell range 0..4095; once nextCell reaches it, allocation
     * fails for good.
     */
    public static final int MAX_ARKS = 4096;

    /**
     * Both directions parse and reformat, so any accepted UUID is stored in the lowercase
     * hyphenated form that UUID.toString produces; 36 is that form's length.
     */
    private static final Codec<String> UUID_STRING = Codec.sizeLimitedString(
        36
    )
        .flatXmap(
            CloudPalaceArkData::canonicalUuid,
            CloudPalaceArkData::canonicalUuid
        );
    /**
     * Like UUID_STRING, except a blank value decodes to the empty string, which marks no deployed
     * entity.
     */
    private static final Codec<String> OPTIONAL_UUID_STRING = Codec.sizeLimitedString(
        36
    )
        .flatXmap(
            CloudPalaceArkData::canonicalOptionalUuid,
            CloudPalaceArkData::canonicalOptionalUuid
        );
    private static final Codec<String> OWNER_NAME = Codec.sizeLimitedString(
        64
    );
    private static final Codec<String> DIMENSION_ID = Codec.sizeLimitedString(
        192
    );
    private static final Codec<Long> CELL_INDEX = boundedLong(
        0L,
        MAX_ARKS - 1L,
        "Ark cabin cell"
    );
    /**
     * Allows one past the last cell, because a ledger whose cells are all used stores next_cell as
     * MAX_ARKS.
     */
    private static final Codec<Long> NEXT_CELL = boundedLong(
        0L,
        MAX_ARKS,
        "next Ark cabin cell"
    );

    public enum Lifecycle {
        PORTABLE,
        DEPLOYED,
        RETIRED;

        /**
         * Lifecycle names are written lowercase and read case-insensitively; an unknown name fails
         * decoding rather than defaulting.
         */
        private static final Codec<Lifecycle> CODEC =
            Codec.STRING.flatXmap(
                raw -> {
                    try {
                        return DataResult.success(
                            valueOf(raw.toUpperCase(Locale.ROOT))
                        );
                    } catch (IllegalArgumentException malformed) {
                        return DataResult.error(
                            () -> "Unknown Ark lifecycle: " + raw
                        );
                    }
                },
                value ->
                    DataResult.success(value.name().toLowerCase(Locale.ROOT))
            );
    }

    /**
     * Ledger entry for one Ark; every state change bumps its revision.
     */
    public record ArkRecord(
        String arkId,
        String ownerId,
        String ownerName,
        long cellIndex,
        long revision,
        Lifecycle lifecycle,
        String deployedEntityId,
        String deployedDimension,
        long deployedPos,
        boolean cabinInitialized
    ) {
        /**
         * Only ark_id, owner_id and cell are required; missing fields default to a PORTABLE record
         * at revision 1 with no deployment and an uninitialized cabin.
         */
        public static final Codec<ArkRecord> CODEC =
            RecordCodecBuilder.create(
                instance ->
                    instance
                        .group(
                            UUID_STRING.fieldOf("ark_id")
                                .forGetter(ArkRecord::arkId),
                            UUID_STRING.fieldOf("owner_id")
                                .forGetter(ArkRecord::ownerId),
                            OWNER_NAME
                                .optionalFieldOf("owner_name", "Unknown")
                                .forGetter(ArkRecord::ownerName),
                            CELL_INDEX.fieldOf("cell")
                                .forGetter(ArkRecord::cellIndex),
                            Codec.LONG
                                .optionalFieldOf("revision", 1L)
                                .forGetter(ArkRecord::revision),
                            Lifecycle.CODEC
                                .optionalFieldOf(
                                    "lifecycle",
                                    Lifecycle.PORTABLE
                                )
                                .forGetter(ArkRecord::lifecycle),
                            OPTIONAL_UUID_STRING
                                .optionalFieldOf("deployed_entity", "")
                                .forGetter(ArkRecord::deployedEntityId),
                            DIMENSION_ID
                                .optionalFieldOf("deployed_dimension", "")
                                .forGetter(ArkRecord::deployedDimension),
                            Codec.LONG
                                .optionalFieldOf("deployed_pos", 0L)
                                .forGetter(ArkRecord::deployedPos),
                            Codec.BOOL
                                .optionalFieldOf("cabin_initialized", false)
                                .forGetter(ArkRecord::cabinInitialized)
                        )
                        .apply(instance, ArkRecord::new)
            );

        /**
         * Normalizes every record, including decoded ones: blank names become "Unknown", names are
         * cut to 64 characters, cell and revision are clamped, a null lifecycle becomes RETIRED,
         * and deployment fields are cleared unless the record is DEPLOYED, so other states never
         * carry leftover entity or position data.
         */
        public ArkRecord {
            ownerName =
                ownerName == null || ownerName.isBlank()
                    ? "Unknown"
                    : ownerName.substring(0, Math.min(64, ownerName.length()));
            cellIndex = Math.max(0L, Math.min(MAX_ARKS - 1L, cellIndex));
            revision = Math.max(1L, revision);
            lifecycle = lifecycle == null ? Lifecycle.RETIRED : lifecycle;
            deployedEntityId = deployedEntityId == null
                ? ""
                : deployedEntityId;
            deployedDimension = deployedDimension == null
                ? ""
                : deployedDimension;
            if (lifecycle != Lifecycle.DEPLOYED) {
                deployedEntityId = "";
                deployedDimension = "";
                deployedPos = 0L;
            }
        }

        /**
         * Parses the stored string; decoded records hold canonical UUIDs, so this succeeds for
         * them.
         */
        public UUID identity() {
            return UUID.fromString(arkId);
        }

        public UUID owner() {
            return UUID.fromString(ownerId);
        }

        /**
         * Compares string forms, which agree because ownerId is stored as UUID.toString; a null
         * candidate is never the owner.
         */
        public boolean isOwner(UUID candidate) {
            return candidate != null && ownerId.equals(candidate.toString());
        }

        /**
         * Guard for markDeployed: only a portable Ark whose current revision the caller holds may
         * be deployed.
         */
        public boolean portableAt(long expectedRevision) {
            return (
                lifecycle == Lifecycle.PORTABLE && revision == expectedRevision
            );
        }
    }

    /**
     * Rejects a map larger than MAX_ARKS on both read and write instead of truncating it.
     */
    private static final Codec<Map<String, ArkRecord>> RECORDS_CODEC =
        Codec.unboundedMap(UUID_STRING, ArkRecord.CODEC).flatXmap(
            CloudPalaceArkData::boundedRecords,
            CloudPalaceArkData::boundedRecords
        );
    public static final Codec<CloudPalaceArkData> CODEC =
        RecordCodecBuilder.create(
            instance ->
                instance
                    .group(
                        RECORDS_CODEC
                            .optionalFieldOf("arks", Map.of())
                            .forGetter(data -> data.arks),
                        NEXT_CELL
                            .optionalFieldOf("next_cell", 0L)
                            .forGetter(data -> data.nextCell)
                    )
                    .apply(instance, CloudPalaceArkData::new)
        );
    /**
     * A fresh instance starts empty, with cell 0 next.
     */
    public static final SavedDataType<CloudPalaceArkData> TYPE =
        new SavedDataType<>(
            Identifier.fromNamespaceAndPath("martialarts", "cloud_palace_arks"),
            CloudPalaceArkData::new,
            CODEC
        );

    private final Map<String, ArkRecord> arks = new HashMap<>();
    /**
     * Next cell index that allocate will hand out.
     */
    private long nextCell;

    public CloudPalaceArkData() {}

    /**
     * Map keys are ignored and each record is re-keyed by its own arkId, so records sharing an
     * arkId collapse to the last one; at most MAX_ARKS records load.
     */
    private CloudPalaceArkData(Map<String, ArkRecord> records, long nextCell) {
        records
            .values()
            .stream()
            .limit(MAX_ARKS)
            .forEach(record -> arks.put(record.arkId(), record));
        // nextCell is raised past the highest cell in use, so a stale or missing next_cell cannot
        // hand out an occupied cell; e.g. a saved next_cell of 3 with cells 0..9 present becomes
        // 10, then it is capped at MAX_ARKS.
        long highestAllocated =
            arks
                .values()
                .stream()
                .mapToLong(ArkRecord::cellIndex)
                .max()
                .orElse(-1L) +
            1L;
        this.nextCell = Math.max(Math.max(0L, nextCell), highestAllocated);
        this.nextCell = Math.min(MAX_ARKS, this.nextCell);
    }

    /**
     * Stored in the overworld's data storage, so every dimension shares one ledger; an empty
     * ledger is created on first access.
     */
    public static CloudPalaceArkData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    public @Nullable ArkRecord record(UUID arkId) {
        return arkId == null ? null : arks.get(arkId.toString());
    }

    /**
     * Returns null for a null owner or once the ledger or the cell range is full; otherwise it
     * creates a PORTABLE record at revision 1 on the next cell. The loop draws again if a random
     * id is already taken.
     */
    public @Nullable ArkRecord allocate(UUID ownerId, String ownerName) {
        if (ownerId == null || arks.size() >= MAX_ARKS || nextCell >= MAX_ARKS)
            return null;
        UUID arkId;
        do {
            arkId = UUID.randomUUID();
        } while (arks.containsKey(arkId.toString()));
        ArkRecord created = new ArkRecord(
            arkId.toString(),
            ownerId.toString(),
            ownerName,
            nextCell++,
            1L,
            Lifecycle.PORTABLE,
            "",
            "",
            0L,
            false
        );
        arks.put(created.arkId(), created);
        setDirty();
        return created;
    }

    public @Nullable ArkRecord markDeployed(
        UUID arkId,
        long revision,
        UUID ownerId,
        UUID entityId,
        String dimension,
        long packedPos
    ) {
        // Deployment needs the owner, the exact portable revision, an entity id and a nonblank
        // dimension; any mismatch returns null and changes nothing. The cabin flag carries over.
        ArkRecord current = record(arkId);
        if (
            current == null ||
            !current.isOwner(ownerId) ||
            !current.portableAt(revision) ||
            entityId == null ||
            dimension == null ||
            dimension.isBlank()
        ) {
            return null;
        }
        ArkRecord updated = new ArkRecord(
            current.arkId(),
            current.ownerId(),
            current.ownerName(),
            current.cellIndex(),
            nextRevision(current.revision()),
            Lifecycle.DEPLOYED,
            entityId.toString(),
            dimension,
            packedPos,
            current.cabinInitialized()
        );
        arks.put(updated.arkId(), updated);
        setDirty();
        return updated;
    }

    public @Nullable ArkRecord markPortable(
        UUID arkId,
        long revision,
        UUID entityId
    ) {
        // Only the entity recorded at deployment, at the current revision, may return the Ark to
        // PORTABLE; deployment fields are cleared when it does.
        ArkRecord current = record(arkId);
        if (
            current == null ||
            current.lifecycle() != Lifecycle.DEPLOYED ||
            current.revision() != revision ||
            entityId == null ||
            !current.deployedEntityId().equals(entityId.toString())
        ) {
            return null;
        }
        ArkRecord updated = new ArkRecord(
            current.arkId(),
            current.ownerId(),
            current.ownerName(),
            current.cellIndex(),
            nextRevision(current.revision()),
            Lifecycle.PORTABLE,
            "",
            "",
            0L,
            current.cabinInitialized()
        );
        arks.put(updated.arkId(), updated);
        setDirty();
        return updated;
    }

    public @Nullable ArkRecord markCabinInitialized(
        UUID arkId,
        long revision
    ) {
        // Works on PORTABLE or DEPLOYED Arks at the current revision.
        ArkRecord current = record(arkId);
        if (
            current == null ||
            current.revision() != revision ||
            current.lifecycle() == Lifecycle.RETIRED
        ) {
            return null;
        }
        // An already initialized cabin returns the record unchanged without bumping the revision,
        // so a repeated call leaves the caller's revision valid.
        if (current.cabinInitialized()) return current;
        ArkRecord updated = new ArkRecord(
            current.arkId(),
            current.ownerId(),
            current.ownerName(),
            current.cellIndex(),
            nextRevision(current.revision()),
            current.lifecycle(),
            current.deployedEntityId(),
            current.deployedDimension(),
            current.deployedPos(),
            true
        );
        arks.put(updated.arkId(), updated);
        setDirty();
        return updated;
    }

    /**
     * Does nothing for a missing Ark, a stale revision or an already retired Ark; the cell stays
     * allocated.
     */
    public void retire(UUID arkId, long revision) {
        ArkRecord current = record(arkId);
        if (
            current == null ||
            current.revision() != revision ||
            current.lifecycle() == Lifecycle.RETIRED
        ) {
            return;
        }
        ArkRecord retired = new ArkRecord(
            current.arkId(),
            current.ownerId(),
            current.ownerName(),
            current.cellIndex(),
            nextRevision(current.revision()),
            Lifecycle.RETIRED,
            "",
            "",
            0L,
            current.cabinInitialized()
        );
        arks.put(retired.arkId(), retired);
        setDirty();
    }

    /**
     * Saturates at Long.MAX_VALUE instead of overflowing into negatives; from then on, further
     * changes keep the same revision.
     */
    private static long nextRevision(long revision) {
        return revision == Long.MAX_VALUE ? Long.MAX_VALUE : revision + 1L;
    }

    private static DataResult<String> canonicalUuid(String raw) {
        if (raw == null || raw.isBlank()) {
            return DataResult.error(() -> "UUID is blank");
        }
        try {
            return DataResult.success(UUID.fromString(raw).toString());
        } catch (IllegalArgumentException malformed) {
            return DataResult.error(() -> "Invalid UUID: " + raw);
        }
    }

    private static DataResult<String> canonicalOptionalUuid(String raw) {
        return raw == null || raw.isBlank()
            ? DataResult.success("")
            : canonicalUuid(raw);
    }

    private static DataResult<Map<String, ArkRecord>> boundedRecords(
        Map<String, ArkRecord> values
    ) {
        if (values.size() > MAX_ARKS)
            return DataResult.error(
                () -> "Cloud Palace Ark ledger exceeds " + MAX_ARKS
            );
        return DataResult.success(values);
    }

    /**
     * Builds a long codec that rejects values outside minimum..maximum inclusive on both read and
     * write, with the label naming the field in the error; e.g. CELL_INDEX refuses 4096.
     */
    private static Codec<Long> boundedLong(
        long minimum,
        long maximum,
        String label
    ) {
        return Codec.LONG.flatXmap(
            value ->
                value >= minimum && value <= maximum
                    ? DataResult.success(value)
                    : DataResult.error(
                          () ->
                              label +
                              " outside " +
                              minimum +
                              ".." +
                              maximum
                      ),
            value ->
                value >= minimum && value <= maximum
                    ? DataResult.success(value)
                    : DataResult.error(
                          () ->
                              label +
                              " outside " +
                              minimum +
                              ".." +
                              maximum
                      )
        );
    }
}
