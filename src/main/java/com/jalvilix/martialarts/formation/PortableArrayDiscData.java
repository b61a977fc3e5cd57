/*
 * Keeps one saved ledger per server of portable-array disc records, keyed by disc id string, and
 * copies each record's identity onto an item stack's custom data so the stack can later be checked
 * against the ledger. A disc is issued as inscribed, can be charged once, and then is retired or
 * cancelled. Every such step first calls canonical, which prunes expired and far-future records
 * and then requires the stack's identity to equal the stored one in every field. Loading
 * re-applies the validity, expiry, duplicate and cap rules, and each change calls setDirty so
 * storage writes it.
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
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import org.jspecify.annotations.Nullable;

/**
 * Server-authoritative ledger for portable-array discs. A saved disc survives only
 * when this ledger still names its immutable disc id, formation, and canonical phase.
 */
public final class PortableArrayDiscData extends SavedData {
  public static final int MAX_SERVER = 4096;
  public static final int MAX_PER_SCRIBE = 32;
  public static final int SCHEMA_VERSION = 1;
  public static final int RECORD_TTL_DAYS = 90;
  /**
   * 90 × 24 × 60 × 60 × 1000 = 7,776,000,000 ms, which is above the int range, so the cast to long
   * must come before the multiplications.
   */
  public static final long RECORD_TTL_MILLIS = (long) RECORD_TTL_DAYS * 24L * 60L * 60L * 1000L;
  /**
   * Five minutes, i.e. 300,000 ms of allowed forward skew.
   */
  public static final long MAX_FUTURE_CLOCK_SKEW_MILLIS = 5L * 60L * 1000L;

  private static final String VERSION_KEY = "PortableArrayVersion";
  private static final String DISC_ID_KEY = "PortableArrayDiscId";
  private static final String FORMATION_KEY = "PortableArrayFormation";
  private static final String PHASE_KEY = "PortableArrayPhase";
  private static final String REVISION_KEY = "PortableArrayRevision";
  /**
   * readMirror requires the tag's key set to equal this set exactly, so any extra or missing key
   * makes the stack malformed.
   */
  private static final Set<String> MIRROR_KEYS =
      Set.of(VERSION_KEY, DISC_ID_KEY, FORMATION_KEY, PHASE_KEY, REVISION_KEY);
  /**
   * A bad UUID string becomes a DataResult error rather than an exception, so decoding reports the
   * failure instead of throwing.
   */
  private static final Codec<UUID> UUID_CODEC =
      Codec.STRING.comapFlatMap(
          raw -> {
            try {
              return DataResult.success(UUID.fromString(raw));
            } catch (IllegalArgumentException malformed) {
              return DataResult.error(() -> "Invalid portable-array UUID: " + raw);
            }
          },
          UUID::toString);

  public enum Phase {
    INSCRIBED,
    CHARGED;

    public static final Codec<Phase> CODEC =
        Codec.STRING.comapFlatMap(
            raw -> {
              try {
                // Input is upper-cased before lookup and the encoder lower-cases on output, so
                // "charged" and "CHARGED" both decode.
                return DataResult.success(Phase.valueOf(raw.toUpperCase(Locale.ROOT)));
              } catch (IllegalArgumentException malformed) {
                return DataResult.error(() -> "Unknown portable-array phase: " + raw);
              }
            },
            value -> value.name().toLowerCase(Locale.ROOT));

    /**
     * Each phase has one fixed revision, and both valid() checks reject any other value; a stack
     * saying charged with revision 1 is therefore malformed.
     */
    public int revision() {
      return this == INSCRIBED ? 1 : 2;
    }

    public String serializedName() {
      return name().toLowerCase(Locale.ROOT);
    }
  }

  public record Identity(UUID discId, FormationType formationType, Phase phase, int revision) {
    /**
     * A null formation fails isEligible, because none of its equality checks match null.
     */
    public boolean valid() {
      return discId != null
          && isEligible(formationType)
          && phase != null
          && revision == phase.revision();
    }
  }

  /**
   * present separates a stack with no custom data (BLANK) from one whose data failed the checks
   * (MALFORMED).
   */
  public record MirrorRead(boolean present, Optional<Identity> identity) {
    public static final MirrorRead BLANK = new MirrorRead(false, Optional.empty());
    public static final MirrorRead MALFORMED = new MirrorRead(true, Optional.empty());
  }

