/*
 * Keeps the overworld's sect quest board, the refund ledger owed to quest issuers and each
 * player's per-day contribution tally, and serializes all three through the codecs below. Mutators
 * such as tryAdd, tryClaim, abandon, advanceHunts and queueRefundAndRemove replace entries in the
 * three maps and call setDirty so the storage writes them, while the query methods only filter and
 * sort. Loading sends every saved list through the private constructor, which replays each entry
 * through the same admission and cap checks that runtime calls use, so an edited or oversized save
 * shrinks to what live calls could have produced. Quests leave the board by remove or by
 * queueRefundAndRemove, which turns them into ledger rows that takePendingRefunds later drains.
 */
package com.jalvilix.martialarts.sect;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Overworld persistent store for sect quests. Every invariant is enforced by this data
 * owner: capped live board, four active issued quests per player, three active claims per player,
 * bounded expired refund ledgers, bounded daily contribution credits, and stable codec shapes.
 */
public final class SectQuestData extends SavedData {
    public static final int MAX_QUESTS = 4096;
    public static final int MAX_QUESTS_PER_SECT = 24;
    public static final int MAX_ISSUED_PER_PLAYER = 4;
    public static final int MAX_ACTIVE_CLAIMS_PER_PLAYER = 3;
    public static final int MAX_PENDING_REFUNDS = 4096;
    public static final int MAX_DAILY_EARNING_ROWS = 4096;
    /**
     * Fixed lifetime added to createdAt; validStoredQuest rejects any quest whose expiresAt
     * differs from createdAt plus this value.
     */
    public static final long QUEST_EXPIRY_TICKS = 72000L;
    public static final int MIN_OBJECTIVE_COUNT = 1;
    public static final int MAX_OBJECTIVE_COUNT = 256;
    public static final int MAX_CONTRIBUTION_REWARD = 64;
    public static final int MAX_QUEST_CONTRIBUTION_PER_DAY = 128;
    public static final int MAX_COPPER_REWARD = 1_000_000;

    /**
     * Shared by the target codec and Quest's constructor, which truncates targets to this length
     * so a constructed quest fits the codec.
     */
    private static final int TARGET_CODEC_LIMIT = 128;
    /**
     * Names are capped at 32 characters, the same length safeName cuts to.
     */
    private static final Codec<String> NAME_CODEC = Codec.sizeLimitedString(32);
    private static final Codec<String> TARGET_CODEC = Codec.sizeLimitedString(TARGET_CODEC_LIMIT);
    /**
     * Accepts a string only if formatting the parsed UUID gives back the input in lower case, so
     * upper-case hex is read but shortened or unpadded forms that UUID.fromString tolerates are
     * rejected; writing uses toString, which is the canonical lower-case form.
     */
    private static final Codec<UUID> UUID_CODEC = Codec.sizeLimitedString(36).comapFlatMap(raw -> {
        try {
            UUID parsed = UUID.fromString(raw);
            return parsed.toString().equals(raw.toLowerCase(Locale.ROOT))
                    ? DataResult.success(parsed)
                    : DataResult.error(() -> "non-canonical UUID");
        } catch (IllegalArgumentException malformed) {
            return DataResult.error(() -> "invalid UUID");
        }
    }, UUID::toString);
    /**
     * Each saved list is bounded by the matching map cap, and decoding reports an error for a
     * longer list.
     */
    private static final Codec<List<Quest>> QUESTS_CODEC = Quest.CODEC.listOf(0, MAX_QUESTS);
    private static final Codec<List<PendingRefund>> REFUNDS_CODEC =
            PendingRefund.CODEC.listOf(0, MAX_PENDING_REFUNDS);
    private static final Codec<List<DailyEarning>> EARNINGS_CODEC =
            DailyEarning.CODEC.listOf(0, MAX_DAILY_EARNING_ROWS);

