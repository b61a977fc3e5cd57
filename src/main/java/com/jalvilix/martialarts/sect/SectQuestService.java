/*
 * Runs the sect quest board: members post hunt or gather quests with copper and contribution held
 * in escrow, other members claim them, and claimants turn them in at the sect seat for those
 * rewards. Each operation rebuilds the caller's membership from SectData, checks rank, seat, count
 * limits and expiry, and only then touches SectQuestData, Wallet and SectData. Expired, cancelled
 * and orphaned quests pass through refundExpired or refundDepartingIssuer, which pay an online
 * issuer at once or queue the refund for an offline one. Queued refunds are paid by
 * processPendingRefunds, and expire is run as a bounded sweep before the board is built and before
 * a quest is posted.
 */
package com.jalvilix.martialarts.sect;

import com.jalvilix.martialarts.artifact.SoulboundArtifact;
import com.jalvilix.martialarts.core.GluttonyPath;
import com.jalvilix.martialarts.core.OwnedCompanions;
import com.jalvilix.martialarts.core.Wallet;
import com.jalvilix.martialarts.worldgen.smallworld.SmallWorldService;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Sect-quest operations shared by commands and the sect-quest GUI. Authority is
 * rebuilt from live sect membership on every request, and escrowed copper and
 * contribution are refunded whenever a quest is removed without completion.
 */
public final class SectQuestService {
    /**
     * Distance from the active seat used by every seat check in this class: posting, cancelling,
     * turning in and the board's seat flags.
     */
    public static final double DEFAULT_SEAT_RADIUS = 6.0D;
    /**
     * Largest number of expired quests one expire sweep removes, so a large backlog is spread over
     * several calls.
     */
    public static final int EXPIRY_BATCH = 64;
    /**
     * Largest number of queued refunds paid per processPendingRefunds call; any left over stay
     * queued for a later call.
     */
    public static final int LOGIN_REFUND_BATCH = 64;

    /** Result codes for quest operations. */
    public enum ResultCode {
        /**
         * Every failure path returns exactly one of these codes, and OK is the only success code.
         */
        OK, NOT_MEMBER, NO_PERMISSION, SEAT_REQUIRED, INVALID_QUEST_ID, INVALID_OBJECTIVE,
        INVALID_TARGET, INVALID_COUNT, INVALID_COPPER_REWARD, INSUFFICIENT_COPPER,
        INSUFFICIENT_CONTRIBUTION, GLOBAL_LIMIT, SECT_LIMIT, ISSUER_LIMIT, CLAIM_LIMIT,
        QUEST_NOT_FOUND, WRONG_SECT, EXPIRED, SELF_CLAIM, ALREADY_CLAIMED, NOT_CLAIMANT,
        INCOMPLETE, MISSING_ITEMS, DAILY_CONTRIBUTION_LIMIT,
        REFUND_QUEUE_FULL, INTERNAL_FAILURE
    }

    /**
     * value carries the contribution amount on success and is 0 on every failure, because failure
     * always builds it with an empty quest id and zero.
     */
    public record Result(ResultCode code, Optional<UUID> questId, int value) {
        public Result {
            // A null code is turned into INTERNAL_FAILURE, so a Result never reports success by
            // accident.
            code = code == null ? ResultCode.INTERNAL_FAILURE : code;
            questId = questId == null ? Optional.empty() : questId;
        }

        public boolean success() { return code == ResultCode.OK; }
    }

    /** Clamped projection of one quest for the sect-quest board. */
    public record QuestView(
            UUID questId, UUID issuerId, String issuerName, SectQuestData.ObjectiveType objectiveType,
            String targetId, int requiredCount, int progress, int copperReward, int contributionReward,
            Optional<UUID> claimantId, String claimantName, long remainingTicks,
            boolean canAccept, boolean canAbandon, boolean canCancel, boolean canTurnIn) {
        /**
         * Normalises data for display: a null claimant becomes empty, the claimant name is blanked
         * when no one holds the quest, names are cut to 32 characters, and negative remaining
         * time, as on an overdue quest, shows as 0.
         */
        public QuestView {
            claimantId = claimantId == null ? Optional.empty() : claimantId;
            issuerName = boundedName(issuerName);
            claimantName = claimantId.isPresent() ? boundedName(claimantName) : "";
            targetId = bounded(targetId, 128);
            remainingTicks = Math.max(0L, remainingTicks);
        }
    }

