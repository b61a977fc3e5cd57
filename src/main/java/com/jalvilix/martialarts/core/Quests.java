/*
 * Runs a player's quest lifecycle: accepting from a board, crediting hunt kills, abandoning and
 * turning in for rewards. All state lives in the player's MartialData (active quests, per-quest
 * progress, per-day completion, karma), and each path that changes it calls MartialData.sync
 * afterwards. The daily roster is never stored; accept recomputes it through offeredTo from the
 * day, UUID and current tier. Every accept, abandon and turnIn first checks that the quest belongs
 * to the given board kind. Refusals go through questFailure as WARNING status messages.
 */
package com.jalvilix.martialarts.core;

import com.jalvilix.martialarts.worldgen.smallworld.SmallWorldService;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * Quest boards: a daily roster derived from the player's UUID, power tier and the in-game day.
 * Players accept up to three quests, progress hunts via {@link #onKill}, and turn in for
 * copper, cultivation effort and karma.
 */
public final class Quests {
    private Quests() {}

    /** The current quest day from the overworld clock. Quests refresh every 24,000 ticks. */
    public static long day(ServerPlayer p) { return p.level().getOverworldClockTime() / 24000L; }

    /** Today's quest roster for this player, limited to the board kind and the player's power tier. */
    public static List<QuestDef> offersFor(ServerPlayer p, QuestBoardKind boardKind) {
        // The tier comes from the current power level, so a player who levels up mid-day can see a
        // different roster on the same day.
        int tier = QuestDef.tierOf(MartialData.get(p).powerLevel());
        return QuestDef.offersFor(day(p), p.getUUID(), tier, boardKind);
    }

    /**
     * Same check as the four-argument form, assuming the village board.
     */
    public static boolean offeredTo(ServerPlayer p, QuestDef def, long day) {
        return offeredTo(p, def, day, QuestBoardKind.VILLAGE);
    }

    public static boolean offeredTo(ServerPlayer p, QuestDef def, long day, QuestBoardKind boardKind) {
        // A null quest or board, or a quest from another board kind, is rejected before any roster
        // is computed.
        if (def == null || boardKind == null || def.boardKind() != boardKind) return false;
        // The tier is re-read at check time, so if power level changed since the board was shown,
        // the roster checked here may differ from the one the player saw.
        int tier = QuestDef.tierOf(MartialData.get(p).powerLevel());
        return QuestDef.offersFor(day, p.getUUID(), tier, boardKind).contains(def);
    }

    public static boolean hasBoardAffinity(ServerPlayer p, QuestBoardKind boardKind) {
        // A null board never has affinity; otherwise the board kind decides from the player's raw
        // karma value.
        return boardKind != null && boardKind.acceptsQuestKarma(MartialData.get(p).karma);
    }

    public static void rejectBoardAffinity(ServerPlayer p, QuestBoardKind boardKind) {
        if (boardKind == null) return;
        // Boards that require evil karma explain that requirement; any other board gets the
        // message that it turns evil karma away.
        String key = boardKind.requiresEvilKarma()
                ? "message.martialarts.quest_requires_evil_karma"
                : "message.martialarts.quest_rejects_evil_karma";
        // With no quest passed, questFailure keys the status as "alignment:<board id>:unknown".
        questFailure(p, null, "alignment:" + boardKind.id(), Component.translatable(key));
    }

    /** Accept a quest from the default village board. Reports a failure if taken/full/completed or not offered. */
    public static void accept(ServerPlayer p, QuestDef def) { accept(p, def, QuestBoardKind.VILLAGE); }

    /**
     * Checks run in a fixed order: board match, karma affinity, then eligibility, so a wrong-board
     * or alignment refusal wins over an eligibility one.
     */
    public static void accept(ServerPlayer p, QuestDef def, QuestBoardKind boardKind) {
        if (!matchesBoard(def, boardKind)) {
            questFailure(p, def, "wrong_board", Component.translatable("message.martialarts.quest_unavailable"));
            return;
        }
        if (!hasBoardAffinity(p, boardKind)) {
            rejectBoardAffinity(p, boardKind);
            return;
        }
        MartialData d = MartialData.get(p);
        long today = day(p);
        // Eligible only if not already held, fewer than three active, not completed today, and in
        // today's roster; failing any one gives the same generic message.
        if (!d.hasQuest(def.name())
                && d.activeQuests.size() < 3
                && !d.isQuestCompleted(def.name(), today)
                && offeredTo(p, def, today, boardKind)) {
            // Starting progress at zero is the only quest-state write that accept makes.
            d.setQuestProgress(def.name(), 0);
            MartialData.sync(p);
            p.sendSystemMessage(Component.translatable("message.martialarts.quest_accepted",
                    Component.translatable(def.titleKey())));
            p.level().playSound(null, p.getX(), p.getY(), p.getZ(),
                    SoundEvents.VILLAGER_YES, SoundSource.NEUTRAL, 1f, 1f);
        } else {
            questFailure(p, def, "unavailable", Component.translatable("message.martialarts.quest_unavailable"));
        }
    }

    /** Withdraw from an active quest on the default village board. */
    public static void abandon(ServerPlayer p, QuestDef def) { abandon(p, def, QuestBoardKind.VILLAGE); }

    /**
     * Unlike accept and turnIn, no karma affinity check is made, so a quest can still be dropped
     * after the player's alignment changes.
     */
    public static void abandon(ServerPlayer p, QuestDef def, QuestBoardKind boardKind) {
        if (!matchesBoard(def, boardKind)) {
            questFailure(p, def, "wrong_board", Component.translatable("message.martialarts.quest_unavailable"));
            return;
        }
        MartialData d = MartialData.get(p);
        // Abandoning a quest the player does not hold does nothing and sends no message. The quest
        // is not marked completed, so it can be taken again the same day if still offered.
        if (!d.hasQuest(def.name())) return;
        d.removeQuest(def.name());
        MartialData.sync(p);
        p.sendSystemMessage(Component.translatable("message.martialarts.quest_abandoned",
                Component.translatable(def.titleKey())));
    }

    /** Kill hook: credit HUNT-quest progress for this slain mob. */
    public static void onKill(ServerPlayer p, LivingEntity victim) {
        // Trial echoes, starvation hunters and bonded beasts never count toward hunts.
        if (SmallWorldService.isTrialEcho(victim)) return;
        if (GluttonyPath.isStarvationHunter(victim)) return;
        if (OwnedCompanions.isBondedBeast(victim)) return;
        MartialData d = MartialData.get(p);
        if (d.activeQuests.isEmpty()) return;
        // The registry key string, such as "minecraft:zombie", is compared directly against each
        // hunt's targetId.
        String id = BuiltInRegistries.ENTITY_TYPE.getKey(victim.getType()).toString();
        boolean changed = false;
        // A copy is iterated because setQuestProgress may change activeQuests during the loop.
        for (String active : List.copyOf(d.activeQuests)) {
            QuestDef q = QuestDef.byName(MartialData.questName(active));
            if (q == null || q.type() != QuestDef.QuestType.HUNT || !q.targetId().equals(id)) continue;
            int done = d.questProgress(q.name());
            // Progress is capped at the target count; kills beyond it are ignored.
            if (done >= q.count()) continue;
            done++;
            d.setQuestProgress(q.name(), done);
            changed = true;
            // With count 5, kills one to four send the progress message and the fifth sends the
            // ready message.
            String key = done >= q.count() ? "message.martialarts.quest_ready" : "message.martialarts.quest_progress";
            PlayerFeedback.status(p, PlayerFeedback.key("quest", "progress:" + q.name()), done,
                    done >= q.count() ? PlayerFeedback.Priority.CONFIRMATION : PlayerFeedback.Priority.PROGRESS,
                    Component.translatable(key, Component.translatable(q.titleKey()), done, q.count()));
        }
        // Syncs once per kill even when several hunts advanced.
        if (changed) MartialData.sync(p);
    }

    /** Turn in a completed quest at the default village board. */
    public static void turnIn(ServerPlayer p, QuestDef def) { turnIn(p, def, QuestBoardKind.VILLAGE); }

    /**
     * Order: board match, quest held, karma affinity, completion, then rewards; nothing is
     * consumed or paid until every check passes.
     */
    public static void turnIn(ServerPlayer p, QuestDef def, QuestBoardKind boardKind) {
        if (!matchesBoard(def, boardKind)) {
            questFailure(p, def, "wrong_board", Component.translatable("message.martialarts.quest_unavailable"));
            return;
        }
        MartialData d = MartialData.get(p);
        if (!d.hasQuest(def.name())) {
            questFailure(p, def, "unavailable", Component.translatable("message.martialarts.quest_unavailable"));
            return;
        }
        if (!hasBoardAffinity(p, boardKind)) {
            rejectBoardAffinity(p, boardKind);
            return;
        }
        // Hunts are judged by recorded progress; every other type by the matching items currently
        // in the inventory.
        if (def.type() == QuestDef.QuestType.HUNT) {
            if (d.questProgress(def.name()) < def.count()) {
                questFailure(p, def, "incomplete", Component.translatable("message.martialarts.quest_incomplete"));
                return;
            }
        } else if (countItems(p, def) < def.count()) {
            questFailure(p, def, "incomplete", Component.translatable("message.martialarts.quest_incomplete"));
            return;
        } else {
            // Exactly the required count is taken, and surplus matching items stay with the
            // player.
            consumeItems(p, def, def.count());
        }

        long today = day(p);
        d.removeQuest(def.name());
        // Recording completion under today's day number keeps accept from taking the quest again
        // until the day changes.
        d.markQuestCompleted(def.name(), today);
        Wallet.give(p, def.rewardCopper());
        // Stats are recalculated only when addXp reports a positive result.
        if (d.addXp(def.rewardStat(), def.rewardXp()) > 0) StatEffects.recalc(p);
        if (def.karmaBonus() != 0) {
            boolean wasEvil = d.isEvil();
            // Karma is clamped to [-200, 200]; for example 190 plus a bonus of 20 becomes 200.
            d.karma = Math.max(-200, Math.min(200, d.karma + def.karmaBonus()));
            // The redemption message fires only when this change moves the player from evil to not
            // evil.
            if (wasEvil && !d.isEvil()) p.sendSystemMessage(Component.translatable("message.martialarts.redeemed"));
        }
        MartialData.sync(p);
        p.sendSystemMessage(Component.translatable("message.martialarts.quest_done",
                Component.translatable(def.titleKey()), Wallet.format(def.rewardCopper())));
        p.level().playSound(null, p.getX(), p.getY(), p.getZ(),
                SoundEvents.PLAYER_LEVELUP, SoundSource.NEUTRAL, 1f, 1.2f);
    }

    private static boolean matchesBoard(QuestDef def, QuestBoardKind boardKind) {
        // Null-safe board check shared by accept, abandon and turnIn.
        return def != null && boardKind != null && def.boardKind() == boardKind;
    }

    private static void questFailure(ServerPlayer p, QuestDef def, String subject, Component message) {
        String defName = def == null ? "unknown" : def.name();
        // The status key joins subject and quest name, for example "incomplete:<quest name>".
        PlayerFeedback.status(p, PlayerFeedback.key("quest", subject + ":" + defName),
                PlayerFeedback.Priority.WARNING, message);
    }

    private static int countItems(ServerPlayer p, QuestDef def) {
        int n = 0;
        Inventory inv = p.getInventory();
        // Every slot of the player's inventory container is counted, and matching stacks are
        // summed by size.
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (def.matchesGather(s)) n += s.getCount();
        }
        return n;
    }

    private static void consumeItems(ServerPlayer p, QuestDef def, int needed) {
        Inventory inv = p.getInventory();
        // Slots are drained in index order until the need reaches zero. For example, needing 10
        // with matching stacks of 6 and 8 takes all 6 and then 4 of the 8.
        for (int i = 0; i < inv.getContainerSize() && needed > 0; i++) {
            ItemStack s = inv.getItem(i);
            if (def.matchesGather(s)) {
                int take = Math.min(needed, s.getCount());
                s.shrink(take);
                needed -= take;
            }
        }
    }
}
