/*
 * Tracks a player's crafting-discipline progress. Each discipline has capped XP that is turned
 * into a mastery score from 0 to 100. It also keeps refinement attempt and success counts, a
 * bounded list of owned puppet UUIDs with one optional active puppet, and rate-limit state for
 * puppetry and vein practice. The record and award methods change fields in place, and MAP_CODEC
 * persists every field. Loading goes through decode, which clamps numbers and filters lists so
 * that the same limits hold for any stored input: XP within 0 to XP_CAP, successes no higher than
 * attempts, and at most MAX_PUPPETS distinct valid UUIDs, the active one included.
 */
package com.jalvilix.martialarts.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.world.entity.player.Player;

/**
 * Persistent practice progress for the crafting disciplines: refinement,
 * flying swords, puppetry and vein mastery.
 */
public final class CraftPathData {
    /**
     * Upper bound for every XP field; mastery already reaches its cap of 100 at 2,500 XP.
     */
    private static final int XP_CAP = 250000;
    private static final int MAX_VEIN_RESONANCES = 64;
    private static final int MAX_VEIN_LESSONS = 64;
    /**
     * Longest vein resonance or lesson key accepted, both when recording and when loading.
     */
    private static final int MAX_PERSISTED_KEY_LENGTH = 160;
    private static final long VEIN_LESSON_WINDOW_TICKS = 12_000L;
    /**
     * Size of the puppetry token bucket, which is also the token count given to a save that lacks
     * the field.
     */
    private static final int PUPPET_PRACTICE_BURST = 4;
    private static final long PUPPET_PRACTICE_REFILL_TICKS = 40L;
    public static final int MAX_PUPPETS = 8;

    /**
     * Every field is optional with a neutral default: a missing token count loads as a full
     * bucket, and a missing window start loads as -1, which means no window has begun. Values pass
     * through decode rather than being stored as read.
     */
    public static final MapCodec<CraftPathData> MAP_CODEC =
            RecordCodecBuilder.mapCodec(instance -> instance.group(
                    Codec.INT.optionalFieldOf("refinement_xp", 0).forGetter(d -> d.refinementXp),
                    Codec.INT.optionalFieldOf("refinement_attempts", 0).forGetter(d -> d.refinementAttempts),
                    Codec.INT.optionalFieldOf("refinement_successes", 0).forGetter(d -> d.refinementSuccesses),
                    Codec.INT.optionalFieldOf("flying_sword_xp", 0).forGetter(d -> d.flyingSwordXp),
                    Codec.INT.optionalFieldOf("puppetry_xp", 0).forGetter(d -> d.puppetryXp),
                    Codec.INT.optionalFieldOf("vein_mastery_xp", 0).forGetter(d -> d.veinMasteryXp),
                    Codec.STRING.optionalFieldOf("active_puppet_id", "").forGetter(d -> d.activePuppetId),
                    Codec.STRING.listOf().optionalFieldOf("puppet_ids", List.of()).forGetter(d -> d.puppetIds),
                    Codec.STRING.listOf().optionalFieldOf("vein_resonances", List.of()).forGetter(d -> d.veinResonances),
                    Codec.STRING.listOf().optionalFieldOf("vein_recent_lessons", List.of()).forGetter(d -> d.veinRecentLessons),
                    Codec.LONG.optionalFieldOf("vein_lesson_window_at", -1L).forGetter(d -> d.veinLessonWindowAt),
                    Codec.INT.optionalFieldOf("puppet_practice_tokens", PUPPET_PRACTICE_BURST).forGetter(d -> d.puppetPracticeTokens),
                    Codec.LONG.optionalFieldOf("puppet_practice_refill_at", 0L).forGetter(d -> d.puppetPracticeRefillAt)
            ).apply(instance, CraftPathData::decode));

    private int refinementXp;
    private int refinementAttempts;
    private int refinementSuccesses;
    private int flyingSwordXp;
    private int puppetryXp;
    private int veinMasteryXp;
    /**
     * An empty string means no puppet is bound; decode, bindPuppet and unregisterPuppet keep any
     * bound id inside puppetIds.
     */
    private String activePuppetId = "";
    private List<String> puppetIds = new ArrayList<>();
    private List<String> veinResonances = new ArrayList<>();
    /**
     * Lesson keys already rewarded in the window that starts at veinLessonWindowAt; -1 in that
     * field means no window yet.
     */
    private List<String> veinRecentLessons = new ArrayList<>();
    private long veinLessonWindowAt = -1L;
    /**
     * Tokens left in the puppetry bucket, from 0 to PUPPET_PRACTICE_BURST. puppetPracticeRefillAt
     * is the tick from which the next refill is counted, and 0 is treated as unset.
     */
    private int puppetPracticeTokens = PUPPET_PRACTICE_BURST;
    private long puppetPracticeRefillAt = 0L;