    /**
     * Holds everything the board shows for one viewer, from sect identity and rank to the
     * earned-today and remaining-today contribution figures and the quest rows.
     */
    public record Snapshot(
            UUID sectId, String sectName, SectData.Rank ownRank, int contribution,
            long lifetimeContribution, int questContributionEarnedToday, int questContributionRemainingToday,
            boolean atActiveSeat, boolean canIssueQuest, List<QuestView> quests) {
        public Snapshot {
            sectName = bounded(sectName, 32);
            // The rows are cut to the first 24 and copied into an immutable list, so the caller's
            // list can change later without changing the snapshot.
            quests = List.copyOf(quests == null ? List.of()
                    : quests.subList(0, Math.min(24, quests.size())));
        }
    }

    /**
     * Pairs a sect with the caller's member entry in it; liveMembership builds one only when both
     * exist.
     */
    private record LiveMembership(SectData.Sect sect, SectData.Member member) {}

    /**
     * Holds only static operations, so it is never instantiated.
     */
    private SectQuestService() {}

    /** Returns the quest board for a live sect member, or empty if the viewer is not one. */
    public static Optional<Snapshot> openSnapshot(ServerPlayer viewer) {
        // Expired quests are swept before membership is checked, so even a viewer who is not a
        // member triggers the cleanup.
        MinecraftServer server = viewer.level().getServer();
        // Bounded expiry pass before the board is built.
        expire(server, EXPIRY_BATCH);
        LiveMembership membership = liveMembership(viewer);
        if (membership == null) return Optional.empty();
        SectQuestData quests = SectQuestData.get(server);
        long now = now(server);
        long currentDay = day(server);
        boolean atSeat = SectFoundingService.isAtActiveSeat(viewer, DEFAULT_SEAT_RADIUS);
        // Read once before the loop; every row compares it with the limit of 3 claims when it sets
        // its accept flag.
        int activeClaims = quests.activeClaimCount(viewer.getUUID());
        List<QuestView> rows = new ArrayList<>();
        for (SectQuestData.Quest quest : quests.questsForSect(membership.sect().id())) {
            boolean issuer = quest.issuerId().equals(viewer.getUUID());
            boolean claimant = quest.claimantId().filter(viewer.getUUID()::equals).isPresent();
            // The live inventory count is computed only for gather quests the viewer holds or that
            // are unclaimed, and is capped at the required count. For example, 15 matching items
            // against a requirement of 10 gives 10. Every other row gets 0.
            int livePending = quest.objectiveType() == SectQuestData.ObjectiveType.GATHER
                    && (claimant || !quest.claimed())
                    ? Math.min(quest.requiredCount(), countGatherItems(viewer, quest.targetId())) : 0;
            // Hunt quests are complete from their stored kill progress, while gather quests are
            // complete from what the viewer carries right now.
            boolean completed = quest.objectiveType() == SectQuestData.ObjectiveType.HUNT
                    ? quest.progress() >= quest.requiredCount() : livePending >= quest.requiredCount();
            // Accept needs an unclaimed quest, a viewer who is not its issuer, and fewer than 3
            // active claims. Cancel needs the issuer at the seat with the quest unclaimed. Turn-in
            // needs the claimant, a finished objective, presence at the seat, and enough of
            // today's contribution allowance left to cover the reward.
            rows.add(new QuestView(quest.id(), quest.issuerId(), quest.issuerName(), quest.objectiveType(),
                    quest.targetId(), quest.requiredCount(),
                    quest.objectiveType() == SectQuestData.ObjectiveType.HUNT ? quest.progress() : livePending,
                    quest.copperReward(), quest.contributionReward(), quest.claimantId(), quest.claimantName(),
                    quest.expiresAt() - now, !quest.claimed() && !issuer && activeClaims < 3,
                    claimant, issuer && !quest.claimed() && atSeat,
                    claimant && completed && atSeat
                            && quests.dailyEarningRemaining(viewer.getUUID(), currentDay)
                            >= quest.contributionReward()));
        }
        // Posting is shown as possible only at the seat and only for a rank that ISSUE_QUEST
        // allows.
        return Optional.of(new Snapshot(membership.sect().id(), membership.sect().name(),
                membership.member().rank(), membership.member().contribution(),
                membership.member().lifetimeContribution(), quests.earnedToday(viewer.getUUID(), currentDay),
                quests.dailyEarningRemaining(viewer.getUUID(), currentDay), atSeat, atSeat
                && SectData.Permission.ISSUE_QUEST.allows(membership.member().rank()), rows));
    }

