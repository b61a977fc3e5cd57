/*
 * Keeps a saved, one-night schedule in overworld storage with at most one beast and at most one
 * rogue encounter. beginNight rolls both goals and the first attempt times once per night index,
 * and isDue and canSpawnFor decide when and for whom an attempt may run. reserveSlot then takes a
 * slot and records the player, and releaseReservation undoes only the newest slot of the current
 * night. Loaded data passes through the private constructor, which keeps goals in 0..1, spawned
 * counts within the goal, and each per-player map at four entries or fewer. Every mutator calls
 * setDirty so the storage writes the change.
 */
package com.jalvilix.martialarts.entity;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/** Persistent finite night itinerary; beast rolls never reroll after restart. */
public final class NightEncounterData extends SavedData {
    public enum Kind { BEAST, ROGUE }
    /**
     * Carries the night index and slot number so that a later release can check that it still
     * refers to the newest slot of the current night.
     */
    public record Reservation(long nightIndex, Kind kind, int slot, UUID playerId) {}

    private static final int MAX_PLAYER_COUNT_ENTRIES = 4;
    private static final int MAX_PLAYER_ENCOUNTERS_PER_NIGHT = 1;
    private static final float BEAST_NIGHT_CHANCE = 0.10f;
    private static final float ROGUE_NIGHT_CHANCE = 0.06f;
    /**
     * Accepts only strings of up to 36 characters that parse as a UUID and print back exactly the
     * same, in both directions, so encoding and decoding reject the same inputs.
     */
    private static final Codec<String> PLAYER_UUID = Codec.sizeLimitedString(36).flatXmap(NightEncounterData::validatePlayerUuid,
            NightEncounterData::validatePlayerUuid);
    /**
     * Each decoded value must lie in 0..2, and a map with more than four entries is rejected as a
     * whole; success yields an immutable copy that the constructor then copies into its own
     * HashMap.
     */
    private static final Codec<Map<String, Integer>> PLAYER_COUNTS = Codec.unboundedMap(PLAYER_UUID, Codec.intRange(0, 2))
            .<Map<String, Integer>>flatXmap(NightEncounterData::validatePlayerCounts, NightEncounterData::validatePlayerCounts);
    /**
     * Absent fields fall back to defaults; a missing night becomes -1, so the first beginNight
     * call for a real night index rolls fresh goals.
     */
    public static final Codec<NightEncounterData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.LONG.optionalFieldOf("night", -1L).forGetter(data -> data.night),
            Codec.INT.optionalFieldOf("beast_goal", 0).forGetter(data -> data.beastGoal),
            Codec.INT.optionalFieldOf("beasts_spawned", 0).forGetter(data -> data.beastsSpawned),
            Codec.INT.optionalFieldOf("rogue_goal", 0).forGetter(data -> data.rogueGoal),
            Codec.INT.optionalFieldOf("rogues_spawned", 0).forGetter(data -> data.roguesSpawned),
            Codec.LONG.optionalFieldOf("next_beast_attempt", 0L).forGetter(data -> data.nextBeastAttempt),
            Codec.LONG.optionalFieldOf("next_rogue_attempt", 0L).forGetter(data -> data.nextRogueAttempt),
            PLAYER_COUNTS.optionalFieldOf("beast_player_counts", Map.of()).forGetter(data -> data.beastPlayerCounts),
            PLAYER_COUNTS.optionalFieldOf("rogue_player_counts", Map.of()).forGetter(data -> data.roguePlayerCounts)
    ).apply(instance, NightEncounterData::new));
    public static final SavedDataType<NightEncounterData> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("martialarts", "night_encounters"), NightEncounterData::new, CODEC);

    /**
     * Night index whose goals are currently held; -1 until beginNight first runs.
     */
    private long night = -1L;
    private int beastGoal;
    private int beastsSpawned;
    private int rogueGoal;
    private int roguesSpawned;
    /**
     * Game time from which the next beast attempt becomes due; the rogue field below works the
     * same way.
     */
    private long nextBeastAttempt;
    private long nextRogueAttempt;
    /**
     * Keyed by canonical UUID string, with each value capped at MAX_PLAYER_ENCOUNTERS_PER_NIGHT.
     */
    private final Map<String, Integer> beastPlayerCounts = new HashMap<>();
    private final Map<String, Integer> roguePlayerCounts = new HashMap<>();

    public NightEncounterData() {}
    private NightEncounterData(long night, int beastGoal, int beastsSpawned, int rogueGoal, int roguesSpawned,
                               long nextBeastAttempt, long nextRogueAttempt, Map<String, Integer> beastPlayerCounts,
                               Map<String, Integer> roguePlayerCounts) {
        this.night = night;
        // The goal is bounded before the spawned count, so the count is clamped against the
        // bounded goal: a stored goal of 5 with 3 spawned loads as goal 1 with 1 spawned.
        this.beastGoal = boundedGoal(beastGoal);
        this.beastsSpawned = boundedSpawned(beastsSpawned, this.beastGoal);
        this.rogueGoal = boundedGoal(rogueGoal);
        this.roguesSpawned = boundedSpawned(roguesSpawned, this.rogueGoal);
        this.nextBeastAttempt = Math.max(0L, nextBeastAttempt);
        this.nextRogueAttempt = Math.max(0L, nextRogueAttempt);
        copyCounts(beastPlayerCounts, this.beastPlayerCounts);
        copyCounts(roguePlayerCounts, this.roguePlayerCounts);
    }

    public static NightEncounterData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    public void beginNight(long nightIndex, long gameTime, RandomSource random) {
        // A repeated call for the same night does nothing; because night is saved, a restart
        // mid-night keeps the earlier rolls.
        if (nightIndex == night) return;
        night = nightIndex;
        // Each goal is 1 with its chance and 0 otherwise, so about 10% of nights get a beast and
        // 6% get a rogue.
        beastGoal = rollGoal(random, BEAST_NIGHT_CHANCE);
        rogueGoal = rollGoal(random, ROGUE_NIGHT_CHANCE);
        beastsSpawned = 0;
        roguesSpawned = 0;
        beastPlayerCounts.clear();
        roguePlayerCounts.clear();
        // Each kind draws its own delay of 1200 to 6000 ticks after the night begins.
        nextBeastAttempt = gameTime + initialDelay(random);
        nextRogueAttempt = gameTime + initialDelay(random);
        setDirty();
    }

    public boolean isCurrentNight(long nightIndex) { return night == nightIndex; }

    public boolean isDue(Kind kind, long gameTime) {
        return switch (kind) {
            case BEAST -> beastsSpawned < beastGoal && gameTime >= nextBeastAttempt;
            case ROGUE -> roguesSpawned < rogueGoal && gameTime >= nextRogueAttempt;
        };
    }

    public boolean canSpawnFor(Kind kind, UUID playerId) {
        Map<String, Integer> values = counts(kind);
        String key = playerId.toString();
        // The count is summed across both kinds, so a player who already had a beast tonight
        // cannot be picked for a rogue. The map check limits each kind to four distinct players,
        // but a player already in the map always passes that check.
        int encountersForPlayer = beastPlayerCounts.getOrDefault(key, 0) + roguePlayerCounts.getOrDefault(key, 0);
        return encountersForPlayer < MAX_PLAYER_ENCOUNTERS_PER_NIGHT
                && (values.containsKey(key) || values.size() < MAX_PLAYER_COUNT_ENTRIES);
    }

    public Reservation reserveSlot(Kind kind, UUID playerId, long gameTime, RandomSource random) {
        // Both checks run again here, so a call can never raise the spawned count past the goal.
        if (!isDue(kind, gameTime) || !canSpawnFor(kind, playerId)) return null;
        int slot;
        if (kind == Kind.BEAST) {
            // The slot is the count after the increment, so with a goal of 1 the only slot ever
            // handed out is 1.
            beastsSpawned = Math.min(beastGoal, beastsSpawned + 1);
            slot = beastsSpawned;
        } else {
            roguesSpawned = Math.min(rogueGoal, roguesSpawned + 1);
            slot = roguesSpawned;
        }
        counts(kind).merge(playerId.toString(), 1, (left, right) -> Math.min(MAX_PLAYER_ENCOUNTERS_PER_NIGHT, left + right));
        // A successful reservation delays the next attempt of that kind by 2400 to 4200 ticks.
        scheduleNext(kind, gameTime, 2400L + random.nextInt(1801));
        setDirty();
        return new Reservation(night, kind, slot, playerId);
    }

    /**
     * Rolls back a reservation only when it belongs to the current night and matches the newest
     * slot. It then lowers that player's count, removing the key when the count reaches zero, and
     * schedules a retry at the shorter failure delay.
     */
    public void releaseReservation(Reservation reservation, long gameTime, RandomSource random) {
        if (reservation == null || reservation.nightIndex() != night) return;
        boolean released;
        if (reservation.kind() == Kind.BEAST) {
            released = reservation.slot() == beastsSpawned && beastsSpawned > 0;
            if (released) beastsSpawned--;
        } else {
            released = reservation.slot() == roguesSpawned && roguesSpawned > 0;
            if (released) roguesSpawned--;
        }
        if (!released) return;
        String playerKey = reservation.playerId().toString();
        counts(reservation.kind()).computeIfPresent(playerKey, (key, value) -> value <= 1 ? null : value - 1);
        scheduleFailedAttempt(reservation.kind(), gameTime, random);
        setDirty();
    }

    public void recordFailedAttempt(Kind kind, long gameTime, RandomSource random) {
        scheduleFailedAttempt(kind, gameTime, random);
        setDirty();
    }

    private Map<String, Integer> counts(Kind kind) { return kind == Kind.BEAST ? beastPlayerCounts : roguePlayerCounts; }
    /**
     * A failure pushes the next attempt 800 to 1600 ticks out.
     */
    private void scheduleFailedAttempt(Kind kind, long gameTime, RandomSource random) { scheduleNext(kind, gameTime, 800L + random.nextInt(801)); }
    private void scheduleNext(Kind kind, long gameTime, long delay) {
        if (kind == Kind.BEAST) nextBeastAttempt = gameTime + delay; else nextRogueAttempt = gameTime + delay;
    }
    private static int rollGoal(RandomSource random, float chance) { return random.nextFloat() < chance ? 1 : 0; }
    private static long initialDelay(RandomSource random) { return 1200L + random.nextInt(4801); }
    private static int boundedGoal(int value) { return Math.max(0, Math.min(1, value)); }
    private static int boundedSpawned(int value, int goal) { return Math.max(0, Math.min(goal, value)); }
    /**
     * Skips null keys, non-canonical UUID keys and values that are null or not positive, and
     * clamps kept values to 1. Copying stops once four entries exist, so the source map's
     * iteration order decides which entries are kept.
     */
    private static void copyCounts(Map<String, Integer> source, Map<String, Integer> target) {
        source.forEach((key, value) -> {
            if (target.size() < MAX_PLAYER_COUNT_ENTRIES && key != null && validatePlayerUuid(key).result().isPresent()
                    && value != null && value > 0)
                target.put(key, Math.min(MAX_PLAYER_ENCOUNTERS_PER_NIGHT, value));
        });
    }

    private static DataResult<String> validatePlayerUuid(String value) {
        if (value == null) return DataResult.error(() -> "night encounter player UUID is missing");
        try {
            UUID parsed = UUID.fromString(value);
            // Comparing the parsed UUID's string form rejects input that UUID.fromString would
            // still parse, such as uppercase hex.
            return parsed.toString().equals(value) ? DataResult.success(value)
                    : DataResult.error(() -> "night encounter player UUID is not canonical");
        } catch (IllegalArgumentException malformed) {
            return DataResult.error(() -> "night encounter player UUID is malformed");
        }
    }

    private static DataResult<Map<String, Integer>> validatePlayerCounts(Map<String, Integer> values) {
        return values.size() <= MAX_PLAYER_COUNT_ENTRIES ? DataResult.success(Map.copyOf(values))
                : DataResult.error(() -> "night encounter player-count map exceeds safety limit");
    }
}
