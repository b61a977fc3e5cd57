/*
 * Keeps the server's ledger of issued sect tokens in overworld saved data, keyed by the owner's
 * UUID string, so each owner has at most one record. issue, queueRecovery and markPortable each
 * build a new TokenRecord and pass it to put. put overwrites the owner's entry and marks the data
 * dirty so the change is saved. The codecs store UUIDs as strings and lifecycles as lowercase
 * names.
 */
package com.jalvilix.martialarts.sect;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import org.jspecify.annotations.Nullable;

/**
 * Overworld saved data storing the server ledger of issued tokens, one
 * record per owner.
 */
public final class SectTokenLedgerData extends SavedData {
    /**
     * A malformed UUID string yields an error result instead of throwing.
     */
    private static final Codec<UUID> UUID_CODEC = Codec.STRING.comapFlatMap(raw -> {
        try { return DataResult.success(UUID.fromString(raw)); }
        catch (IllegalArgumentException malformed) {
            return DataResult.error(() -> "Invalid UUID: " + raw);
        }
    }, UUID::toString);

    public enum Lifecycle {
        PORTABLE, RECOVERY_PENDING;

        /**
         * Decoding uppercases the saved text, so the lowercase names the encoder writes decode
         * back to the same constant.
         */
        private static final Codec<Lifecycle> CODEC = Codec.STRING.comapFlatMap(raw -> {
            try { return DataResult.success(valueOf(raw.toUpperCase(Locale.ROOT))); }
            catch (IllegalArgumentException malformed) {
                return DataResult.error(() -> "Unknown sect token lifecycle: " + raw);
            }
        }, value -> value.name().toLowerCase(Locale.ROOT));
    }

    public record TokenRecord(UUID tokenId, UUID ownerId, UUID sectId,
            long revision, Lifecycle lifecycle) {
        /**
         * A missing revision decodes as 1 and a missing lifecycle as PORTABLE.
         */
        public static final Codec<TokenRecord> CODEC =
                RecordCodecBuilder.create(instance -> instance.group(
                        UUID_CODEC.fieldOf("token_id").forGetter(TokenRecord::tokenId),
                        UUID_CODEC.fieldOf("owner_id").forGetter(TokenRecord::ownerId),
                        UUID_CODEC.fieldOf("sect_id").forGetter(TokenRecord::sectId),
                        Codec.LONG.optionalFieldOf("revision", 1L).forGetter(TokenRecord::revision),
                        Lifecycle.CODEC.optionalFieldOf("lifecycle", Lifecycle.PORTABLE)
                                .forGetter(TokenRecord::lifecycle))
                        .apply(instance, TokenRecord::new));

        public TokenRecord {
            // Revisions below 1 are raised to 1, so every record passes refresh's above-zero
            // revision check.
            revision = Math.max(1L, revision);
            // A null lifecycle becomes RECOVERY_PENDING, unlike the PORTABLE default the codec
            // uses when the field is absent.
            lifecycle = lifecycle == null ? Lifecycle.RECOVERY_PENDING : lifecycle;
        }

        /**
         * All four values must agree. After queueRecovery a card stamped with the old revision
         * fails, even with the right token, owner and sect.
         */
        public boolean matches(UUID token, UUID owner, UUID sect, long stackRevision) {
            return tokenId.equals(token) && ownerId.equals(owner)
                    && sectId.equals(sect) && revision == stackRevision;
        }
    }

    private static final Codec<Map<String, TokenRecord>> RECORDS_CODEC =
            Codec.unboundedMap(Codec.STRING, TokenRecord.CODEC);
    /**
     * An absent tokens field loads as an empty ledger.
     */
    public static final Codec<SectTokenLedgerData> CODEC =
            RecordCodecBuilder.create(instance -> instance.group(
                    RECORDS_CODEC.optionalFieldOf("tokens", Map.of())
                            .forGetter(data -> data.records)).apply(instance, SectTokenLedgerData::new));
    public static final SavedDataType<SectTokenLedgerData> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("martialarts", "sect_token_ledger"),
            SectTokenLedgerData::new, CODEC);

    private final Map<String, TokenRecord> records = new HashMap<>();

    public SectTokenLedgerData() { this(Map.of()); }

    private SectTokenLedgerData(Map<String, TokenRecord> records) {
        // Saved map keys are ignored and each record is rekeyed by its own owner id, with nulls
        // skipped. If two entries name the same owner, the last one iterated wins.
        records.forEach((ignored, record) -> {
            if (record != null) this.records.put(record.ownerId().toString(), record);
        });
    }

    public static SectTokenLedgerData get(MinecraftServer server) {
        // computeIfAbsent builds an empty ledger through the no-argument constructor when none has
        // been saved.
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    public Optional<TokenRecord> record(UUID ownerId) {
        // The lookup calls ownerId.toString(), so a null owner id throws NullPointerException.
        return Optional.ofNullable(records.get(ownerId.toString()));
    }

    public @Nullable TokenRecord recordOrNull(UUID ownerId) {
        return records.get(ownerId.toString());
    }

    public TokenRecord issue(UUID ownerId, UUID sectId) {
        // Each issue creates a fresh random token id at revision 1 and replaces any earlier record
        // for that owner.
        TokenRecord record = new TokenRecord(UUID.randomUUID(), ownerId, sectId,
                1L, Lifecycle.PORTABLE);
        put(record);
        return record;
    }

    public void put(TokenRecord record) {
        records.put(record.ownerId().toString(), record);
        setDirty();
    }

    /**
     * Bumps the revision so cards carrying the previous revision no longer
     * match, and marks the record as pending recovery.
     */
    public TokenRecord queueRecovery(TokenRecord record) {
        // At Long.MAX_VALUE the revision wraps to 1 instead of overflowing to a negative value.
        long next = record.revision() == Long.MAX_VALUE ? 1L : record.revision() + 1L;
        TokenRecord pending = new TokenRecord(record.tokenId(), record.ownerId(),
                record.sectId(), next, Lifecycle.RECOVERY_PENDING);
        put(pending);
        return pending;
    }

    public TokenRecord markPortable(TokenRecord record) {
        // The revision is kept, so cards already stamped with it go on matching.
        TokenRecord portable = new TokenRecord(record.tokenId(), record.ownerId(),
                record.sectId(), record.revision(), Lifecycle.PORTABLE);
        put(portable);
        return portable;
    }
}