    /**
     * Validates the caller and the arguments, checks the limits, then moves copper and
     * contribution into escrow and publishes the quest. On success, value holds the contribution
     * escrowed.
     */
    public static Result post(ServerPlayer issuer, SectQuestData.ObjectiveType objective,
                              String rawTargetId, int count, int copperReward) {
        LiveMembership membership = liveMembership(issuer);
        if (membership == null) return failure(ResultCode.NOT_MEMBER);
        if (!SectData.Permission.ISSUE_QUEST.allows(membership.member().rank())) {
            return failure(ResultCode.NO_PERMISSION);
        }
        if (!SectFoundingService.isAtActiveSeat(issuer, DEFAULT_SEAT_RADIUS)) {
            return failure(ResultCode.SEAT_REQUIRED);
        }
        if (objective == null) return failure(ResultCode.INVALID_OBJECTIVE);
        // A required count must be between 1 and 256, the same range quoteContribution accepts.
        if (count < 1 || count > 256) return failure(ResultCode.INVALID_COUNT);
        if (copperReward < 0 || copperReward > 1000000) {
            return failure(ResultCode.INVALID_COPPER_REWARD);
        }
        // Turns the raw target into its canonical registry id; a null result means the id is
        // unknown or not allowed for this objective.
        String targetId = canonicalTarget(objective, rawTargetId);
        if (targetId == null) return failure(ResultCode.INVALID_TARGET);
        MinecraftServer server = issuer.level().getServer();
        // Sweeping expired quests first frees slots that still count against the global, sect and
        // issuer limits checked next.
        expire(server, EXPIRY_BATCH);
        SectQuestData questData = SectQuestData.get(server);
        // The limits are 4096 quests in total, 24 per sect (the same as the board's row cap) and 4
        // per issuer. tryAdd reports the same limits again, and mapAddFailure maps them.
        if (questData.size() >= 4096) return failure(ResultCode.GLOBAL_LIMIT);
        if (questData.sectQuestCount(membership.sect().id()) >= 24) {
            return failure(ResultCode.SECT_LIMIT);
        }
        if (questData.issuedCount(issuer.getUUID()) >= 4) {
            return failure(ResultCode.ISSUER_LIMIT);
        }
        // The issuer must pay this contribution into escrow, and it is the same amount the
        // claimant later earns on turn-in.
        int contribution = SectQuestData.contributionRewardFor(objective, count);
        // Debit every mutable resource before publishing, then refund rather than destroy.
        if (Wallet.count(issuer) < copperReward) return failure(ResultCode.INSUFFICIENT_COPPER);
        if (membership.member().contribution() < contribution) {
            return failure(ResultCode.INSUFFICIENT_CONTRIBUTION);
        }
        long now = now(server);
        UUID id = UUID.randomUUID();
        SectQuestData.Quest quest = new SectQuestData.Quest(id, membership.sect().id(), issuer.getUUID(),
                issuer.getGameProfile().name(), objective, targetId, count, 0, copperReward, contribution,
                Optional.empty(), "", now, saturatingAdd(now, 72000L));
        // With a zero reward no copper moves, so there is nothing to deduct.
        if (copperReward > 0 && !Wallet.deduct(issuer, copperReward)) {
            return failure(ResultCode.INSUFFICIENT_COPPER);
        }
        SectData sects = SectData.get(server);
        if (!sects.tryDebitContribution(issuer.getUUID(), contribution)) {
            // Return the copper that was already deducted.
            if (copperReward > 0) Wallet.give(issuer, copperReward);
            return failure(ResultCode.INSUFFICIENT_CONTRIBUTION);
        }
        SectQuestData.AddResult add = questData.tryAdd(quest);
        if (add != SectQuestData.AddResult.OK) {
            // Undoes both debits in reverse order when the store rejects the quest, so a failed
            // post leaves the issuer's balances as they were.
            sects.refundContribution(issuer.getUUID(), contribution);
            if (copperReward > 0) Wallet.give(issuer, copperReward);
            return failure(mapAddFailure(add));
        }
        return success(id, contribution);
    }