    /**
     * Codec factory that rebuilds state from stored values, clamping or filtering each one instead
     * of rejecting the save.
     */
    private static CraftPathData decode(int refinementXp, int attempts, int successes,
                                        int flyingSwordXp, int puppetryXp, int veinMasteryXp,
                                        String activePuppetId, List<String> puppetIds,
                                        List<String> veinResonances,
                                        List<String> veinRecentLessons, long veinLessonWindowAt,
                                        int puppetPracticeTokens, long puppetPracticeRefillAt) {
        CraftPathData data = new CraftPathData();
        data.refinementXp = clampXp(refinementXp);
        data.refinementAttempts = Math.max(0, attempts);
        // Clamps successes into 0 to attempts, so a save with 5 attempts and 9 successes loads as
        // 5 and 5.
        data.refinementSuccesses = Math.max(0, Math.min(successes, data.refinementAttempts));
        data.flyingSwordXp = clampXp(flyingSwordXp);
        data.puppetryXp = clampXp(puppetryXp);
        data.veinMasteryXp = clampXp(veinMasteryXp);
        // A malformed active id is dropped rather than failing the load.
        data.activePuppetId = validUuid(activePuppetId) ? activePuppetId : "";
        data.puppetIds = new ArrayList<>();
        if (puppetIds != null) {
            // Keeps the first MAX_PUPPETS valid, distinct ids in stored order; invalid and
            // repeated entries do not count toward the limit.
            for (String id : puppetIds) {
                if (data.puppetIds.size() >= MAX_PUPPETS) break;
                if (validUuid(id) && !data.puppetIds.contains(id)) {
                    data.puppetIds.add(id);
                }
            }
        }
        // Makes sure the active puppet is listed; if the list is already full, its last entry is
        // evicted so the active id fits and the size stays at MAX_PUPPETS.
        if (!data.activePuppetId.isBlank() && !data.puppetIds.contains(data.activePuppetId)) {
            if (data.puppetIds.size() >= MAX_PUPPETS) data.puppetIds.remove(data.puppetIds.size() - 1);
            data.puppetIds.add(data.activePuppetId);
        }
        data.veinResonances = boundedUniqueStrings(veinResonances, MAX_VEIN_RESONANCES);
        data.veinRecentLessons = boundedUniqueStrings(veinRecentLessons, MAX_VEIN_LESSONS);
        // Any value below -1 becomes -1, the no-window marker.
        data.veinLessonWindowAt = Math.max(-1L, veinLessonWindowAt);
        data.puppetPracticeTokens = Math.max(0, Math.min(PUPPET_PRACTICE_BURST, puppetPracticeTokens));
        data.puppetPracticeRefillAt = Math.max(0L, puppetPracticeRefillAt);
        return data;
    }

    /**
     * Trims each entry and skips null, blank, over-long or repeated values. It stops once maximum
     * entries are kept, so any later valid entries are discarded.
     */
    private static List<String> boundedUniqueStrings(List<String> source, int maximum) {
        List<String> result = new ArrayList<>();
        if (source == null) return result;
        for (String raw : source) {
            if (result.size() >= maximum) break;
            if (raw == null) continue;
            String value = raw.trim();
            if (value.isEmpty() || value.length() > MAX_PERSISTED_KEY_LENGTH || result.contains(value)) continue;
            result.add(value);
        }
        return result;
    }