  public record DiscRecord(
      UUID discId,
      UUID scribeId,
      String formationId,
      Phase phase,
      int revision,
      long issuedAtMillis) {
    public static final Codec<DiscRecord> CODEC =
        RecordCodecBuilder.create(
            instance ->
                instance
                    .group(
                        UUID_CODEC.fieldOf("disc_id").forGetter(DiscRecord::discId),
                        UUID_CODEC.fieldOf("scribe_id").forGetter(DiscRecord::scribeId),
                        Codec.STRING.fieldOf("formation").forGetter(DiscRecord::formationId),
                        Phase.CODEC.fieldOf("phase").forGetter(DiscRecord::phase),
                        Codec.INT.fieldOf("revision").forGetter(DiscRecord::revision),
                        Codec.LONG.fieldOf("issued_at_ms")
                            .forGetter(DiscRecord::issuedAtMillis))
                    .apply(instance, DiscRecord::new));

    public FormationType formationType() {
      return FormationType.byName(formationId);
    }

    public Identity identity() {
      return new Identity(discId, formationType(), phase, revision);
    }

    /**
     * issue clamps the issue time to at least 1, so records it creates always pass the
     * positive-time check.
     */
    public boolean valid() {
      return discId != null
          && scribeId != null
          && formationId != null
          && formationId.length() <= 64
          && isEligible(formationType())
          && phase != null
          && revision == phase.revision()
          && issuedAtMillis > 0L;
    }

    /**
     * Only counts time after issuance: issued at 1,000 and checked at 7,776,001,000 gives a gap of
     * exactly the TTL, so the record is expired. Future-dated records are never expired here.
     */
    public boolean expired(long nowMillis) {
      return nowMillis > issuedAtMillis
          && nowMillis - issuedAtMillis >= RECORD_TTL_MILLIS;
    }

    /**
     * With now at 0, an issue time of 300,000 is tolerated, but 300,001 is flagged.
     */
    public boolean implausiblyFutureDated(long nowMillis) {
      return issuedAtMillis > nowMillis
          && issuedAtMillis - nowMillis > MAX_FUTURE_CLOCK_SKEW_MILLIS;
    }
  }

  public enum IssueFailure {
    NONE,
    INVALID_FORMATION,
    INVALID_TIMESTAMP,
    SCRIBE_CAP,
    SERVER_CAP
  }

  public record IssueResult(IssueFailure failure, Optional<DiscRecord> record) {
    public boolean accepted() {
      return failure == IssueFailure.NONE && record.isPresent();
    }
  }

  private static final Codec<Map<String, DiscRecord>> DISCS_CODEC =
      Codec.unboundedMap(Codec.STRING, DiscRecord.CODEC);

  /**
   * A missing "discs" field decodes as an empty map, so an older save without it loads as an empty
   * ledger.
   */
  public static final Codec<PortableArrayDiscData> CODEC =
      RecordCodecBuilder.create(
          instance ->
              instance
                  .group(
                      DISCS_CODEC.optionalFieldOf("discs", Map.of())
                          .forGetter(data -> data.discs))
                  .apply(instance, PortableArrayDiscData::new));

  public static final SavedDataType<PortableArrayDiscData> TYPE =
      new SavedDataType<>(
          Identifier.fromNamespaceAndPath("martialarts", "portable_array_discs"),
          PortableArrayDiscData::new,
          CODEC);

  /**
   * Every key equals its record's discId().toString(); lookups and removals rely on that.
   */
  private final Map<String, DiscRecord> discs = new HashMap<>();

  public PortableArrayDiscData() {
    this(Map.of());
  }