    /**
     * Claims a quest for the caller. The expiry check runs before the sect and issuer checks, so
     * any caller who touches an expired quest also triggers its refund.
     */
    public static Result accept(ServerPlayer claimant, UUID questId) {
        if (questId == null) return failure(ResultCode.INVALID_QUEST_ID);
        LiveMembership membership = liveMembership(claimant);
        if (membership == null) return failure(ResultCode.NOT_MEMBER);
        MinecraftServer server = claimant.level().getServer();
        SectQuestData quests = SectQuestData.get(server);
        SectQuestData.Quest quest = quests.quest(questId).orElse(null);
        if (quest == null) return failure(ResultCode.QUEST_NOT_FOUND);
        if (now(server) >= quest.expiresAt()) {
            // The code is EXPIRED when the refund went through, and REFUND_QUEUE_FULL when
            // refundExpired returned false.
            return failure(refundExpired(server, quests, quest) ? ResultCode.EXPIRED : ResultCode.REFUND_QUEUE_FULL);
        }
        if (!quest.sectId().equals(membership.sect().id())) return failure(ResultCode.WRONG_SECT);
        if (quest.issuerId().equals(claimant.getUUID())) return failure(ResultCode.SELF_CLAIM);
        if (quest.claimed()) return failure(ResultCode.ALREADY_CLAIMED);
        // A claimant can hold at most 3 active claims, the same limit the board uses for its
        // accept flag.
        if (quests.activeClaimCount(claimant.getUUID()) >= 3) {
            return failure(ResultCode.CLAIM_LIMIT);
        }
        // tryClaim can still refuse after the checks above, and that case is reported as
        // ALREADY_CLAIMED.
        if (!quests.tryClaim(questId, claimant.getUUID(), claimant.getGameProfile().name())) {
            return failure(ResultCode.ALREADY_CLAIMED);
        }
        return success(questId, 0);
    }

    /**
     * Gives up the caller's claim so the quest can be claimed again; the escrow stays with the
     * quest.
     */
    public static Result abandon(ServerPlayer claimant, UUID questId) {
        if (questId == null) return failure(ResultCode.INVALID_QUEST_ID);
        LiveMembership membership = liveMembership(claimant);
        if (membership == null) return failure(ResultCode.NOT_MEMBER);
        MinecraftServer server = claimant.level().getServer();
        SectQuestData quests = SectQuestData.get(server);
        SectQuestData.Quest quest = quests.quest(questId).orElse(null);
        if (quest == null) return failure(ResultCode.QUEST_NOT_FOUND);
        if (!quest.sectId().equals(membership.sect().id())) return failure(ResultCode.WRONG_SECT);
        // In this method the sect check comes before the expiry check, so a member of another sect
        // gets WRONG_SECT and leaves an expired quest in place.
        if (now(server) >= quest.expiresAt()) {
            return failure(refundExpired(server, quests, quest) ? ResultCode.EXPIRED : ResultCode.REFUND_QUEUE_FULL);
        }
        if (quest.claimantId().filter(claimant.getUUID()::equals).isEmpty()) {
            return failure(ResultCode.NOT_CLAIMANT);
        }
        // quests.abandon is given the claimant id, and a false result is also reported as
        // NOT_CLAIMANT.
        return quests.abandon(questId, claimant.getUUID()) ? success(questId, 0)
                : failure(ResultCode.NOT_CLAIMANT);
    }

    /** Cancels an unclaimed issuer-owned seat quest and reimburses escrow once. */
    public static Result cancel(ServerPlayer issuer, UUID questId) {
        // Here the expiry time is not checked, so an issuer can cancel an overdue quest that is
        // still unclaimed, and it is refunded the same way.
        if (questId == null) return failure(ResultCode.INVALID_QUEST_ID);
        LiveMembership membership = liveMembership(issuer);
        if (membership == null) return failure(ResultCode.NOT_MEMBER);
        if (!SectFoundingService.isAtActiveSeat(issuer, DEFAULT_SEAT_RADIUS)) {
            return failure(ResultCode.SEAT_REQUIRED);
        }
        MinecraftServer server = issuer.level().getServer();
        SectQuestData quests = SectQuestData.get(server);
        SectQuestData.Quest quest = quests.quest(questId).orElse(null);
        if (quest == null) return failure(ResultCode.QUEST_NOT_FOUND);
        if (!quest.sectId().equals(membership.sect().id())) return failure(ResultCode.WRONG_SECT);
        if (!quest.issuerId().equals(issuer.getUUID())) return failure(ResultCode.NO_PERMISSION);
        if (quest.claimed()) return failure(ResultCode.ALREADY_CLAIMED);
        // The result of remove is used rather than the earlier lookup, so a quest that is already
        // gone ends with QUEST_NOT_FOUND and is never refunded twice.
        SectQuestData.Quest removed = quests.remove(questId);
        if (removed == null) return failure(ResultCode.QUEST_NOT_FOUND);
        refundOnlineIssuer(issuer, removed);
        // On success, value reports the escrowed contribution, even if refundOnlineIssuer skipped
        // it because the issuer changed sect.
        return success(questId, removed.contributionReward());
    }

