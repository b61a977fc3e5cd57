/*
 * Teaches one random learnable technique on the server. It checks that the reader has a style,
 * narrows that style's techniques to unknown ones, then to those whose requiredStatTotal the
 * reader's statTotal meets, and refuses with a warning at each empty step. On success it records
 * the technique, lets MartialData auto-assign it, syncs, and only then spends one scroll.
 */
package com.jalvilix.martialarts.item;

import com.jalvilix.martialarts.core.FightingStyle;
import com.jalvilix.martialarts.core.MartialData;
import com.jalvilix.martialarts.core.PlayerFeedback;
import com.jalvilix.martialarts.core.Technique;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

/**
 * A technique scroll, bought from merchants or won in small-world trials. Reading it teaches one
 * technique of the reader's current style that they do not know yet and are strong enough for,
 * picked at random; the scroll is spent only when something is learned.
 */
public final class TechniqueScrollItem extends Item {
    /**
     * Every status from reading shares this key; each call pairs it with its own reason string
     * ('need_style', 'all_known', 'too_weak' or 'learned:NAME').
     */
    private static final PlayerFeedback.FeedbackKey SCROLL_FEEDBACK = PlayerFeedback.key("technique_scroll", "read");

    public TechniqueScrollItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        if (!(player instanceof ServerPlayer serverPlayer)) return InteractionResult.PASS;
        MartialData data = MartialData.get(serverPlayer);
        if (data.style == FightingStyle.NONE) {
            refuse(serverPlayer, "need_style", Component.translatable("message.martialarts.need_style"));
            return InteractionResult.FAIL;
        }
        // Unknown techniques are found before the strength filter, so an all-known reader gets
        // 'already known' rather than 'too weak'.
        List<Technique> unknown = Technique.ofStyle(data.style).stream().filter(t -> !data.knows(t)).toList();
        if (unknown.isEmpty()) {
            refuse(serverPlayer, "all_known", Component.translatable("message.martialarts.already_known"));
            return InteractionResult.FAIL;
        }
        List<Technique> learnable = unknown.stream().filter(t -> data.statTotal() >= t.requiredStatTotal()).toList();
        if (learnable.isEmpty()) {
            // Reports the lowest requirement among unknown techniques, e.g. requirements 30 and 45
            // with a total of 20 report 30; orElse(0) cannot apply because unknown is non-empty
            // here.
            int weakest = unknown.stream().mapToInt(Technique::requiredStatTotal).min().orElse(0);
            refuse(serverPlayer, "too_weak", Component.translatable("message.martialarts.too_weak", weakest));
            return InteractionResult.FAIL;
        }
        // nextInt(size) picks an index from 0 to size-1, so each learnable technique is equally
        // likely.
        Technique technique = learnable.get(serverPlayer.getRandom().nextInt(learnable.size()));
        data.techniques.add(technique);
        data.autoAssign(technique);
        // Syncs after both the add and autoAssign, so the client copy gets both changes.
        MartialData.sync(serverPlayer);
        // The scroll is consumed only on this path, so every refusal above keeps it.
        player.getItemInHand(hand).consume(1, player);
        // The reason carries the technique's name, so each learned technique gets a distinct
        // reason string.
        PlayerFeedback.status(serverPlayer, SCROLL_FEEDBACK, "learned:" + technique.name(), PlayerFeedback.Priority.CONFIRMATION,
                Component.translatable("message.martialarts.technique_learned",
                        Component.translatable(technique.translationKey()), data.powerLevel()));
        return InteractionResult.SUCCESS_SERVER;
    }

    private static void refuse(ServerPlayer player, String reason, Component message) {
        PlayerFeedback.status(player, SCROLL_FEEDBACK, reason, PlayerFeedback.Priority.WARNING, message);
    }
}
