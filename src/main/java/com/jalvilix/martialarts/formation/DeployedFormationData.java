/*
 * Keeps a server-wide, saved map of formation projections keyed by the owner's UUID string, so
 * each owner holds at most one. Records are checked through ProjectionSpec.valid and
 * Deployment.validPersisted when loaded and again in tryReplace. Loading also enforces the server
 * cap and the per-chunk cap, keeping the oldest records and marking the data dirty when any were
 * dropped. tryReplace and remove mark the data dirty after a change. canReplace lets a caller test
 * the caps before building a Deployment.
 */
package com.jalvilix.martialarts.formation;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import org.jspecify.annotations.Nullable;

/** Server-wide, persisted registry of formation projections, at most one per owner. */
public final class DeployedFormationData extends SavedData {
    public static final int MAX_PER_OWNER = 1;
    /**
     * Counts deployments whose centers fall in the same 16×16 chunk column of one dimension.
     */
    public static final int MAX_PER_CHUNK = 4;
    public static final int MAX_SERVER = 64;

    /**
     * Stores UUIDs as strings, and turns a malformed string into a DataResult error instead of an
     * exception.
     */
    private static final Codec<UUID> UUID_CODEC = Codec.STRING.comapFlatMap(
            raw -> {
                try {
                    return DataResult.success(UUID.fromString(raw));
                } catch (IllegalArgumentException ex) {
                    return DataResult.error(() -> "Invalid deployed-formation UUID: " + raw);
                }
            },
            UUID::toString);

    public enum SourceKind {
        LEGENDARY_MYRIAD,
        CONSUMABLE;

        /**
         * Written in lower case and read case-insensitively. Using Locale.ROOT keeps the case
         * change independent of the default locale, so "consumable" decodes to CONSUMABLE.
         */
        public static final Codec<SourceKind> CODEC = Codec.STRING.comapFlatMap(
                raw -> {
                    try {
                        return DataResult.success(SourceKind.valueOf(raw.toUpperCase(Locale.ROOT)));
                    } catch (IllegalArgumentException ex) {
                        return DataResult.error(() -> "Unknown projection source kind: " + raw);
                    }
                },
                value -> value.name().toLowerCase(Locale.ROOT));
    }

    public record ProjectionSpec(int potencyTier, int effectRadius,
            double cultivationMultiplier, float combatDamage,
            int herbAttemptsPerSecond, long durationMillis,
            Optional<String> voidEndpointId) {
        /**
         * Potency tier, radius and duration are required. A missing multiplier becomes 1.0, damage
         * becomes 0, herb attempts become 0, and the void endpoint is left absent.
         */
        public static final Codec<ProjectionSpec> CODEC =
                RecordCodecBuilder.create(instance -> instance.group(
                        Codec.INT.fieldOf("potency_tier")
                                .forGetter(ProjectionSpec::potencyTier),
                        Codec.INT.fieldOf("effect_radius")
                                .forGetter(ProjectionSpec::effectRadius),
                        Codec.DOUBLE.optionalFieldOf("cultivation_multiplier", 1.0D)
                                .forGetter(ProjectionSpec::cultivationMultiplier),
                        Codec.FLOAT.optionalFieldOf("combat_damage", 0.0F)
                                .forGetter(ProjectionSpec::combatDamage),
                        Codec.INT.optionalFieldOf("herb_attempts_per_second", 0)
                                .forGetter(ProjectionSpec::herbAttemptsPerSecond),
                        Codec.LONG.fieldOf("duration_ms")
                                .forGetter(ProjectionSpec::durationMillis),
                        Codec.STRING.optionalFieldOf("void_endpoint")
                                .forGetter(ProjectionSpec::voidEndpointId)
                ).apply(instance, ProjectionSpec::new));

        /**
         * A null or blank endpoint becomes empty, so "  " is stored as absent.
         */
        public ProjectionSpec {
            voidEndpointId = voidEndpointId == null
                    ? Optional.empty()
                    : voidEndpointId.filter(value -> !value.isBlank());
        }

        /**
         * Returns the herb-attempts value as the reveal limit.
         */
        public int revealTargetLimit() {
            return herbAttemptsPerSecond;
        }

        /**
         * Accepted ranges are: tier 1–4, radius 1–32, finite multiplier 1–10, finite damage 0–64,
         * herb attempts 0–8, duration 1,000–600,000 ms, and an endpoint of at most 128 characters.
         */
        public boolean valid() {
            return potencyTier >= 1 && potencyTier <= 4
                    && effectRadius >= 1 && effectRadius <= 32
                    && Double.isFinite(cultivationMultiplier)
                    && cultivationMultiplier >= 1.0D
                    && cultivationMultiplier <= 10.0D
                    && Float.isFinite(combatDamage)
                    && combatDamage >= 0.0F && combatDamage <= 64.0F
                    && herbAttemptsPerSecond >= 0 && herbAttemptsPerSecond <= 8
                    && durationMillis >= 1_000L && durationMillis <= 600_000L
                    && voidEndpointId.map(value -> value.length() <= 128).orElse(true);
        }
    }