    /**
     * Completes a claimed quest. Checks run in this order: membership, seat, quest, sect,
     * claimant, expiry, daily cap, objective. Then the quest is removed, the earning is recorded,
     * and the rewards are paid.
     */
    public static Result turnIn(ServerPlayer claimant, UUID questId) {
        if (questId == null) return failure(ResultCode.INVALID_QUEST_ID);
        LiveMembership membership = liveMembership(claimant);
        if (membership == null) return failure(ResultCode.NOT_MEMBER);
        if (!SectFoundingService.isAtActiveSeat(claimant, DEFAULT_SEAT_RADIUS)) {
            return failure(ResultCode.SEAT_REQUIRED);
        }
        MinecraftServer server = claimant.level().getServer();
        SectQuestData quests = SectQuestData.get(server);
        SectQuestData.Quest quest = quests.quest(questId).orElse(null);
        if (quest == null) return failure(ResultCode.QUEST_NOT_FOUND);
        if (!quest.sectId().equals(membership.sect().id())) return failure(ResultCode.WRONG_SECT);
        if (quest.claimantId().filter(claimant.getUUID()::equals).isEmpty()) {
            return failure(ResultCode.NOT_CLAIMANT);
        }
        if (now(server) >= quest.expiresAt()) {
            return failure(refundExpired(server, quests, quest) ? ResultCode.EXPIRED : ResultCode.REFUND_QUEUE_FULL);
        }
        long currentDay = day(server);
        // The daily cap is checked before any items are taken, so a capped claimant keeps both the
        // items and the quest.
        if (!quests.canRecordContributionEarned(claimant.getUUID(), quest.contributionReward(), currentDay)) {
            return failure(ResultCode.DAILY_CONTRIBUTION_LIMIT);
        }
        // Hunt quests only need their stored progress to reach the required count, while gather
        // quests take the items from the inventory here.
        if (quest.objectiveType() == SectQuestData.ObjectiveType.HUNT) {
            if (quest.progress() < quest.requiredCount()) return failure(ResultCode.INCOMPLETE);
        } else if (!consumeGatherItems(claimant, quest.targetId(), quest.requiredCount())) {
            return failure(ResultCode.MISSING_ITEMS);
        }
        // Removal comes after consumption; if the quest has gone in the meantime, the items
        // already taken are not returned.
        SectQuestData.Quest removed = quests.remove(questId);
        if (removed == null) return failure(ResultCode.QUEST_NOT_FOUND);
        // This recheck is deliberately redundant with the pre-consumption check:
        // it ends the turn-in transaction by recording the exact amount later paid.
        if (!quests.recordContributionEarned(claimant.getUUID(), removed.contributionReward(), currentDay)) {
            return failure(ResultCode.DAILY_CONTRIBUTION_LIMIT);
        }
        // The escrowed contribution and copper from the removed quest go to the claimant, so the
        // reward matches what the issuer paid.
        SectData.get(server).rewardContribution(claimant.getUUID(), removed.contributionReward());
        Wallet.give(claimant, removed.copperReward());
        return success(questId, removed.contributionReward());
    }

    /**
     * Advances the killer's matching hunt quests. Players, trial echoes,
     * starvation hunters and bonded beasts never count.
     */
    public static int onKill(ServerPlayer killer, LivingEntity victim) {
        // Returns 0, and advances nothing, for null arguments and for every excluded kind of
        // victim.
        if (killer == null || victim == null || victim instanceof Player
                || SmallWorldService.isTrialEcho(victim)
                || GluttonyPath.isStarvationHunter(victim)
                || OwnedCompanions.isBondedBeast(victim)) return 0;
        LiveMembership membership = liveMembership(killer);
        if (membership == null) return 0;
        // Hunt targets are matched by the victim's entity-type registry id, such as
        // minecraft:zombie, the same form canonicalTarget stores.
        String targetId = BuiltInRegistries.ENTITY_TYPE.getKey(victim.getType()).toString();
        List<SectQuestData.Quest> changed = SectQuestData.get(killer.level().getServer()).advanceHunts(
                membership.sect().id(), killer.getUUID(), targetId, 1, now(killer.level().getServer()));
        // Returns how many of the killer's quests advanced, with each kill adding 1 to every
        // matching hunt quest.
        return changed.size();
    }