    /**
     * True only when UUID.fromString parses the value without throwing.
     */
    private static boolean validUuid(String value) {
        if (value == null || value.isBlank()) return false;
        try {
            UUID.fromString(value);
            return true;
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    public static CraftPathData get(Player player) {
        return player.getData(ModAttachments.CRAFT_PATHS);
    }

    /**
     * Mastery is floor(sqrt(4 × xp)), capped at 100, with negative XP counted as 0. For example,
     * 100 XP gives 20, 900 gives 60, and 2,500 or more gives 100.
     */
    private static int masteryFor(int xp) {
        return Math.min(100, (int) Math.floor(Math.sqrt(Math.max(0, xp) * 4.0)));
    }

    private static int clampXp(int xp) {
        return Math.max(0, Math.min(XP_CAP, xp));
    }

    /**
     * Negative amounts add nothing, and the sum is clamped to XP_CAP.
     */
    private static int addXp(int current, int amount) {
        return clampXp(current + Math.max(0, amount));
    }

    public int refinementMastery() {
        return masteryFor(refinementXp);
    }

    public int flyingSwordMastery() {
        return masteryFor(flyingSwordXp);
    }

    public int puppetryMastery() {
        return masteryFor(puppetryXp);
    }

    public int veinMastery() {
        return masteryFor(veinMasteryXp);
    }

    public int refinementAttempts() {
        return refinementAttempts;
    }

    public int refinementSuccesses() {
        return refinementSuccesses;
    }

    /**
     * Parses the stored string on every call and is empty when nothing is bound.
     */
    public Optional<UUID> activePuppetId() {
        if (!validUuid(activePuppetId)) return Optional.empty();
        return Optional.of(UUID.fromString(activePuppetId));
    }

    /**
     * Returns an unmodifiable snapshot, so changing the stored list later does not alter it.
     */
    public List<UUID> puppetIds() {
        List<UUID> result = new ArrayList<>(puppetIds.size());
        for (String id : puppetIds) {
            if (validUuid(id)) {
                result.add(UUID.fromString(id));
            }
        }
        return List.copyOf(result);
    }

    /**
     * Returns true when the id was already registered or has just been added. Returns false for
     * null, or when MAX_PUPPETS ids are already stored. The active puppet is left unchanged.
     */
    public boolean registerPuppet(UUID id) {
        if (id == null) return false;
        String value = id.toString();
        if (puppetIds.contains(value)) return true;
        if (puppetIds.size() >= MAX_PUPPETS) return false;
        puppetIds.add(value);
        return true;
    }

    /**
     * Also unbinds the id if it is the active puppet, so activePuppetId does not keep naming a
     * puppet that is no longer registered.
     */
    public void unregisterPuppet(UUID id) {
        if (id == null) return;
        String value = id.toString();
        puppetIds.remove(value);
        if (activePuppetId.equals(value)) activePuppetId = "";
    }

    /**
     * Null clears the binding. Any other id is registered first and bound only if that succeeds,
     * so with a full list a new id leaves the current binding in place.
     */
    public void bindPuppet(UUID id) {
        if (id == null) {
            activePuppetId = "";
        } else if (registerPuppet(id)) {
            activePuppetId = id.toString();
        }
    }

    /**
     * Clears only when the given id is the active one, so a call naming a different puppet leaves
     * the binding in place; null clears it unconditionally.
     */
    public void clearPuppet(UUID expected) {
        if (expected == null || activePuppetId.equals(expected.toString())) activePuppetId = "";
    }

    /**
     * Every call counts one attempt; a success gives 12 XP and a failure gives 3.
     */
    public void recordRefinement(boolean success) {
        refinementAttempts = Math.min(Integer.MAX_VALUE, refinementAttempts + 1);
        if (success) refinementSuccesses = Math.min(Integer.MAX_VALUE, refinementSuccesses + 1);
        refinementXp = addXp(refinementXp, success ? 12 : 3);
    }

    /**
     * Counts as one successful attempt. XP is 14 + requiredMastery / 3 with integer division,
     * capped at 48: mastery 30 gives 24, and 102 or more gives 48.
     */
    public void recordVesselAssembly(int requiredMastery) {
        refinementAttempts = Math.min(Integer.MAX_VALUE, refinementAttempts + 1);
        refinementSuccesses = Math.min(Integer.MAX_VALUE, refinementSuccesses + 1);
        refinementXp = addXp(refinementXp, Math.min(48, 14 + Math.max(0, requiredMastery) / 3));
    }

    public void awardFlyingPractice(int amount) {
        flyingSwordXp = addXp(flyingSwordXp, amount);
    }

    public void awardPuppetryPractice(int amount) {
        puppetryXp = addXp(puppetryXp, amount);
    }

    /**
     * Grants puppetry XP limited by a token bucket of at most
     * PUPPET_PRACTICE_BURST tokens, refilled one per PUPPET_PRACTICE_REFILL_TICKS.
     * Returns the XP actually granted.
     */
    public int recordPuppetryPractice(long gameTime, int amount) {
        // Refills before spending, so tokens earned since the last call can be used at once.
        refillPuppetPractice(Math.max(0L, gameTime));
        // Each token pays one XP. With 4 tokens, a request for 10 grants 4 and empties the bucket;
        // a negative amount grants 0.
        int granted = Math.min(Math.max(0, amount), puppetPracticeTokens);
        if (granted <= 0) return 0;
        puppetPracticeTokens -= granted;
        puppetryXp = addXp(puppetryXp, granted);
        return granted;
    }

    /**
     * Adds one token for each full PUPPET_PRACTICE_REFILL_TICKS period since
     * puppetPracticeRefillAt. If that anchor is unset or the clock has moved backwards, the anchor
     * is reset to now and no tokens are added.
     */
    private void refillPuppetPractice(long gameTime) {
        if (puppetPracticeRefillAt <= 0L || gameTime < puppetPracticeRefillAt) {
            puppetPracticeRefillAt = gameTime;
            return;
        }
        long elapsed = gameTime - puppetPracticeRefillAt;
        long refills = elapsed / PUPPET_PRACTICE_REFILL_TICKS;
        if (refills <= 0L) return;
        puppetPracticeTokens = (int) Math.min(
                PUPPET_PRACTICE_BURST,
                puppetPracticeTokens + Math.min((long) Integer.MAX_VALUE, refills));
        // Advances by whole periods only and keeps the remainder. An anchor of 100 at time 195
        // gives 2 tokens and a new anchor of 180, so the 15 leftover ticks count toward the next
        // token.
        puppetPracticeRefillAt += refills * PUPPET_PRACTICE_REFILL_TICKS;
    }

    /**
     * Each call adds between 0 and 32 XP.
     */
    public void awardVeinPractice(int amount) {
        veinMasteryXp = addXp(veinMasteryXp, Math.min(32, Math.max(0, amount)));
    }

    /** Persisted resonance classifications have no repeat reward. */
    public boolean recordVeinResonance(String resonanceKey) {
        // Returns true only the first time a valid key is recorded, and only while fewer than
        // MAX_VEIN_RESONANCES keys are stored.
        if (!validPersistedKey(resonanceKey) || veinResonances.contains(resonanceKey)) return false;
        if (veinResonances.size() >= MAX_VEIN_RESONANCES) return false;
        veinResonances.add(resonanceKey);
        return true;
    }

    /**
     * Rewards each distinct lesson key once per window of VEIN_LESSON_WINDOW_TICKS.
     * The recent-key list is cleared when the window expires or the clock goes
     * backwards; once the list is full, no further lessons are rewarded until then.
     */
    public int recordVeinSurveyLesson(String lessonKey, long gameTime, boolean found) {
        // Negative times count as 0.
        long now = Math.max(0L, gameTime);
        // Starts a new window when none exists, when the clock has gone backwards, or when a full
        // window has passed. A window starting at 1000 checked at time 13000 has 12000 elapsed
        // ticks, so it resets.
        if (veinLessonWindowAt < 0L || now < veinLessonWindowAt
                || now - veinLessonWindowAt >= VEIN_LESSON_WINDOW_TICKS) {
            veinRecentLessons.clear();
            veinLessonWindowAt = now;
        }
        // The window check above runs before the key is validated, so a call with an invalid key
        // can still reset the window.
        if (!validPersistedKey(lessonKey) || veinRecentLessons.contains(lessonKey)
                || veinRecentLessons.size() >= MAX_VEIN_LESSONS) return 0;
        veinRecentLessons.add(lessonKey);
        // Returns the XP granted: 4 when found is true, 1 when it is false, and 0 when the key was
        // not rewarded.
        int lesson = found ? 4 : 1;
        awardVeinPractice(lesson);
        return lesson;
    }

    /**
     * Requires a non-null, non-blank key of at most MAX_PERSISTED_KEY_LENGTH characters.
     */
    private static boolean validPersistedKey(String value) {
        return value != null && !value.isBlank() && value.length() <= MAX_PERSISTED_KEY_LENGTH;
    }
}