    public record Deployment(UUID deploymentId, UUID ownerId, String ownerName,
            UUID sourceId, SourceKind sourceKind, String formationId,
            String dimension, int x, int y, int z, ProjectionSpec spec,
            long createdAtMillis, long expiresAtMillis) {
        /**
         * Only owner_name is optional, and it defaults to "Unknown".
         */
        public static final Codec<Deployment> CODEC =
                RecordCodecBuilder.create(instance -> instance.group(
                        UUID_CODEC.fieldOf("deployment_id")
                                .forGetter(Deployment::deploymentId),
                        UUID_CODEC.fieldOf("owner_id")
                                .forGetter(Deployment::ownerId),
                        Codec.STRING.optionalFieldOf("owner_name", "Unknown")
                                .forGetter(Deployment::ownerName),
                        UUID_CODEC.fieldOf("source_id")
                                .forGetter(Deployment::sourceId),
                        SourceKind.CODEC.fieldOf("source_kind")
                                .forGetter(Deployment::sourceKind),
                        Codec.STRING.fieldOf("formation")
                                .forGetter(Deployment::formationId),
                        Codec.STRING.fieldOf("dimension")
                                .forGetter(Deployment::dimension),
                        Codec.INT.fieldOf("x").forGetter(Deployment::x),
                        Codec.INT.fieldOf("y").forGetter(Deployment::y),
                        Codec.INT.fieldOf("z").forGetter(Deployment::z),
                        ProjectionSpec.CODEC.fieldOf("projection")
                                .forGetter(Deployment::spec),
                        Codec.LONG.fieldOf("created_at_ms")
                                .forGetter(Deployment::createdAtMillis),
                        Codec.LONG.fieldOf("expires_at_ms")
                                .forGetter(Deployment::expiresAtMillis)
                ).apply(instance, Deployment::new));

        public Deployment {
            // A null or blank name becomes "Unknown", so ownerName is never null afterwards.
            ownerName = ownerName == null || ownerName.isBlank() ? "Unknown" : ownerName;
        }

        public FormationType formationType() {
            return FormationType.byName(formationId);
        }

        public BlockPos center() {
            return new BlockPos(x, y, z);
        }

        /**
         * A deployment counts as expired at the exact expiry millisecond, not only after it.
         */
        public boolean expired(long nowMillis) {
            return expiresAtMillis <= nowMillis;
        }

        /**
         * The lifetime may exceed the spec duration by at most one second. For example, a 60,000
         * ms spec allows expiresAt − createdAt up to 61,000. The dimension must parse as an
         * Identifier. The formation must be projectable, and it must carry a void endpoint exactly
         * when it is VOID_PASSAGE; a null formation type fails.
         */
        public boolean validPersisted() {
            FormationType type = formationType();
            if (deploymentId == null || ownerId == null || sourceId == null
                    || sourceKind == null || type == null || spec == null
                    || !spec.valid() || ownerName.length() > 64
                    || formationId.length() > 64 || dimension.length() > 128
                    || createdAtMillis <= 0L
                    || expiresAtMillis <= createdAtMillis
                    || expiresAtMillis - createdAtMillis > spec.durationMillis() + 1_000L) {
                return false;
            }
            try {
                Identifier.parse(dimension);
            } catch (RuntimeException ex) {
                return false;
            }
            return DeployedFormationService.isProjectable(type)
                    && (type == FormationType.VOID_PASSAGE)
                            == spec.voidEndpointId().isPresent();
        }
    }

    private static final Codec<Map<String, Deployment>> DEPLOYMENTS_CODEC =
            Codec.unboundedMap(Codec.STRING, Deployment.CODEC);
    /**
     * A missing "deployments" field decodes as an empty map.
     */
    public static final Codec<DeployedFormationData> CODEC =
            RecordCodecBuilder.create(instance -> instance.group(
                    DEPLOYMENTS_CODEC.optionalFieldOf("deployments", Map.of())
                            .forGetter(data -> data.deployments)
            ).apply(instance, DeployedFormationData::new));
    /**
     * A fresh instance comes from the public no-argument constructor, and saves use CODEC.
     */
    public static final SavedDataType<DeployedFormationData> TYPE =
            new SavedDataType<>(
                    Identifier.fromNamespaceAndPath("martialarts", "deployed_formations"),
                    DeployedFormationData::new,
                    CODEC);

