/*
 * Handles server-side formation research. It opens the formation manual for a player and turns a
 * used rubbing into clue pages. useRubbing works out which formation and eye position the clicked
 * block stands for, runs that formation's pattern check there and passes the result to
 * recordStudy. recordStudy either refuses (no type or check, unloaded chunks, already known,
 * locked, notes full) or records one validation attempt, consumes a rubbing and reports the new
 * page count. Every path through recordStudy reopens the manual, which syncs knowledge before
 * sending the open-manual payload, and revealedPages reads the page count without changing
 * knowledge.
 */
package com.jalvilix.martialarts.formation;

import com.jalvilix.martialarts.block.FormationRuneBlock;
import com.jalvilix.martialarts.block.ModBlocks;
import com.jalvilix.martialarts.block.entity.CultivationArrayBlockEntity;
import com.jalvilix.martialarts.core.PlayerFeedback;
import com.jalvilix.martialarts.network.Payloads;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server-authoritative manual lookup and rubbing research interactions.
 */
public final class FormationStudyService {
    /**
     * Number of clue pages per formation; revealed pages are clamped to this, and a known
     * formation counts as having all of them.
     */
    public static final int CLUE_PAGE_COUNT = 5;

    /**
     * Feedback keys in the "formation" group, one for each kind of message this service sends.
     */
    private static final PlayerFeedback.FeedbackKey MANUAL_OPEN_FEEDBACK =
            PlayerFeedback.key("formation", "manual_open");
    private static final PlayerFeedback.FeedbackKey NOTES_UPDATED_FEEDBACK =
            PlayerFeedback.key("formation", "notes_updated");
    private static final PlayerFeedback.FeedbackKey NOTES_COMPLETE_FEEDBACK =
            PlayerFeedback.key("formation", "notes_complete");
    private static final PlayerFeedback.FeedbackKey STUDY_LOCKED_FEEDBACK =
            PlayerFeedback.key("formation", "study_locked");
    private static final PlayerFeedback.FeedbackKey STUDY_LOADING_FEEDBACK =
            PlayerFeedback.key("formation", "study_loading");
    private static final PlayerFeedback.FeedbackKey RUBBING_TARGET_FEEDBACK =
            PlayerFeedback.key("formation", "rubbing_target");

    private FormationStudyService() {
    }

    /**
     * Opens on the formation the player's knowledge names as its guide, with no pattern check
     * attached.
     */
    public static void openManual(ServerPlayer player) {
        FormationKnowledge knowledge = FormationKnowledge.get(player);
        openManual(player, knowledge.guideFormation(), null);
    }

    public static void openManual(ServerPlayer player,
                                  FormationType focus,
                                  FormationType.PatternCheck check) {
        FormationKnowledge knowledge = FormationKnowledge.get(player);
        // A null focus falls back to the guide formation, so the payload always carries a
        // formation unless the guide itself is null.
        FormationType safeFocus = focus == null ? knowledge.guideFormation() : focus;
        // Knowledge is synced first, so the client receives the current state before the payload
        // that opens the manual from the same knowledge object.
        FormationKnowledge.sync(player);
        PacketDistributor.sendToPlayer(player, Payloads.OpenFormationManualPayload.create(knowledge, safeFocus, check));
    }

    /**
     * Adds a confirmation message to openManual; a null focus is reported to the player as
     * SPIRIT_GATHERING, while openManual falls back to the guide formation instead.
     */
    public static void openFocused(ServerPlayer player, FormationType focus,
                                   FormationType.PatternCheck check) {
        openManual(player, focus, check);
        PlayerFeedback.transition(player, MANUAL_OPEN_FEEDBACK, focus == null ? FormationType.SPIRIT_GATHERING : focus,
                PlayerFeedback.Priority.CONFIRMATION,
                Component.translatable("message.martialarts.formation_manual_opened",
                        Component.translatable((focus == null ? FormationType.SPIRIT_GATHERING : focus).translationKey())));
    }