  /**
   * Sorting by issue time, then by id, makes the kept records the oldest ones and makes the choice
   * independent of the saved map's iteration order when caps or duplicates drop entries.
   */
  private PortableArrayDiscData(Map<String, DiscRecord> saved) {
    Map<UUID, Integer> perScribe = new HashMap<>();
    long now = System.currentTimeMillis();
    List<DiscRecord> ordered = new ArrayList<>(saved.values());
    ordered.sort(
        Comparator.comparingLong(DiscRecord::issuedAtMillis)
            .thenComparing(record -> record.discId().toString()));
    boolean sanitized = saved.size() > MAX_SERVER;
    for (DiscRecord record : ordered) {
      // Once 4096 records are kept, the rest are dropped and the ledger is marked for rewrite.
      if (discs.size() >= MAX_SERVER) {
        sanitized = true;
        break;
      }
      // Records are re-keyed by their own disc id, so if two saved entries share an id, only the
      // first in sorted order survives.
      if (record == null
          || !record.valid()
          || record.expired(now)
          || record.implausiblyFutureDated(now)
          || discs.containsKey(record.discId().toString())
          || perScribe.getOrDefault(record.scribeId(), 0) >= MAX_PER_SCRIBE) {
        sanitized = true;
        continue;
      }
      discs.put(record.discId().toString(), record);
      perScribe.merge(record.scribeId(), 1, Integer::sum);
    }
    // Marking dirty makes storage save the cleaned ledger, so dropped records stay gone after the
    // next save.
    if (sanitized || discs.size() != saved.size()) {
      setDirty();
    }
  }

  public static PortableArrayDiscData get(MinecraftServer server) {
    // The ledger lives in the overworld's data storage, so there is one for the whole server,
    // created empty if absent.
    return server.overworld().getDataStorage().computeIfAbsent(TYPE);
  }

  public static boolean isEligible(FormationType type) {
    return type == FormationType.SPIRIT_GATHERING
        || type == FormationType.EIGHT_GATE_WARD
        || type == FormationType.VERDANT_BREATH
        || type == FormationType.FIVE_SWORD_KILLING;
  }

  public static MirrorRead readMirror(ItemStack stack) {
    // copyTag works on a copy, so reading never changes the stack.
    CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
    if (tag.isEmpty()) {
      return MirrorRead.BLANK;
    }
    if (!tag.keySet().equals(MIRROR_KEYS)
        || tag.getInt(VERSION_KEY).orElse(-1) != SCHEMA_VERSION) {
      return MirrorRead.MALFORMED;
    }
    // UUID.fromString and Phase.valueOf throw IllegalArgumentException on unparsable text, which
    // the catch turns into MALFORMED.
    try {
      UUID discId = UUID.fromString(tag.getString(DISC_ID_KEY).orElse(""));
      FormationType type = FormationType.byName(tag.getString(FORMATION_KEY).orElse(""));
      Phase phase = Phase.valueOf(tag.getString(PHASE_KEY).orElse("").toUpperCase(Locale.ROOT));
      int revision = tag.getInt(REVISION_KEY).orElse(-1);
      Identity identity = new Identity(discId, type, phase, revision);
      // valid() also rejects ineligible formations and a revision that does not match the phase.
      return identity.valid() ? new MirrorRead(true, Optional.of(identity)) : MirrorRead.MALFORMED;
    } catch (IllegalArgumentException malformed) {
      return MirrorRead.MALFORMED;
    }
  }

  public static void writeMirror(ItemStack stack, DiscRecord record) {
    // Clearing first drops any other custom keys, which would otherwise fail readMirror's exact
    // key-set check.
    stack.remove(DataComponents.CUSTOM_DATA);
    CustomData.update(
        DataComponents.CUSTOM_DATA,
        stack,
        tag -> {
          tag.putInt(VERSION_KEY, SCHEMA_VERSION);
          tag.putString(DISC_ID_KEY, record.discId().toString());
          tag.putString(FORMATION_KEY, record.formationId());
          tag.putString(PHASE_KEY, record.phase().serializedName());
          tag.putInt(REVISION_KEY, record.revision());
        });
  }

  public static void clearMirror(ItemStack stack) {
    stack.remove(DataComponents.CUSTOM_DATA);
  }