    /** Refunds and removes up to the given number of expired quests, then prunes old daily earnings. */
    public static int expire(MinecraftServer server, int maximumQuests) {
        // Offline issuers get a queued refund and online issuers are paid at once, both through
        // refundExpired. Quests whose refund fails are not counted and stay for a later sweep.
        SectQuestData quests = SectQuestData.get(server);
        long now = now(server);
        int removed = 0;
        for (SectQuestData.Quest quest : quests.expired(now, maximumQuests)) {
            if (refundExpired(server, quests, quest)) removed++;
        }
        // Daily earning records are pruned against the current day on every sweep, including
        // sweeps that remove no quests.
        quests.pruneDailyEarnings(day(server));
        return removed;
    }

    /** Pays out a bounded batch of refunds queued while the player was offline. */
    public static int processPendingRefunds(ServerPlayer player) {
        // Meant to run when the player is online; each refund's copper goes straight into the
        // player's wallet.
        MinecraftServer server = player.level().getServer();
        SectQuestData qd = SectQuestData.get(server);
        List<SectQuestData.PendingRefund> refunds = qd.takePendingRefunds(player.getUUID(),
                LOGIN_REFUND_BATCH);
        if (refunds.isEmpty()) return 0;
        SectData sects = SectData.get(server);
        // A player with no sect gets null here, so no refund's sect id matches and only the copper
        // is returned.
        UUID current = sects.sectOf(player.getUUID()).map(SectData.Sect::id).orElse(null);
        for (SectQuestData.PendingRefund refund : refunds) {
            Wallet.give(player, refund.copper());
            // Contribution comes back only when the player is still in the sect the quest belonged
            // to, the same rule refundOnlineIssuer applies.
            if (refund.sectId().equals(current)) {
                sects.refundContribution(player.getUUID(), refund.contribution());
            }
        }
        return refunds.size();
    }

    /** Removes and refunds every quest of a sect. */
    public static int cancelAllForSect(MinecraftServer server, UUID sectId) {
        if (server == null || sectId == null) return 0;
        SectQuestData quests = SectQuestData.get(server);
        int removed = 0;
        // The list is copied first because each refund removes the quest from the collection being
        // read.
        for (SectQuestData.Quest quest : List.copyOf(quests.questsForSect(sectId))) {
            if (refundExpired(server, quests, quest)) removed++;
        }
        return removed;
    }

    /**
     * Releases a departing member's claims and removes, with refunds, the quests
     * they issued in their current sect.
     */
    public static int reconcileDepartingMember(MinecraftServer server, UUID player) {
        if (server == null || player == null) return 0;
        // Uses the member's current sect; with no sect there is nothing to reconcile, so it
        // returns 0.
        UUID sectId = SectData.get(server).sectOf(player).map(SectData.Sect::id).orElse(null);
        return sectId == null ? 0 : reconcileDepartingMember(server, player, sectId);
    }

    /**
     * Returns the number of claims released plus the number of issued quests removed from the
     * given sect.
     */
    public static int reconcileDepartingMember(MinecraftServer server, UUID player, UUID sectId) {
        if (server == null || player == null || sectId == null) return 0;
        SectQuestData quests = SectQuestData.get(server);
        int changed = 0;
        // Iterate over snapshots: abandoning and refunding mutate the underlying
        // quest collections while the loops run.
        for (SectQuestData.Quest quest : List.copyOf(quests.questsClaimedBy(player))) {
            // Claims are released first, so other members can take those quests again; quests
            // claimed in any sect are released.
            if (quests.abandon(quest.id(), player)) changed++;
        }
        for (SectQuestData.Quest quest : List.copyOf(quests.questsForSect(sectId))) {
            if (!quest.issuerId().equals(player)) continue;
            if (refundDepartingIssuer(server, quests, quest)) changed++;
        }
        return changed;
    }

