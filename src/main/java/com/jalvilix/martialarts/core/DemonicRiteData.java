/*
 * Stores each player's demonic rite progress in saved data, keyed by canonical UUID strings.
 * Callers reserve a cooldown with reserveReckoning or reserveCrimsonRite, which write the new
 * cooldown at once and return a Reservation. rollback undoes a reservation only if the entry still
 * equals it. completeDemonic and completeCleansing update an existing record. On load, invalid or
 * excess records are dropped, and every mutation calls setDirty so the change is persisted.
 */
package com.jalvilix.martialarts.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class DemonicRiteData extends SavedData {
  /**
   * Caps the number of player records: an unknown player cannot reserve once the map is full, and
   * loading keeps only this many, the most recently touched first.
   */
  public static final int MAX_PROGRESS_RECORDS = 4096;
  /**
   * Upper bound that boundedVictories applies to both victory counters, so further completions
   * past 255 no longer raise the count.
   */
  private static final int MAX_RECORDED_VICTORIES = 255;
  /**
   * A key must be at most 36 characters and must survive a UUID.fromString and toString round trip
   * unchanged, in both directions, so any non-canonical spelling is rejected.
   */
  private static final Codec<String> PLAYER_UUID =
      Codec.sizeLimitedString(36).
          flatXmap(DemonicRiteData::validatePlayerUuid, DemonicRiteData::validatePlayerUuid);

  /**
   * Immutable snapshot of one player. Ticks are game-time values, and a tick of 0 means ready
   * immediately.
   */
  public record Progress(boolean crimsonReavingUnlocked, long nextReckoningTick,
      long nextRiteTick, int demonicVictories, int cleansingVictories, long lastTouchedTick) {
    /**
     * Every field is optional with a false or zero default, so a partial entry still decodes and
     * then passes through the clamping constructor.
     */
    public static final Codec<Progress> CODEC = RecordCodecBuilder.create(instance ->
        instance.group(
            Codec.BOOL.optionalFieldOf("crimson_reaving_unlocked", false).
                forGetter(Progress::crimsonReavingUnlocked),
            Codec.LONG.optionalFieldOf("next_reckoning_tick", 0L).
                forGetter(Progress::nextReckoningTick),
            Codec.LONG.optionalFieldOf("next_rite_tick", 0L).forGetter(Progress::nextRiteTick),
            Codec.INT.optionalFieldOf("demonic_victories", 0).forGetter(Progress::demonicVictories),
            Codec.INT.optionalFieldOf("cleansing_victories", 0).
                forGetter(Progress::cleansingVictories),
            Codec.LONG.optionalFieldOf("last_touched_tick", 0L).
                forGetter(Progress::lastTouchedTick))
            .apply(instance, Progress::new));

    /**
     * Clamps both decoded and computed records. Negative ticks become 0, and victories are held in
     * 0..255; for example 300 becomes 255 and -4 becomes 0.
     */
    public Progress {
      nextReckoningTick = Math.max(0L, nextReckoningTick);
      nextRiteTick = Math.max(0L, nextRiteTick);
      demonicVictories = boundedVictories(demonicVictories);
      cleansingVictories = boundedVictories(cleansingVictories);
      lastTouchedTick = Math.max(0L, lastTouchedTick);
    }

    /**
     * Starts locked with both cooldowns ready, and stamps lastTouchedTick with now so load-time
     * trimming treats the record as recent.
     */
    public static Progress fresh(long now) {
      return new Progress(false, 0L, 0L, 0, 0, now);
    }
  }

  /// Holds a player's complete pre-reservation progress so a rejected, failed, or interrupted
  /// attempt returns both cooldowns and victory history to one atomic value.
  public record Reservation(UUID playerId, Progress before, Progress reserved) {
  }

  /**
   * Rejects maps larger than MAX_PROGRESS_RECORDS on both decode and encode, and passes on an
   * immutable copy.
   */
  private static final Codec<Map<String, Progress>> PROGRESS_CODEC = Codec.unboundedMap(
      PLAYER_UUID, Progress.CODEC).
      flatXmap(DemonicRiteData::validateProgressMap, DemonicRiteData::validateProgressMap);

  public static final Codec<DemonicRiteData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
      PROGRESS_CODEC.optionalFieldOf("players", Map.of()).forGetter(data -> data.players))
      .apply(instance, DemonicRiteData::new));

  public static final SavedDataType<DemonicRiteData> TYPE = new SavedDataType<>(
      Identifier.fromNamespaceAndPath("martialarts", "demonic_rites"),
      DemonicRiteData::new, CODEC);

  /**
   * Mutable store keyed by canonical UUID string; records() parses the keys back into UUIDs.
   */
  private final Map<String, Progress> players = new HashMap<>();

  public DemonicRiteData() {
  }

  private DemonicRiteData(Map<String, Progress> saved) {
    // Orders records by lastTouchedTick descending, then by key to break ties, and keeps the first
    // MAX_PROGRESS_RECORDS. The least recently touched records are therefore dropped first, in a
    // repeatable order.
    var newest = saved.entrySet().stream().
        filter(entry -> entry.getValue() != null).
        sorted(Comparator.comparingLong((Map.Entry<String, Progress> entry) ->
            entry.getValue().lastTouchedTick()).reversed().
            thenComparing(Map.Entry::getKey)).
        limit(MAX_PROGRESS_RECORDS).
        toList();
    for (var entry : newest) {
      // A record whose key fails validation is skipped alone, rather than failing the whole load.
      if (validatePlayerUuid(entry.getKey()).result().isPresent()) players.put(entry.getKey(),
          entry.getValue());
    }
    // Invalid or excess records were dropped on load; save the trimmed map.
    if (players.size() != saved.size()) setDirty();
  }

  public static DemonicRiteData get(MinecraftServer server) {
    // Kept on the overworld, so all dimensions share one instance. computeIfAbsent falls back to
    // the empty no-arg constructor when nothing is saved.
    return server.overworld().getDataStorage().computeIfAbsent(TYPE);
  }

  public Optional<Progress> progress(UUID playerId) {
    return Optional.ofNullable(players.get(playerId.toString()));
  }

  public boolean canBeginReckoning(UUID playerId, long now) {
    var progress = players.get(playerId.toString());
    // An unknown player may begin only while room for a new record remains; a known player must
    // wait out the reckoning cooldown.
    return progress == null ? players.size() < MAX_PROGRESS_RECORDS :
        isReady(now, progress.nextReckoningTick());
  }

  public Optional<Reservation> reserveReckoning(UUID playerId, long now, long cooldownTicks) {
    var key = playerId.toString();
    Progress before = players.get(key);
    if (before == null && players.size() >= MAX_PROGRESS_RECORDS) return Optional.empty();
    if (before != null && !isReady(now, before.nextReckoningTick())) return Optional.empty();
    Progress base = before == null ? Progress.fresh(now) : before;
    // Only the reckoning cooldown and the touch tick change. For example, now 1000 and cooldown
    // 600 give nextReckoningTick 1600.
    Progress reserved = new Progress(base.crimsonReavingUnlocked(),
        saturatingAdd(now, cooldownTicks), base.nextRiteTick(), base.demonicVictories(),
        base.cleansingVictories(), now);
    // The cooldown is stored before the caller's attempt runs, so a second reservation made
    // meanwhile is refused.
    players.put(key, reserved);
    setDirty();
    return Optional.of(new Reservation(playerId, before, reserved));
  }

  /// Restores the predecessor only if nothing has replaced this reservation; a reservation made
  /// for a player without a record removes the record again.
  public boolean rollback(Reservation reservation) {
    if (reservation == null) return false;
    var key = reservation.playerId().toString();
    Progress current = players.get(key);
    // Compares by record value. A later reservation or completion changes the stored value, which
    // makes this stale reservation a no-op that returns false.
    if (!reservation.reserved().equals(current)) return false;
    if (reservation.before() == null) players.remove(key);
    else players.put(key, reservation.before());
    setDirty();
    return true;
  }

  public boolean completeDemonic(UUID playerId, long now) {
    var key = playerId.toString();
    Progress current = players.get(key);
    // Needs an existing record, normally created by a reservation; without one nothing is changed.
    if (current == null) return false;
    // A demonic victory also sets crimsonReavingUnlocked, which reserveCrimsonRite requires.
    players.put(key, new Progress(true, current.nextReckoningTick(), current.nextRiteTick(),
        current.demonicVictories() + 1, current.cleansingVictories(), now));
    setDirty();
    return true;
  }

  public boolean completeCleansing(UUID playerId, long now) {
    var key = playerId.toString();
    Progress current = players.get(key);
    if (current == null) return false;
    players.put(key, new Progress(current.crimsonReavingUnlocked(), current.nextReckoningTick(),
        current.nextRiteTick(), current.demonicVictories(), current.cleansingVictories() + 1, now));
    setDirty();
    return true;
  }

  public boolean canUseCrimsonRite(UUID playerId, long now) {
    var progress = players.get(playerId.toString());
    return progress != null && progress.crimsonReavingUnlocked() &&
        isReady(now, progress.nextRiteTick());
  }

  public Optional<Reservation> reserveCrimsonRite(UUID playerId, long now, long cooldownTicks) {
    var key = playerId.toString();
    Progress before = players.get(key);
    // Unlike reckoning, the rite never creates a record: it needs an unlocked record whose rite
    // cooldown has passed.
    if (before == null || !before.crimsonReavingUnlocked() ||
        !isReady(now, before.nextRiteTick())) return Optional.empty();
    Progress reserved = new Progress(true, before.nextReckoningTick(),
        saturatingAdd(now, cooldownTicks), before.demonicVictories(),
        before.cleansingVictories(), now);
    players.put(key, reserved);
    setDirty();
    return Optional.of(new Reservation(playerId, before, reserved));
  }

  public long reckoningReadyAt(UUID playerId) {
    var progress = players.get(playerId.toString());
    // Returns 0 for an unknown player, which isReady treats as already ready.
    return progress == null ? 0L : progress.nextReckoningTick();
  }

  public long riteReadyAt(UUID playerId) {
    var progress = players.get(playerId.toString());
    return progress == null ? 0L : progress.nextRiteTick();
  }

  /// Returns progress sorted by UUID, independent of map iteration order, without exposing the
  /// mutable store.
  public List<Map.Entry<UUID, Progress>> records() {
    // UUID.fromString succeeds here because every key is either validated on load or written from
    // UUID.toString.
    return players.entrySet().stream().
        map(entry -> Map.entry(UUID.fromString(entry.getKey()), entry.getValue())).
        sorted(Comparator.comparing(entry -> entry.getKey().toString())).toList();
  }

  public static boolean isReady(long now, long readyAt) {
    // Both sides are clamped at 0, so a negative now counts as tick 0 and is ready only when
    // readyAt is at most 0.
    return Math.max(0L, now) >= Math.max(0L, readyAt);
  }

  private static long saturatingAdd(long now, long duration) {
    long safeNow = Math.max(0L, now);
    long safeDuration = Math.max(0L, duration);
    // Checks the headroom before adding, so the sum never wraps negative. For example, now =
    // Long.MAX_VALUE - 5 with duration 10 yields Long.MAX_VALUE.
    return Long.MAX_VALUE - safeNow < safeDuration ? Long.MAX_VALUE : safeNow + safeDuration;
  }

  private static int boundedVictories(int value) {
    return Math.max(0, Math.min(MAX_RECORDED_VICTORIES, value));
  }

  private static DataResult<String> validatePlayerUuid(String value) {
    if (value == null) return DataResult.error(() -> "demonic rite player UUID is missing");
    try {
      UUID parsed = UUID.fromString(value);
      // Accepts only the exact lowercase hyphenated form that UUID.toString produces.
      return parsed.toString().equals(value) ? DataResult.success(value) :
          DataResult.error(() -> "demonic rite player UUID is not canonical");
    } catch (IllegalArgumentException malformed) {
      return DataResult.error(() -> "demonic rite player UUID is malformed");
    }
  }

  private static DataResult<Map<String, Progress>> validateProgressMap(
      Map<String, Progress> values) {
    return values.size() <= MAX_PROGRESS_RECORDS ? DataResult.success(Map.copyOf(values)) :
        DataResult.error(() -> "demonic rite progress map exceeds safety limit");
  }
}