    /**
     * Consumes a blank rubbing and advances the clue notes for the studied formation.
     */
    public static StudyResult recordStudy(ServerPlayer player,
                                          FormationType type,
                                          FormationType.PatternCheck check,
                                          ItemStack blankRubbing) {
        FormationKnowledge knowledge = FormationKnowledge.get(player);
        // Without a type or a check nothing can be studied, so the manual opens on the guide and
        // the result reports zero pages.
        if (type == null || check == null) {
            openManual(player);
            return new StudyResult(false, 0);
        }
        // A check that did not cover fully loaded chunks is not counted: the player is warned,
        // keeps the rubbing and sees their current page count.
        if (!check.fullyLoaded()) {
            PlayerFeedback.status(player, STUDY_LOADING_FEEDBACK, type, PlayerFeedback.Priority.WARNING,
                    Component.translatable("message.martialarts.formation_manual_chunks_unloaded"));
            openManual(player, type, check);
            return new StudyResult(false, revealedPages(knowledge, type));
        }
        // A known formation has nothing left to study; it reports all pages and reopens focused
        // with a confirmation.
        if (knowledge.knows(type)) {
            openFocused(player, type, check);
            return new StudyResult(false, CLUE_PAGE_COUNT);
        }
        // The warning shows both the required mastery and the player's current mastery; the
        // rubbing is kept.
        if (!knowledge.canResearch(type)) {
            PlayerFeedback.status(player, STUDY_LOCKED_FEEDBACK, type.getSerializedName() + ":" + knowledge.mastery(),
                    PlayerFeedback.Priority.WARNING,
                    Component.translatable("message.martialarts.formation_manual_locked",
                            Component.translatable(type.translationKey()), type.requiredMastery(), knowledge.mastery()));
            openManual(player, type, check);
            return new StudyResult(false, revealedPages(knowledge, type));
        }

        int before = revealedPages(knowledge, type);
        // All pages revealed but the formation is not yet known: the notes are complete, nothing
        // is recorded and the rubbing is kept.
        if (before >= CLUE_PAGE_COUNT) {
            PlayerFeedback.status(player, NOTES_COMPLETE_FEEDBACK, type, PlayerFeedback.Priority.CONFIRMATION,
                    Component.translatable("message.martialarts.formation_notes_complete",
                            Component.translatable(type.translationKey())));
            openManual(player, type, check);
            return new StudyResult(false, before);
        }
        int attempt = knowledge.recordValidationAttempt(type);
        // Pages shown are the attempt count capped at CLUE_PAGE_COUNT, so a count of 7 still
        // reveals 5.
        int revealed = Math.min(CLUE_PAGE_COUNT, attempt);
        // The rubbing is spent only when one was passed in and the player lacks instant-build, so
        // creative-mode studies are free.
        if (blankRubbing != null && !player.getAbilities().instabuild) {
            blankRubbing.consume(1, player);
        }
        // Pitch rises with progress: 1 page gives 1.09, 5 pages give 1.25.
        player.level().playSound(null, player.blockPosition(), SoundEvents.BOOK_PAGE_TURN, SoundSource.PLAYERS,
                0.75F, 1.05F + revealed * 0.04F);
        PlayerFeedback.transition(player, NOTES_UPDATED_FEEDBACK, type.getSerializedName() + ":" + revealed,
                PlayerFeedback.Priority.CONFIRMATION,
                Component.translatable("message.martialarts.formation_notes_updated",
                        Component.translatable(type.translationKey()), revealed, CLUE_PAGE_COUNT));
        openManual(player, type, check);
        // This is the only path that returns recorded = true.
        return new StudyResult(true, revealed);
    }

    public static boolean useRubbing(ServerPlayer player, ItemStack rubbing, BlockPos clicked) {
        // Only runs on the server level, and only when a block was clicked.
        if (!(player.level() instanceof ServerLevel level) || clicked == null) {
            return false;
        }
        FormationKnowledge knowledge = FormationKnowledge.get(player);
        FormationType type;
        BlockPos eye;
        if (level.getBlockEntity(clicked) instanceof CultivationArrayBlockEntity core) {
            // A formed core studies its own formation, and an unformed core studies the guide
            // formation. Formations that do not require a core are rejected here, because their
            // eye is elsewhere.
            type = core.isFormed() ? core.formationType() : knowledge.guideFormation();
            if (type == null || !type.requiresCore()) {
                PlayerFeedback.status(player, RUBBING_TARGET_FEEDBACK, "needs_coreless_eye",
                        PlayerFeedback.Priority.WARNING,
                        Component.translatable("message.martialarts.formation_rubbing_needs_eye"));
                openManual(player, type, null);
                return false;
            }
            eye = clicked;
        } else if (level.getBlockState(clicked).is(ModBlocks.FORMATION_RUNE.get())
                && level.getBlockState(clicked).getValue(FormationRuneBlock.SYMBOL) == FormationSymbol.FOCUS) {
            // A rune carrying the FOCUS symbol is taken as the coreless eye of VOID_PASSAGE.
            type = FormationType.VOID_PASSAGE;
            eye = clicked;
        } else {
            PlayerFeedback.status(player, RUBBING_TARGET_FEEDBACK, "invalid", PlayerFeedback.Priority.WARNING,
                    Component.translatable("message.martialarts.formation_rubbing_needs_core"));
            return false;
        }
        FormationType.PatternCheck check = type.check(level, eye);
        // Captured before recordStudy can change the attempt count, so the return value reflects
        // the state before this use.
        int before = revealedPages(knowledge, type);
        StudyResult result = recordStudy(player, type, check, rubbing);
        // The guide overlay is shown after study, using knowledge as it stands now.
        type.showGuide(player, level, eye, knowledge.knows(type));
        // True when an attempt was counted, the notes were already full or the formation is known;
        // refusals such as unloaded chunks or locked research return false.
        return result.recorded() || before >= CLUE_PAGE_COUNT || knowledge.knows(type);
    }

    /**
     * Null inputs give 0, and a known formation gives all pages. Otherwise attempts are clamped to
     * 0..5: -1 gives 0, 3 gives 3 and 9 gives 5.
     */
    public static int revealedPages(FormationKnowledge knowledge, FormationType type) {
        if (knowledge == null || type == null) {
            return 0;
        }
        if (knowledge.knows(type)) {
            return CLUE_PAGE_COUNT;
        }
        return Math.min(CLUE_PAGE_COUNT, Math.max(0, knowledge.validationAttempts(type)));
    }

    /**
     * recorded is true only when a validation attempt was counted; revealedPages is the page count
     * to show afterwards.
     */
    public record StudyResult(boolean recorded, int revealedPages) {
    }
}