    /**
     * Uses the same check as post, so a caller can validate a target without posting.
     */
    public static boolean validTarget(SectQuestData.ObjectiveType objective, String rawTargetId) {
        return canonicalTarget(objective, rawTargetId) != null;
    }

    /**
     * Returns 0 for a null objective or a count outside 1 to 256, the same range post accepts; any
     * other input is priced by SectQuestData.
     */
    public static int quoteContribution(SectQuestData.ObjectiveType objective, int requiredCount) {
        if (objective == null || requiredCount < 1
                || requiredCount > 256) return 0;
        return SectQuestData.contributionRewardFor(objective, requiredCount);
    }

    /**
     * Returns the canonical id string only when the id round-trips through the registry. For
     * example, a bare zombie parses to minecraft:zombie and is stored in that form.
     */
    private static String canonicalTarget(SectQuestData.ObjectiveType objective, String rawTargetId) {
        if (objective == null || rawTargetId == null
                || rawTargetId.length() > 128) return null;
        Identifier id = Identifier.tryParse(rawTargetId);
        if (id == null) return null;
        if (objective == SectQuestData.ObjectiveType.HUNT) {
            EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(id);
            // Comparing the registry key of the looked-up type with the parsed id rejects ids that
            // are not registered.
            if (!BuiltInRegistries.ENTITY_TYPE.getKey(type).equals(id)
                    || id.equals(Identifier.fromNamespaceAndPath("minecraft", "player"))
                    // Entities in the misc category are not huntable targets.
                    || type.getCategory() == MobCategory.MISC) return null;
            // Hunt targets are canonicalised against the entity registry; every other objective
            // falls through to the item registry checks below.
            return id.toString();
        }
        Item item = BuiltInRegistries.ITEM.getValue(id);
        // getValue is fail-soft: absence arrives as air and is rejected as canonical.
        if (!BuiltInRegistries.ITEM.getKey(item).equals(id) || item == Items.AIR
                || item instanceof SoulboundArtifact) return null;
        return id.toString();
    }

    /**
     * Returns true only when the quest was removed and its refund paid or queued; false means it
     * was already gone or the queue could not take it.
     */
    private static boolean refundExpired(MinecraftServer server, SectQuestData quests,
                                         SectQuestData.Quest quest) {
        ServerPlayer issuer = server.getPlayerList().getPlayer(quest.issuerId());
        if (issuer == null) {
            // Persist escrow restitution before the quest disappears from set data.
            return quests.queueRefundAndRemove(quest.id(), now(server));
        }
        // Removal comes before payment, and a null result means another path already removed the
        // quest, so it is not paid twice.
        SectQuestData.Quest removed = quests.remove(quest.id());
        if (removed == null) return false;
        refundOnlineIssuer(issuer, removed);
        return true;
    }

    /**
     * Used when the issuer leaves the sect; an online issuer is handled exactly as an expiry
     * refund.
     */
    private static boolean refundDepartingIssuer(MinecraftServer server,
                                                 SectQuestData quests,
                                                 SectQuestData.Quest quest) {
        ServerPlayer issuer = server.getPlayerList().getPlayer(quest.issuerId());
        if (issuer != null) {
            return refundExpired(server, quests, quest);
        }
        // An offline issuer with no copper escrow needs nothing queued, so the quest is just
        // removed; otherwise queueRefundAndRemove is called with false.
        boolean removed = quest.copperReward() == 0
                ? quests.remove(quest.id()) != null
                : quests.queueRefundAndRemove(quest.id(), now(server), false);
        if (!removed) return false;
        // For an offline issuer, contribution is returned through SectData by id, and only after
        // removal has succeeded.
        SectData.get(server).refundContribution(quest.issuerId(), quest.contributionReward());
        return true;
    }

    private static void refundOnlineIssuer(ServerPlayer issuer, SectQuestData.Quest quest) {
        // Copper always goes back to the issuer.
        Wallet.give(issuer, quest.copperReward());
        SectData sects = SectData.get(issuer.level().getServer());
        // Contribution is returned only when the issuer is still in the sect the quest belonged
        // to; otherwise it is not paid back.
        if (sects.sectOf(issuer.getUUID()).map(SectData.Sect::id)
                .filter(quest.sectId()::equals).isPresent()) {
            sects.refundContribution(issuer.getUUID(), quest.contributionReward());
        }
    }