  public IssueResult issue(UUID scribeId, FormationType type, long nowMillis) {
    if (scribeId == null || !isEligible(type)) {
      return new IssueResult(IssueFailure.INVALID_FORMATION, Optional.empty());
    }
    long currentTime = System.currentTimeMillis();
    // Pruning runs before the cap checks so expired records do not count toward either cap.
    pruneInvalid(currentTime);
    // The issue time comes from the caller, while pruning and the skew check use the system clock.
    long issuedAt = Math.max(1L, nowMillis);
    // For example, a system time of 1,000,000 and a caller time of 1,400,000 are 400,000 ms apart,
    // which exceeds the 300,000 limit, so the result is INVALID_TIMESTAMP.
    if (issuedAt > currentTime
        && issuedAt - currentTime > MAX_FUTURE_CLOCK_SKEW_MILLIS) {
      return new IssueResult(IssueFailure.INVALID_TIMESTAMP, Optional.empty());
    }
    // The per-scribe cap is checked first, so a scribe holding 32 discs gets SCRIBE_CAP even when
    // the server is also full.
    if (countForScribe(scribeId) >= MAX_PER_SCRIBE) {
      return new IssueResult(IssueFailure.SCRIBE_CAP, Optional.empty());
    }
    if (discs.size() >= MAX_SERVER) {
      return new IssueResult(IssueFailure.SERVER_CAP, Optional.empty());
    }
    UUID discId;
    // Regenerating on collision ensures an existing record is never overwritten.
    do {
      discId = UUID.randomUUID();
    } while (discs.containsKey(discId.toString()));
    DiscRecord record =
        new DiscRecord(
            discId,
            scribeId,
            type.getSerializedName(),
            Phase.INSCRIBED,
            Phase.INSCRIBED.revision(),
            issuedAt);
    discs.put(discId.toString(), record);
    setDirty();
    return new IssueResult(IssueFailure.NONE, Optional.of(record));
  }

  /**
   * Returns null when the identity is invalid or unknown, or when any field differs; a stack still
   * showing inscribed after its disc was charged no longer matches.
   */
  public @Nullable DiscRecord canonical(Identity identity) {
    if (identity == null || !identity.valid()) {
      return null;
    }
    pruneInvalid(System.currentTimeMillis());
    DiscRecord record = discs.get(identity.discId().toString());
    return record != null && record.identity().equals(identity) ? record : null;
  }

  /**
   * Only inscribed records move to charged. The original issue time is kept, so the TTL still
   * counts from issuance. The stack's mirror must be rewritten from the returned record for later
   * lookups to match.
   */
  public @Nullable DiscRecord charge(Identity identity) {
    DiscRecord current = canonical(identity);
    if (current == null || current.phase() != Phase.INSCRIBED) {
      return null;
    }
    DiscRecord charged =
        new DiscRecord(
            current.discId(),
            current.scribeId(),
            current.formationId(),
            Phase.CHARGED,
            Phase.CHARGED.revision(),
            current.issuedAtMillis());
    discs.put(charged.discId().toString(), charged);
    setDirty();
    return charged;
  }

  /**
   * Only a charged disc can be retired; the record is deleted, so the same identity never matches
   * again.
   */
  public boolean retire(Identity identity) {
    DiscRecord current = canonical(identity);
    if (current == null || current.phase() != Phase.CHARGED) {
      return false;
    }
    discs.remove(current.discId().toString());
    setDirty();
    return true;
  }

  public boolean retireTransactional(Identity identity, BooleanSupplier mutation) {
    DiscRecord current = canonical(identity);
    if (current == null || current.phase() != Phase.CHARGED || mutation == null) {
      return false;
    }
    String key = current.discId().toString();
    // The two-argument remove deletes the entry only if it still maps to this exact record.
    if (!discs.remove(key, current)) {
      return false;
    }
    // The record is restored unless the mutation reports success.
    boolean accepted = false;
    // The mutation runs while the record is absent, so anything it checks in the ledger sees the
    // disc as gone.
    try {
      accepted = mutation.getAsBoolean();
      return accepted;
    } finally {
      // If the mutation returns false or throws, the record is put back and the exception
      // propagates; only success marks the ledger dirty.
      if (accepted) {
        setDirty();
      } else {
        discs.put(key, current);
      }
    }
  }

  /**
   * Unlike retire, this removes the record in either phase.
   */
  public boolean cancel(Identity identity) {
    DiscRecord current = canonical(identity);
    if (current == null) {
      return false;
    }
    discs.remove(current.discId().toString());
    setDirty();
    return true;
  }

  private void pruneInvalid(long nowMillis) {
    // removeIf on the values view deletes the matching entries from the map itself.
    boolean removed =
        discs.values().removeIf(
            record -> record.expired(nowMillis) || record.implausiblyFutureDated(nowMillis));
    if (removed) {
      setDirty();
    }
  }

  public int size() {
    return discs.size();
  }

  /**
   * Linear scan over all records, at most 4096 entries.
   */
  public int countForScribe(UUID scribeId) {
    int count = 0;
    for (DiscRecord record : discs.values()) {
      if (record.scribeId().equals(scribeId)) {
        count++;
      }
    }
    return count;
  }
}