    /**
     * The schema value is read with default 1 and discarded, and 1 is always written; decoded
     * lists go through the sanitizing constructor rather than straight into the maps.
     */
    public static final Codec<SectQuestData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.INT.optionalFieldOf("schema", 1).forGetter(data -> 1),
            QUESTS_CODEC.optionalFieldOf("quests", List.<Quest>of())
                    .forGetter(SectQuestData::savedQuests),
            REFUNDS_CODEC.optionalFieldOf("pending_refunds", List.<PendingRefund>of())
                    .forGetter(SectQuestData::savedRefunds),
            EARNINGS_CODEC.optionalFieldOf("daily_earnings", List.<DailyEarning>of())
                    .forGetter(SectQuestData::savedEarnings)
    ).apply(instance, (schema, quests, refunds, earnings) ->
            new SectQuestData(quests, refunds, earnings)));

    /**
     * Registered as martialarts:sect_quests; the no-argument constructor supplies an empty store
     * when nothing has been saved yet.
     */
    public static final SavedDataType<SectQuestData> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("martialarts", "sect_quests"),
            SectQuestData::new,
            CODEC);

    /**
     * Keyed by quest id; insertion order carries no meaning for callers because every listing and
     * every save re-sorts.
     */
    private final Map<UUID, Quest> quests = new LinkedHashMap<>();
    private final Map<UUID, PendingRefund> pendingRefunds = new LinkedHashMap<>();
    /**
     * Keyed by player id, so each player has at most one row, holding only the most recently
     * recorded day.
     */
    private final Map<UUID, DailyEarning> dailyEarnings = new LinkedHashMap<>();

    public SectQuestData() {
    }

    /**
     * Loading path: entries that break runtime rules are dropped one by one instead of failing the
     * whole load.
     */
    private SectQuestData(List<Quest> savedQuests, List<PendingRefund> savedRefunds,
                          List<DailyEarning> savedEarnings) {
        sanitizeQuests(savedQuests);
        sanitizeRefunds(savedRefunds);
        sanitizeEarnings(savedEarnings);
    }

    /**
     * Always resolves against the overworld's storage, so every dimension shares one instance.
     */
    public static SectQuestData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /** Admission-time reward formula; hunting earns about twice the contribution of gathering. */
    public static int contributionRewardFor(ObjectiveType type, int count) {
        int bounded = clamp(count, MIN_OBJECTIVE_COUNT, MAX_OBJECTIVE_COUNT);
        int divisor = type == ObjectiveType.HUNT ? 4 : 8;
        // The count is clamped to 1..256, divided rounding up and capped at 64: HUNT 10 gives
        // (10+3)/4 = 3, GATHER 10 gives (10+7)/8 = 2, HUNT 256 gives 259/4 = 64 and GATHER 256
        // gives 32.
        return Math.min(MAX_CONTRIBUTION_REWARD, Math.max(1, (bounded + divisor - 1) / divisor));
    }

    public enum ObjectiveType {
        HUNT,
        GATHER;

        /**
         * Decodes case-insensitively and writes the lower-case name, so HUNT is stored as "hunt".
         */
        private static final Codec<ObjectiveType> CODEC = Codec.STRING.comapFlatMap(raw -> {
            try {
                return DataResult.success(valueOf(raw.toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException malformed) {
                return DataResult.error(() -> "unknown sect quest objective: " + raw);
            }
        }, value -> value.name().toLowerCase(Locale.ROOT));
    }

    /**
     * Listed in the order admission tests them; only OK means the quest was stored.
     */
    public enum AddResult { OK, INVALID, GLOBAL_LIMIT, SECT_LIMIT, ISSUER_LIMIT }

    /**
     * Immutable quest snapshot; claimedBy, abandoned and advance return new copies that callers
     * must put back into the map.
     */
    public record Quest(UUID id, UUID sectId, UUID issuerId, String issuerName,
                        ObjectiveType objectiveType, String targetId, int requiredCount,
                        int progress, int copperReward, int contributionReward,
                        Optional<UUID> claimantId, String claimantName,
                        long createdAt, long expiresAt) {
        /**
         * Missing optional fields fall back to defaults, and the compact constructor then
         * normalizes whatever was decoded.
         */
        public static final Codec<Quest> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                UUID_CODEC.fieldOf("id").forGetter(Quest::id),
                UUID_CODEC.fieldOf("sect_id").forGetter(Quest::sectId),
                UUID_CODEC.fieldOf("issuer_id").forGetter(Quest::issuerId),
                NAME_CODEC.optionalFieldOf("issuer_name", "Unknown").forGetter(Quest::issuerName),
                ObjectiveType.CODEC.fieldOf("objective").forGetter(Quest::objectiveType),
                TARGET_CODEC.fieldOf("target").forGetter(Quest::targetId),
                Codec.INT.fieldOf("required").forGetter(Quest::requiredCount),
                Codec.INT.optionalFieldOf("progress", 0).forGetter(Quest::progress),
                Codec.INT.optionalFieldOf("copper_reward", 0).forGetter(Quest::copperReward),
                Codec.INT.optionalFieldOf("contribution_reward", 0)
                        .forGetter(Quest::contributionReward),
                UUID_CODEC.optionalFieldOf("claimant_id").forGetter(Quest::claimantId),
                NAME_CODEC.optionalFieldOf("claimant_name", "").forGetter(Quest::claimantName),
                Codec.LONG.optionalFieldOf("created_at", 0L).forGetter(Quest::createdAt),
                Codec.LONG.fieldOf("expires_at").forGetter(Quest::expiresAt)
        ).apply(instance, Quest::new));

        /**
         * Normalizes every field so any instance is in range: null ids throw, required is clamped
         * to 1..256 before progress is clamped to it, and createdAt is floored at 0 before
         * expiresAt is raised to at least createdAt. Example: required 500 with progress 300
         * becomes required 256, progress 256. A claimant name is kept only while a claimant id is
         * present.
         */
        public Quest {
            id = Objects.requireNonNull(id, "quest id");
            sectId = Objects.requireNonNull(sectId, "sect id");
            issuerId = Objects.requireNonNull(issuerId, "issuer id");
            objectiveType = objectiveType == null ? ObjectiveType.GATHER : objectiveType;
            issuerName = safeName(issuerName);
            targetId = targetId == null ? "" : targetId.substring(0, Math.min(TARGET_CODEC_LIMIT,
                    targetId.length()));
            requiredCount = clamp(requiredCount, MIN_OBJECTIVE_COUNT, MAX_OBJECTIVE_COUNT);
            progress = clamp(progress, 0, requiredCount);
            copperReward = clamp(copperReward, 0, MAX_COPPER_REWARD);
            contributionReward = clamp(contributionReward, 0, MAX_CONTRIBUTION_REWARD);
            claimantId = claimantId == null ? Optional.empty() : claimantId;
            claimantName = claimantId.isPresent() ? safeName(claimantName) : "";
            createdAt = Math.max(0L, createdAt);
            expiresAt = Math.max(createdAt, expiresAt);
        }

        public boolean claimed() {
            return claimantId.isPresent();
        }

        public boolean complete() {
            return progress >= requiredCount;
        }

        /**
         * Claiming restarts progress at zero, even for a quest an earlier claimant had partly
         * completed.
         */
        public Quest claimedBy(UUID playerId, String playerName) {
            return new Quest(id, sectId, issuerId, issuerName, objectiveType, targetId,
                    requiredCount, 0, copperReward, contributionReward,
                    Optional.of(playerId), playerName, createdAt, expiresAt);
        }

        /**
         * Clears claimant and progress, returning the quest to its open state on the board.
         */
        public Quest abandoned() {
            return new Quest(id, sectId, issuerId, issuerName, objectiveType, targetId,
                    requiredCount, 0, copperReward, contributionReward,
                    Optional.empty(), "", createdAt, expiresAt);
        }

        /**
         * Negative amounts add nothing and progress stops at requiredCount: 7 of 10 plus 5 gives
         * 10.
         */
        public Quest advance(int amount) {
            return new Quest(id, sectId, issuerId, issuerName, objectiveType, targetId,
                    requiredCount, Math.min(requiredCount, progress + Math.max(0, amount)),
                    copperReward, contributionReward, claimantId, claimantName,
                    createdAt, expiresAt);
        }
    }

    /**
     * Refund owed to a quest's issuer; the constructor allows zero amounts, but sanitizeRefunds
     * drops such a row on load.
     */
    public record PendingRefund(UUID id, UUID sourceQuestId, UUID playerId, UUID sectId,
                                int copper, int contribution, long createdAt) {
        public static final Codec<PendingRefund> CODEC = RecordCodecBuilder.create(instance ->
                instance.group(
                        UUID_CODEC.fieldOf("id").forGetter(PendingRefund::id),
                        UUID_CODEC.fieldOf("source_quest_id").forGetter(PendingRefund::sourceQuestId),
                        UUID_CODEC.fieldOf("player_id").forGetter(PendingRefund::playerId),
                        UUID_CODEC.fieldOf("sect_id").forGetter(PendingRefund::sectId),
                        Codec.INT.optionalFieldOf("copper", 0).forGetter(PendingRefund::copper),
                        Codec.INT.optionalFieldOf("contribution", 0).forGetter(PendingRefund::contribution),
                        Codec.LONG.optionalFieldOf("created_at", 0L).forGetter(PendingRefund::createdAt)
                ).apply(instance, PendingRefund::new));

        public PendingRefund {
            id = Objects.requireNonNull(id, "refund id");
            sourceQuestId = Objects.requireNonNull(sourceQuestId, "source quest id");
            playerId = Objects.requireNonNull(playerId, "refund player id");
            sectId = Objects.requireNonNull(sectId, "refund sect id");
            copper = clamp(copper, 0, MAX_COPPER_REWARD);
            contribution = clamp(contribution, 0, MAX_CONTRIBUTION_REWARD);
            createdAt = Math.max(0L, createdAt);
        }
    }

    /**
     * Running contribution total for one player on one day, clamped to the daily cap of 128.
     */
    public record DailyEarning(UUID playerId, long day, int earned) {
        public static final Codec<DailyEarning> CODEC = RecordCodecBuilder.create(instance ->
                instance.group(
                        UUID_CODEC.fieldOf("player_id").forGetter(DailyEarning::playerId),
                        Codec.LONG.fieldOf("day").forGetter(DailyEarning::day),
                        Codec.INT.optionalFieldOf("earned", 0).forGetter(DailyEarning::earned)
                ).apply(instance, DailyEarning::new));

        public DailyEarning {
            playerId = Objects.requireNonNull(playerId, "earning player id");
            day = Math.max(0L, day);
            earned = clamp(earned, 0, MAX_QUEST_CONTRIBUTION_PER_DAY);
        }
    }

    public int size() {
        return quests.size();
    }

    public Optional<Quest> quest(UUID questId) {
        return Optional.ofNullable(quests.get(questId));
    }

    /**
     * Oldest first, with the id string as tie-breaker; the limit equals the per-sect cap that
     * admission already holds each sect's count within.
     */
    public List<Quest> questsForSect(UUID sectId) {
        return quests.values().stream()
                .filter(quest -> quest.sectId().equals(sectId))
                .sorted(Comparator.comparingLong(Quest::createdAt)
                        .thenComparing(quest -> quest.id().toString()))
                .limit(MAX_QUESTS_PER_SECT)
                .toList();
    }

    /**
     * Same ordering, limited to the per-player claim cap that tryClaim enforces.
     */
    public List<Quest> questsClaimedBy(UUID playerId) {
        return quests.values().stream()
                .filter(quest -> quest.claimantId().filter(playerId::equals).isPresent())
                .sorted(Comparator.comparingLong(Quest::createdAt)
                        .thenComparing(quest -> quest.id().toString()))
                .limit(MAX_ACTIVE_CLAIMS_PER_PLAYER)
                .toList();
    }

    /**
     * Counts every stored quest from the issuer, whether open, claimed or complete, because quests
     * stay stored until removed.
     */
    public int issuedCount(UUID issuerId) {
        return (int) quests.values().stream()
                .filter(quest -> quest.issuerId().equals(issuerId)).count();
    }

    public int sectQuestCount(UUID sectId) {
        return (int) quests.values().stream()
                .filter(quest -> quest.sectId().equals(sectId)).count();
    }

    public int activeClaimCount(UUID playerId) {
        return (int) quests.values().stream()
                .filter(quest -> quest.claimantId().filter(playerId::equals).isPresent()).count();
    }

    /**
     * Admission and insertion happen together; a rejected quest leaves the map and the dirty flag
     * untouched.
     */
    public AddResult tryAdd(Quest quest) {
        AddResult admission = admission(quest);
        if (admission != AddResult.OK) return admission;
        quests.put(quest.id(), quest);
        setDirty();
        return AddResult.OK;
    }

    /**
     * Rejects missing or already-claimed quests, claims by the issuer and players at the claim
     * cap; expiry and completion are not checked here.
     */
    public boolean tryClaim(UUID questId, UUID playerId, String playerName) {
        Quest quest = quests.get(questId);
        if (quest == null || quest.claimed() || quest.issuerId().equals(playerId)
                || activeClaimCount(playerId) >= MAX_ACTIVE_CLAIMS_PER_PLAYER) return false;
        quests.put(questId, quest.claimedBy(playerId, playerName));
        setDirty();
        return true;
    }

    /**
     * Only the current claimant can abandon; any other player, or an open quest, returns false
     * with no change.
     */
    public boolean abandon(UUID questId, UUID playerId) {
        Quest quest = quests.get(questId);
        if (quest == null || quest.claimantId().filter(playerId::equals).isEmpty()) return false;
        quests.put(questId, quest.abandoned());
        setDirty();
        return true;
    }

    /**
     * Advances only the player's own claimed, unexpired, incomplete HUNT quests in the given sect
     * whose target matches exactly; a non-positive amount returns an empty list.
     */
    public List<Quest> advanceHunts(UUID sectId, UUID playerId, String targetId, int amount,
                                    long now) {
        if (amount <= 0) return List.of();
        List<Quest> changed = new ArrayList<>();
        // Iterates a snapshot so entries can be replaced in the map during the loop.
        for (Quest quest : List.copyOf(quests.values())) {
            if (!quest.sectId().equals(sectId) || quest.objectiveType() != ObjectiveType.HUNT
                    || !quest.targetId().equals(targetId)
                    || quest.claimantId().filter(playerId::equals).isEmpty()
                    || now >= quest.expiresAt() || quest.progress() >= quest.requiredCount()) continue;
            Quest updated = quest.advance(amount);
            quests.put(updated.id(), updated);
            changed.add(updated);
        }
        if (!changed.isEmpty()) setDirty();
        // Returns the new states as an immutable list; the store is marked dirty only when
        // something changed.
        return List.copyOf(changed);
    }

    /**
     * Returns null when no quest has that id; no refund is queued on this path.
     */
    public Quest remove(UUID questId) {
        Quest removed = quests.remove(questId);
        if (removed != null) setDirty();
        return removed;
    }

    /** Removes an issuer quest and records its entire original escrow as one bounded refund. */
    public boolean queueRefundAndRemove(UUID questId, long now) {
        return queueRefundAndRemove(questId, now, true);
    }

    /** Removes the quest and queues a refund to its issuer; contribution is refunded only when requested. */
    public boolean queueRefundAndRemove(UUID questId, long now, boolean includeContribution) {
        Quest quest = quests.get(questId);
        if (quest == null) return false;
        // If the ledger already holds a refund for this quest, the quest is only removed, so the
        // issuer is never credited twice.
        boolean alreadyQueued = pendingRefunds.values().stream()
                .anyMatch(refund -> refund.sourceQuestId().equals(questId));
        if (alreadyQueued) {
            quests.remove(questId);
            setDirty();
            return true;
        }
        // A full ledger leaves the quest stored and returns false.
        if (pendingRefunds.size() >= MAX_PENDING_REFUNDS) return false;
        // Fresh random id not already used by any refund.
        UUID refundId = uniqueId(pendingRefunds);
        pendingRefunds.put(refundId, new PendingRefund(refundId, quest.id(), quest.issuerId(),
                quest.sectId(), quest.copperReward(),
                includeContribution ? quest.contributionReward() : 0, now));
        quests.remove(questId);
        setDirty();
        return true;
    }

    public List<PendingRefund> takePendingRefunds(UUID playerId, int maximum) {
        // Hands back at most 64 of the player's refunds, oldest first, removing them from the
        // ledger as they are returned, so the caller must pay them out; a zero or negative maximum
        // returns nothing.
        int limit = clamp(maximum, 0, 64);
        if (limit == 0) return List.of();
        List<PendingRefund> selected = pendingRefunds.values().stream()
                .filter(refund -> refund.playerId().equals(playerId))
                .sorted(Comparator.comparingLong(PendingRefund::createdAt)
                        .thenComparing(refund -> refund.id().toString()))
                .limit(limit).toList();
        if (selected.isEmpty()) return List.of();
        selected.forEach(refund -> pendingRefunds.remove(refund.id()));
        setDirty();
        return List.copyOf(selected);
    }

    public int pendingRefundCount(UUID playerId) {
        return (int) pendingRefunds.values().stream()
                .filter(refund -> refund.playerId().equals(playerId)).count();
    }

    public List<Quest> expired(long now, int maximum) {
        // Read-only: lists up to 256 quests whose expiry tick has been reached, soonest expiry
        // first; removing or refunding them is left to the caller.
        int limit = clamp(maximum, 0, 256);
        return quests.values().stream()
                .filter(quest -> now >= quest.expiresAt())
                .sorted(Comparator.comparingLong(Quest::expiresAt)
                        .thenComparing(quest -> quest.id().toString()))
                .limit(limit).toList();
    }

    public int earnedToday(UUID playerId, long day) {
        DailyEarning earning = dailyEarnings.get(playerId);
        // A row from any other day counts as 0, so a new day starts from zero without clearing the
        // row.
        return earning == null || earning.day() != day ? 0 : earning.earned();
    }

    public int dailyEarningRemaining(UUID playerId, long day) {
        // For example, 100 already earned today leaves 28 of the 128 cap.
        return Math.max(0, MAX_QUEST_CONTRIBUTION_PER_DAY - earnedToday(playerId, day));
    }

    public boolean canRecordContributionEarned(UUID playerId, int amount, long day) {
        // The amount must be 1..64 and fit the remaining cap; a player without a row also needs a
        // free slot, or at least one row from another day that pruning could free.
        if (playerId == null || amount <= 0 || amount > MAX_CONTRIBUTION_REWARD
                || dailyEarningRemaining(playerId, day) < amount) return false;
        return dailyEarnings.containsKey(playerId)
                || dailyEarnings.size() < MAX_DAILY_EARNING_ROWS
                || dailyEarnings.values().stream().anyMatch(earning -> earning.day() != day);
    }

    public boolean recordContributionEarned(UUID playerId, int amount, long day) {
        if (!canRecordContributionEarned(playerId, amount, day)) return false;
        // Pruning runs only when a player without a row meets a full table, and discards every row
        // not dated for the given day.
        if (!dailyEarnings.containsKey(playerId)
                && dailyEarnings.size() >= MAX_DAILY_EARNING_ROWS) {
            pruneDailyEarnings(day);
            if (dailyEarnings.size() >= MAX_DAILY_EARNING_ROWS) return false;
        }
        // A stale row contributes 0 through earnedToday, so yesterday's 120 plus today's 10 is
        // stored as 10 for today.
        int total = earnedToday(playerId, day) + amount;
        dailyEarnings.put(playerId, new DailyEarning(playerId, day, total));
        setDirty();
        return true;
    }

    public int pruneDailyEarnings(long day) {
        int before = dailyEarnings.size();
        // Drops rows for any day other than the given one, whether earlier or later.
        dailyEarnings.values().removeIf(earning -> earning.day() != day);
        int removed = before - dailyEarnings.size();
        if (removed > 0) setDirty();
        return removed;
    }

    private AddResult admission(Quest quest) {
        // Invalid data or a duplicate id is reported before capacity, then the global, sect and
        // issuer caps in that order.
        if (!validStoredQuest(quest) || quests.containsKey(quest.id())) return AddResult.INVALID;
        if (quests.size() >= MAX_QUESTS) return AddResult.GLOBAL_LIMIT;
        if (sectQuestCount(quest.sectId()) >= MAX_QUESTS_PER_SECT) return AddResult.SECT_LIMIT;
        if (issuedCount(quest.issuerId()) >= MAX_ISSUED_PER_PLAYER) return AddResult.ISSUER_LIMIT;
        return AddResult.OK;
    }

    /**
     * Saves sort by creation tick and then id string, so the written order does not depend on map
     * insertion order.
     */
    private List<Quest> savedQuests() {
        return quests.values().stream()
                .sorted(Comparator.comparingLong(Quest::createdAt)
                        .thenComparing(quest -> quest.id().toString()))
                .toList();
    }

    private List<PendingRefund> savedRefunds() {
        return pendingRefunds.values().stream()
                .sorted(Comparator.comparingLong(PendingRefund::createdAt)
                        .thenComparing(refund -> refund.id().toString()))
                .toList();
    }

    /**
     * Earnings are written ordered by day, then player id.
     */
    private List<DailyEarning> savedEarnings() {
        return dailyEarnings.values().stream()
                .sorted(Comparator.comparingLong(DailyEarning::day)
                        .thenComparing(earning -> earning.playerId().toString()))
                .toList();
    }

    /**
     * Each saved quest must pass runtime admission against the quests already accepted, so caps
     * fill in list order and later entries past a cap are dropped; a claimed quest is also dropped
     * when its claimant already holds three accepted claims.
     */
    private void sanitizeQuests(List<Quest> saved) {
        if (saved == null) return;
        for (Quest quest : saved) {
            if (quest == null || admission(quest) != AddResult.OK || quest.claimantId()
                    .filter(quest.issuerId()::equals).isPresent()
                    || quest.claimantId()
                    .filter(claimant -> activeClaimCount(claimant) >= MAX_ACTIVE_CLAIMS_PER_PLAYER)
                    .isPresent()) continue;
            quests.put(quest.id(), quest);
        }
    }

    /**
     * Skips rows duplicating an accepted refund id or source quest, refunds of nothing and
     * anything past the 4096 cap, keeping the first occurrence.
     */
    private void sanitizeRefunds(List<PendingRefund> saved) {
        if (saved == null) return;
        for (PendingRefund refund : saved) {
            if (refund == null || pendingRefunds.size() >= MAX_PENDING_REFUNDS
                    || pendingRefunds.containsKey(refund.id())
                    || refund.copper() == 0 && refund.contribution() == 0
                    || pendingRefunds.values().stream()
                    .anyMatch(existing -> existing.sourceQuestId()
                            .equals(refund.sourceQuestId()))) continue;
            pendingRefunds.put(refund.id(), refund);
        }
    }

    /**
     * Keeps one row per player: a later day replaces an earlier one, and on the same day the
     * larger total wins; once 4096 rows are held, remaining entries are skipped, even for players
     * already present.
     */
    private void sanitizeEarnings(List<DailyEarning> saved) {
        if (saved == null) return;
        for (DailyEarning earning : saved) {
            if (earning == null || dailyEarnings.size() >= MAX_DAILY_EARNING_ROWS) continue;
            DailyEarning existing = dailyEarnings.get(earning.playerId());
            if (existing == null || earning.day() > existing.day()
                    || earning.day() == existing.day() && earning.earned() > existing.earned()) {
                dailyEarnings.put(earning.playerId(), earning);
            }
        }
    }

    /**
     * Beyond range checks, a stored quest must match values that issuance derives: contribution
     * exactly equal to contributionRewardFor, expiresAt exactly createdAt plus QUEST_EXPIRY_TICKS
     * and a target accepted by SectQuestService.validTarget. Example: a HUNT quest for 10 must
     * carry contribution 3.
     */
    private static boolean validStoredQuest(Quest quest) {
        if (quest == null || quest.issuerId().equals(quest.claimantId().orElse(null))
                || !SectQuestService.validTarget(quest.objectiveType(), quest.targetId())
                || quest.requiredCount() < MIN_OBJECTIVE_COUNT
                || quest.requiredCount() > MAX_OBJECTIVE_COUNT
                || quest.copperReward() < 0
                || quest.copperReward() > MAX_COPPER_REWARD
                || quest.contributionReward() != contributionRewardFor(quest.objectiveType(),
                quest.requiredCount())
                || quest.expiresAt() != expectedExpiry(quest.createdAt())) return false;
        // At least one reward must be positive.
        return quest.copperReward() > 0 || quest.contributionReward() > 0;
    }

    private static long expectedExpiry(long createdAt) {
        // Saturates at Long.MAX_VALUE rather than overflowing for a creation tick near the top of
        // the range.
        return createdAt > Long.MAX_VALUE - QUEST_EXPIRY_TICKS
                ? Long.MAX_VALUE : createdAt + QUEST_EXPIRY_TICKS;
    }

    private static UUID uniqueId(Map<UUID, ?> existing) {
        UUID id;
        // Draws random ids until one is unused in the given map.
        do id = UUID.randomUUID(); while (existing.containsKey(id));
        return id;
    }

    /**
     * Removes control characters and surrounding whitespace, then cuts to 32 characters to match
     * NAME_CODEC; null or a blank result becomes "Unknown".
     */
    private static String safeName(String raw) {
        if (raw == null || raw.isBlank()) return "Unknown";
        String safe = raw.replaceAll("[\\p{Cntrl}]", "").strip();
        if (safe.isBlank()) return "Unknown";
        return safe.length() > 32 ? safe.substring(0, 32) : safe;
    }

    private static int clamp(int value, int minimum, int maximum) {
        // Bounds value to minimum..maximum; correct only when minimum does not exceed maximum.
        return Math.max(minimum, Math.min(maximum, value));
    }
}