    private static LiveMembership liveMembership(ServerPlayer player) {
        SectData sects = SectData.get(player.level().getServer());
        // Membership is resolved by UUID only.
        SectData.Sect sect = sects.sectOf(player.getUUID()).orElse(null);
        if (sect == null) return null;
        SectData.Member member = sect.member(player.getUUID()).orElse(null);
        return member == null ? null : new LiveMembership(sect, member);
    }

    /**
     * Adds up the stack counts of the target item across every inventory slot; an unresolvable
     * target counts as 0.
     */
    private static int countGatherItems(ServerPlayer player, String targetId) {
        Item target = resolveGatherItem(targetId);
        if (target == null) return 0;
        int total = 0;
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (stack.is(target)) total = Math.min(Integer.MAX_VALUE, total + stack.getCount());
        }
        return total;
    }

    private static boolean consumeGatherItems(ServerPlayer player, String targetId, int amount) {
        Item target = resolveGatherItem(targetId);
        // Counting first means a short inventory fails before any stack shrinks, so items are
        // never taken in part.
        if (target == null || amount <= 0 || countGatherItems(player, targetId) < amount) return false;
        int remaining = amount;
        // Takes from the lowest slots first. For example, 10 required with stacks of 6 and 7
        // empties the first stack and leaves 3 in the second.
        for (int i = 0; i < player.getInventory().getContainerSize() && remaining > 0; i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (stack.is(target)) {
                int taken = Math.min(remaining, stack.getCount());
                stack.shrink(taken);
                remaining -= taken;
            }
        }
        // Sends the changed stacks to the client so the inventory the player sees matches the
        // server.
        player.inventoryMenu.broadcastChanges();
        return remaining == 0;
    }

    /**
     * Applies the same item rules as canonicalTarget to the stored target, so an item that is no
     * longer valid counts as 0 and cannot be consumed.
     */
    private static Item resolveGatherItem(String targetId) {
        Identifier id = Identifier.tryParse(targetId);
        if (id == null) return null;
        Item item = BuiltInRegistries.ITEM.getValue(id);
        return !BuiltInRegistries.ITEM.getKey(item).equals(id) || item == Items.AIR
                || item instanceof SoulboundArtifact ? null : item;
    }

    /**
     * Both OK and INVALID map to INTERNAL_FAILURE; post calls this only when tryAdd did not return
     * OK.
     */
    private static ResultCode mapAddFailure(SectQuestData.AddResult result) {
        return switch (result) {
            case GLOBAL_LIMIT -> ResultCode.GLOBAL_LIMIT;
            case SECT_LIMIT -> ResultCode.SECT_LIMIT;
            case ISSUER_LIMIT -> ResultCode.ISSUER_LIMIT;
            case OK, INVALID -> ResultCode.INTERNAL_FAILURE;
        };
    }

    private static Result success(UUID id, int contributionReward) {
        return new Result(ResultCode.OK, Optional.ofNullable(id), contributionReward);
    }

    private static Result failure(ResultCode error) {
        return new Result(error, Optional.empty(), 0);
    }

    /**
     * Overworld game time is the clock used for posting, kill progress and expiry checks.
     */
    private static long now(MinecraftServer server) { return server.overworld().getGameTime(); }

    /**
     * floorDiv gives the day number, so a clock of 50000 is day 2 and a clock of -1 is day -1, not
     * day 0.
     */
    private static long day(MinecraftServer server) {
        return Math.floorDiv(server.overworld().getOverworldClockTime(), 24_000L);
    }

    /**
     * Clamps instead of wrapping: with left at Long.MAX_VALUE minus 10 and right at 72000, the
     * result is Long.MAX_VALUE.
     */
    private static long saturatingAdd(long left, long right) {
        if (right > 0L && left > Long.MAX_VALUE - right) return Long.MAX_VALUE;
        if (right < 0L && left < Long.MIN_VALUE - right) return Long.MIN_VALUE;
        return left + right;
    }

    private static String boundedName(String value) {
        // Null or blank names become Unknown before the 32-character cut.
        return bounded(value == null || value.isBlank() ? "Unknown" : value, 32);
    }

    private static String bounded(String value, int maximum) {
        String safe = value == null ? "" : value;
        // Null becomes empty, and longer strings keep only their first maximum characters.
        return safe.length() > maximum ? safe.substring(0, maximum) : safe;
    }
}
