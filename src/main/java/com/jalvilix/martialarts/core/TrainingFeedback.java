/*
 * Reports stat level-ups to a player. Each call sends a progress transition under a per-stat
 * feedback key, tagged with a token of the stat's current level and cap. When the stat has reached
 * its cap, a separate chat message follows.
 */
package com.jalvilix.martialarts.core;

import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class TrainingFeedback {
    private TrainingFeedback() {}

    /**
     * One key per stat, so progress messages for different stats are sent under separate keys.
     */
    private static final PlayerFeedback.FeedbackKey BODY_PROGRESS =
            PlayerFeedback.key("training", "body_progress");
    private static final PlayerFeedback.FeedbackKey QI_PROGRESS =
            PlayerFeedback.key("training", "qi_progress");
    private static final PlayerFeedback.FeedbackKey ENDURANCE_PROGRESS =
            PlayerFeedback.key("training", "endurance_progress");
    private static final PlayerFeedback.FeedbackKey COMPREHENSION_PROGRESS =
            PlayerFeedback.key("training", "comprehension_progress");

    /**
     * levels only gates the call; the message shows the stat's level after the gain, not how many
     * levels were gained. The cap message repeats on every call while level is at or above cap.
     */
    public static void levelsGained(ServerPlayer player, MartialData data, MartialData.Stat stat, int levels) {
        if (levels <= 0) return;
        int level = data.level(stat);
        int cap = data.cap(stat);
        Component statName = Component.translatable(statTranslationKey(stat));
        PlayerFeedback.transition(player, progressKey(stat), new ProgressToken(level, cap),
                PlayerFeedback.Priority.PROGRESS,
                Component.translatable("message.martialarts.level_up", statName, level, data.powerLevel()));
        if (level >= cap) {
            player.sendSystemMessage(Component.translatable(
                    "message.martialarts.cap_reached", statName, cap));
        }
    }

    /**
     * A switch expression over an enum with no default must cover every constant, so a new Stat
     * will not compile until it is mapped here.
     */
    private static PlayerFeedback.FeedbackKey progressKey(MartialData.Stat stat) {
        return switch (stat) {
            case BODY -> BODY_PROGRESS;
            case QI -> QI_PROGRESS;
            case ENDURANCE -> ENDURANCE_PROGRESS;
            case COMPREHENSION -> COMPREHENSION_PROGRESS;
        };
    }

    /**
     * For example, BODY becomes stat.martialarts.body.
     */
    private static String statTranslationKey(MartialData.Stat stat) {
        return "stat.martialarts." + stat.name().toLowerCase(Locale.ROOT);
    }

    /**
     * Record equality compares level and cap, so two tokens with the same pair are equal.
     */
    private record ProgressToken(int level, int cap) {}
}