    /**
     * The key is ownerId.toString(), which is what limits each owner to one deployment.
     */
    private final Map<String, Deployment> deployments = new HashMap<>();

    public DeployedFormationData() {
        this(Map.of());
    }

    /**
     * Sorting by creation time, then by deployment id, makes the kept set deterministic, with
     * older records winning. Each record is checked against the caps as the map fills. For
     * example, with 70 valid saved records in distinct chunks, the first 64 are kept.
     */
    private DeployedFormationData(Map<String, Deployment> saved) {
        List<Deployment> ordered = new ArrayList<>(saved.values());
        ordered.sort(Comparator.comparingLong(Deployment::createdAtMillis)
                .thenComparing(entry -> entry.deploymentId().toString()));
        // More than 64 saved records means some must be dropped, so the data is flagged for
        // rewriting up front.
        boolean sanitized = saved.size() > MAX_SERVER;
        for (Deployment record : ordered) {
            if (deployments.size() >= MAX_SERVER) {
                sanitized = true;
                break;
            }
            // Of two records for the same owner, only the earlier-created one survives. A null
            // exceptOwner counts every record in the chunk.
            if (record == null || !record.validPersisted()
                    || deployments.containsKey(record.ownerId().toString())
                    || countInChunk(record.dimension(), record.x() >> 4,
                            record.z() >> 4, null) >= MAX_PER_CHUNK) {
                sanitized = true;
                continue;
            }
            deployments.put(record.ownerId().toString(), record);
        }
        // Marking the data dirty writes the cleaned map back on the next save.
        if (sanitized || deployments.size() != saved.size()) setDirty();
    }

    public static DeployedFormationData get(MinecraftServer server) {
        // Stored in the overworld's data storage whatever dimension a deployment is in, and
        // created empty when absent.
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    public @Nullable Deployment deployment(UUID owner) {
        return deployments.get(owner.toString());
    }

    /**
     * Returns a new list sorted by owner UUID string, giving a stable order.
     */
    public List<Deployment> deployments() {
        return deployments.values().stream()
                .sorted(Comparator.comparing(record -> record.ownerId().toString()))
                .toList();
    }

    /**
     * Adds the record or overwrites the owner's existing one. A new owner is refused at the server
     * cap. The chunk count leaves out this owner's own record, so a chunk holding 4 records, one
     * of them the owner's, counts 3 and allows the replacement.
     */
    public boolean tryReplace(Deployment replacement) {
        if (replacement == null || !replacement.validPersisted()) return false;
        Deployment previous = deployment(replacement.ownerId());
        if (previous == null && deployments.size() >= MAX_SERVER) return false;
        if (countInChunk(replacement.dimension(), replacement.x() >> 4,
                replacement.z() >> 4, replacement.ownerId()) >= MAX_PER_CHUNK) {
            return false;
        }
        deployments.put(replacement.ownerId().toString(), replacement);
        setDirty();
        return true;
    }

    /**
     * Applies the same cap checks as tryReplace without validating a record. Chunk coordinates are
     * block coordinates shifted right by 4.
     */
    public boolean canReplace(UUID owner, String dimension, int chunkX, int chunkZ) {
        return (deployment(owner) != null || deployments.size() < MAX_SERVER)
                && countInChunk(dimension, chunkX, chunkZ, owner) < MAX_PER_CHUNK;
    }

    public int countInChunk(String dimension, int chunkX, int chunkZ,
            @Nullable UUID exceptOwner) {
        int count = 0;
        for (Deployment record : deployments.values()) {
            if (!record.dimension().equals(dimension)) continue;
            // The arithmetic shift floors negative coordinates, so block x = −1 falls in chunk −1,
            // not 0.
            if ((record.x() >> 4) != chunkX || (record.z() >> 4) != chunkZ) continue;
            if (exceptOwner != null && record.ownerId().equals(exceptOwner)) continue;
            count++;
        }
        return count;
    }

    public @Nullable Deployment remove(UUID owner) {
        // The data is marked dirty only when a record was actually removed, and null is returned
        // when the owner had none.
        Deployment removed = deployments.remove(owner.toString());
        if (removed != null) setDirty();
        return removed;
    }

    public int size() {
        return deployments.size();
    }
}
