/*
 * Keeps one market record per player in overworld saved data, keyed by canonical UUID string:
 * site, permit expiry, wanted flag, offense count and last-touched time. A permit holds only for
 * its named site, only while not wanted and only before expiry. markWanted moves the record to the
 * given site, drops the permit and adds an offense; clearWanted lifts the flag without restoring a
 * permit. Records are capped at 4096: loading keeps the most recently touched and inserting evicts
 * the oldest. The codecs reject non-canonical UUID keys and maps over the cap.
 */
package com.jalvilix.martialarts.worldgen.settlement;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/** Bounded per-world market permit and wanted records, keyed by player UUID. */
public final class MarketWardData extends SavedData {
    public static final int MAX_RECORDS = 4096;
    private static final int MAX_OFFENSES = 1000;
    /**
     * 36 is the length of a canonical UUID string, and both directions require the key to equal
     * its own parsed toString form.
     */
    private static final Codec<String> UUID_CODEC = Codec.sizeLimitedString(36).flatXmap(
            MarketWardData::validateUuid, MarketWardData::validateUuid);
    private static final Codec<String> SITE_CODEC = Codec.sizeLimitedString(384);

    public record Access(String siteId, long permitUntil, boolean wanted, int offenses, long lastTouched) {
        public static final Codec<Access> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                SITE_CODEC.optionalFieldOf("site", "").forGetter(Access::siteId),
                Codec.LONG.optionalFieldOf("permit_until", 0L).forGetter(Access::permitUntil),
                Codec.BOOL.optionalFieldOf("wanted", false).forGetter(Access::wanted),
                Codec.INT.optionalFieldOf("offenses", 0).forGetter(Access::offenses),
                Codec.LONG.optionalFieldOf("last_touched", 0L).forGetter(Access::lastTouched))
                .apply(instance, Access::new));

        /**
         * Every decoded or built record is normalized: a null site becomes "", negative times
         * become 0, and offenses are held within 0 to 1000.
         */
        public Access {
            siteId = siteId == null ? "" : siteId;
            permitUntil = Math.max(0L, permitUntil);
            offenses = Math.max(0, Math.min(MAX_OFFENSES, offenses));
            lastTouched = Math.max(0L, lastTouched);
        }
    }

    /**
     * The size check runs both ways, so a saved map over 4096 entries fails to decode instead of
     * being trimmed.
     */
    private static final Codec<Map<String, Access>> RECORDS_CODEC = Codec.unboundedMap(UUID_CODEC, Access.CODEC)
            .flatXmap(MarketWardData::validateMap, MarketWardData::validateMap);
    public static final Codec<MarketWardData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            RECORDS_CODEC.optionalFieldOf("players", Map.of()).forGetter(data -> data.players)).apply(instance, MarketWardData::new));
    public static final SavedDataType<MarketWardData> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("martialarts", "market_ward_access"), MarketWardData::new, CODEC);

    private final Map<String, Access> players = new HashMap<>();

    public MarketWardData() {}
    /**
     * Drops null records and invalid keys, then keeps up to 4096 entries, newest lastTouched first
     * and ties by key. Marking dirty when anything was dropped gets the cleaned map saved.
     */
    private MarketWardData(Map<String, Access> saved) {
        saved.entrySet().stream()
                .filter(entry -> entry.getValue() != null && validateUuid(entry.getKey()).result().isPresent())
                .sorted(Comparator.comparingLong((Map.Entry<String, Access> entry) -> entry.getValue().lastTouched())
                        .reversed().thenComparing(Map.Entry::getKey))
                .limit(MAX_RECORDS)
                .forEach(entry -> players.put(entry.getKey(), entry.getValue()));
        if (players.size() != saved.size()) setDirty();
    }

    public static MarketWardData get(MinecraftServer server) {
        // The data lives in overworld storage, so records are shared by every dimension; an empty
        // instance is made when none is stored.
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    public Access access(UUID player) {
        return players.get(player.toString());
    }

    public boolean hasPermit(UUID player, String siteId, long now) {
        Access access = access(player);
        // The permit lapses at exactly permitUntil, because the check is strict.
        return access != null && access.siteId().equals(siteId) && !access.wanted() && now < access.permitUntil();
    }

    public void grantPermit(UUID player, String siteId, long until, long now) {
        // An until earlier than now is raised to now, which gives an already lapsed permit; the
        // offense count is kept and the wanted flag is cleared.
        put(player, new Access(siteId, Math.max(now, until), false,
                access(player) == null ? 0 : access(player).offenses(), now));
    }

    public void markWanted(UUID player, String siteId, long now) {
        Access before = access(player);
        // Each call adds one offense; the record constructor stops the count at 1000.
        int offenses = before == null ? 1 : before.offenses() + 1;
        put(player, new Access(siteId, 0L, true, offenses, now));
    }

    public boolean isWanted(UUID player, String siteId) {
        Access access = access(player);
        return access != null && access.siteId().equals(siteId) && access.wanted();
    }

    /** Clearing bounty preserves observable offense count without restoring an active permit. */
    public void clearWanted(UUID player, long now) {
        Access before = access(player);
        // Does nothing when the player has no record or is not wanted.
        if (before == null || !before.wanted()) return;
        put(player, new Access(before.siteId(), 0L, false, before.offenses(), now));
    }

    private void put(UUID player, Access access) {
        String key = player.toString();
        // Eviction happens only for a new key when the map is full: the smallest lastTouched goes
        // first, and a tie removes the smaller key.
        if (!players.containsKey(key) && players.size() >= MAX_RECORDS)
            players.entrySet().stream()
                    .min(Comparator.comparingLong((Map.Entry<String, Access> entry)
                            -> entry.getValue().lastTouched()).thenComparing(Map.Entry::getKey))
                    .ifPresent(oldest -> players.remove(oldest.getKey()));
        players.put(key, access);
        setDirty();
    }

    public List<Map.Entry<UUID, Access>> records() {
        // Keys are parsed back to UUIDs and sorted by string form, giving a stable order for
        // listing.
        return players.entrySet().stream()
                .map(entry -> Map.entry(UUID.fromString(entry.getKey()), entry.getValue()))
                .sorted(Comparator.comparing(entry -> entry.getKey().toString()))
                .toList();
    }

    private static com.mojang.serialization.DataResult<String> validateUuid(String value) {
        if (value == null) return com.mojang.serialization.DataResult.error(() -> "market permit UUID is missing");
        try {
            UUID parsed = UUID.fromString(value);
            // A string that parses but is not canonical, such as an uppercase form, fails because
            // toString yields lowercase.
            return parsed.toString().equals(value)
                    ? com.mojang.serialization.DataResult.success(value)
                    : com.mojang.serialization.DataResult.error(() -> "market permit UUID is not canonical");
        } catch (IllegalArgumentException malformed) {
            return com.mojang.serialization.DataResult.error(() -> "market permit UUID is malformed");
        }
    }

    private static com.mojang.serialization.DataResult<Map<String, Access>> validateMap(Map<String, Access> values) {
        return values.size() <= MAX_RECORDS
                ? com.mojang.serialization.DataResult.success(Map.copyOf(values))
                : com.mojang.serialization.DataResult.error(() -> "market permit map exceeds safety limit");
    }
}
