/*
 * Runs player-to-player family life on the server: marriage, shared pregnancies, a pathless player
 * asking to be born as the couple's child, the child's growth to adulthood, and small bonuses
 * between spouses. Public request and accept methods check the players against per-player
 * MartialData and the server-wide PlayerLineageData ledger. They hand the state change to the
 * ledger, then send chat notices, clickable Accept/Decline command buttons, hearts and sounds.
 * Every failure goes through feedback, which turns the ledger's action code into a red message. A
 * per-player tick grows children and keeps scale and appearance in step, and a server tick expires
 * requests and performs births. All timestamps are overworld game ticks.
 */
package com.jalvilix.martialarts.family;

import com.jalvilix.martialarts.core.BodyHealthService;
import com.jalvilix.martialarts.core.MartialData;
import com.jalvilix.martialarts.core.PublicAppearance;

import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Stateless holder of static entry points; every piece of family state lives in the ledger or in
 * MartialData, never in fields here.
 */
public final class PlayerLineageService {
    /**
     * Radius in blocks within which a spouse counts as nearby; spouseNearby compares squared
     * distances, so the real limit is 12 * 12 = 144.
     */
    public static final double SPOUSE_BONUS_RANGE = 12.0D;
    /**
     * Factor applied to a player's progression when their spouse is nearby, a 3% boost stacked on
     * any inherited multiplier.
     */
    public static final double SPOUSE_CULTIVATION_MULTIPLIER = 1.03D;
    /**
     * Upper clamp for progressionMultiplier: for example, an inherited 1.14 times the spouse 1.03
     * gives about 1.174, which is cut to 1.16.
     */
    public static final double MAX_PROGRESSION_MULTIPLIER = 1.16D;
    /**
     * Fixed id of the scale modifier for children, so applyChildScale can find, compare and
     * replace its own modifier without touching others on the attribute.
     */
    private static final Identifier CHILD_SCALE_ID = Identifier.fromNamespaceAndPath(
            "martialarts",
            "lineage_child_scale"
    );

    private PlayerLineageService() {
    }

    /**
     * The returned Action is either the local validation failure or the ledger's propose result;
     * every failure has already been shown to the proposer in red.
     */
    public static PlayerLineageData.Action requestMarriage(ServerPlayer proposer, ServerPlayer recipient) {
        PlayerLineageData.Action invalid = validateMarriagePair(proposer, recipient);
        if (invalid != null) {
            return feedback(proposer, invalid);
        }
        // Read once so the request is stamped with a single tick value.
        long now = now(server(proposer));
        PlayerLineageData.Action result = data(server(proposer)).propose(
                PlayerLineageData.RequestKind.MARRIAGE,
                proposer.getUUID(),
                recipient.getUUID(),
                now
        );
        if (result.success()) {
            proposer.sendSystemMessage(tr(
                    "message.martialarts.player_marriage_sent",
                    "Marriage request sent to %s.",
                    recipient.getDisplayName()
            ));
            MutableComponent message = tr(
                    "message.martialarts.player_marriage_received",
                    "%s asks to marry you.",
                    proposer.getDisplayName()
            );
            // The buttons embed the proposer's scoreboard name so the recipient's click names the
            // right proposer in the family command.
            recipient.sendSystemMessage(withDecisionButtons(
                    message,
                    "/family accept " + proposer.getScoreboardName(),
                    "/family decline " + proposer.getScoreboardName()
            ));
        } else {
            feedback(proposer, result);
        }
        return result;
    }

    /**
     * The pair is checked again at acceptance because either player may have married, become
     * related or changed character since the proposal was made.
     */
    public static PlayerLineageData.Action acceptMarriage(ServerPlayer recipient, ServerPlayer proposer) {
        PlayerLineageData.Action invalid = validateMarriagePair(proposer, recipient);
        if (invalid != null) {
            return feedback(recipient, invalid);
        }
        MartialData proposerData = MartialData.get(proposer);
        MartialData.get(recipient);
        // validateMarriagePair has already ensured the two players differ in isFemale, so the
        // proposer's flag alone decides which UUID fills each role.
        UUID female = proposerData.isFemale() ? proposer.getUUID() : recipient.getUUID();
        UUID male = proposerData.isFemale() ? recipient.getUUID() : proposer.getUUID();
        // The ledger gets the request parties (recipient, proposer) and the role-ordered pair
        // (female, male) separately, so the role order does not depend on who proposed.
        PlayerLineageData.Action result = data(server(recipient)).acceptMarriage(
                recipient.getUUID(),
                proposer.getUUID(),
                female,
                male,
                now(server(recipient))
        );
        if (!result.success()) {
            return feedback(recipient, result);
        }
        // Effects and the joint announcement happen only after the ledger has recorded the
        // marriage.
        celebrate(recipient);
        celebrate(proposer);
        Component joined = tr(
                "message.martialarts.player_married",
                "%s and %s are now married.",
                proposer.getDisplayName(),
                recipient.getDisplayName()
        );
        proposer.sendSystemMessage(joined);
        recipient.sendSystemMessage(joined);
        return result;
    }

    /**
     * The target is not chosen by the caller: it is the proposer's ledger spouse, and that spouse
     * must be online, since getPlayer gives null for an offline UUID.
     */
    public static PlayerLineageData.Action requestProcreation(ServerPlayer proposer) {
        PlayerLineageData ledger = data(server(proposer));
        UUID spouseId = ledger.spouse(proposer.getUUID()).orElse(null);
        if (spouseId == null) {
            return feedback(proposer, action(PlayerLineageData.ActionCode.NOT_MARRIED));
        }
        ServerPlayer spouse = server(proposer).getPlayerList().getPlayer(spouseId);
        if (spouse == null) {
            return feedback(proposer, action(PlayerLineageData.ActionCode.INVALID_TARGET));
        }
        PlayerLineageData.Action invalid = validateProcreationPair(proposer, spouse);
        if (invalid != null) {
            return feedback(proposer, invalid);
        }
        PlayerLineageData.Action result = ledger.propose(
                PlayerLineageData.RequestKind.PROCREATION,
                proposer.getUUID(),
                spouse.getUUID(),
                now(server(proposer))
        );
        if (!result.success()) {
            return feedback(proposer, result);
        }
        proposer.sendSystemMessage(tr(
                "message.martialarts.procreation_sent",
                "Family-planning request sent to %s.",
                spouse.getDisplayName()
        ));
        MutableComponent message = tr(
                "message.martialarts.procreation_received",
                "%s asks whether you want to begin a pregnancy.",
                proposer.getDisplayName()
        );
        // Accepting uses a separate child command, while declining reuses the generic decline
        // command taking the proposer's name.
        spouse.sendSystemMessage(withDecisionButtons(
                message,
                "/family child accept " + proposer.getScoreboardName(),
                "/family decline " + proposer.getScoreboardName()
        ));
        return result;
    }

    /**
     * The roles come from the proposer's isFemale flag; validateProcreationPair requires opposite
     * flags, so the other player is always the father.
     */
    public static PlayerLineageData.Action acceptProcreation(ServerPlayer recipient, ServerPlayer proposer) {
        PlayerLineageData.Action invalid = validateProcreationPair(proposer, recipient);
        if (invalid != null) {
            return feedback(recipient, invalid);
        }
        ServerPlayer mother = MartialData.get(proposer).isFemale() ? proposer : recipient;
        ServerPlayer father = mother == proposer ? recipient : proposer;
        // Inherited talent is the sum of both parents' realms clamped to 0..8: realms 3 and 7 give
        // 10, stored as 8, and a negative sum becomes 0.
        int talent = Math.max(0, Math.min(
                8,
                MartialData.get(mother).realm + MartialData.get(father).realm
        ));
        PlayerLineageData.Action result = data(server(recipient)).acceptProcreation(
                recipient.getUUID(),
                proposer.getUUID(),
                mother.getUUID(),
                father.getUUID(),
                talent,
                now(server(recipient))
        );
        if (!result.success()) {
            return feedback(recipient, result);
        }
        celebrate(mother);
        celebrate(father);
        // Refreshes the mother's public appearance now that the ledger holds her pregnancy.
        syncPregnancyAppearance(mother);
        Component begun = tr(
                "message.martialarts.player_pregnancy_begun",
                "%s is now expecting. An eligible player may request to become your child with /family heir %s.",
                mother.getDisplayName(),
                mother.getScoreboardName()
        );
        mother.sendSystemMessage(begun);
        father.sendSystemMessage(begun);
        return result;
    }

    /**
     * Only a player who passes eligibleChildCandidate may ask. The named mother must be female and
     * carry a ledger pregnancy, and on success both parents receive the decision buttons, the
     * father only if online.
     */
    public static PlayerLineageData.Action requestHeir(ServerPlayer candidate, ServerPlayer mother) {
        if (!eligibleChildCandidate(candidate)) {
            return feedback(candidate, action(PlayerLineageData.ActionCode.INVALID_TARGET));
        }
        PlayerLineageData ledger = data(server(candidate));
        PlayerLineageData.Pregnancy pregnancy = ledger.pregnancyByMother(mother.getUUID()).orElse(null);
        if (pregnancy == null || !MartialData.get(mother).isFemale()) {
            return feedback(candidate, action(PlayerLineageData.ActionCode.NOT_PREGNANT));
        }
        PlayerLineageData.Action result = ledger.requestHeir(
                candidate.getUUID(),
                mother.getUUID(),
                now(server(candidate))
        );
        if (!result.success()) {
            return feedback(candidate, result);
        }
        candidate.sendSystemMessage(tr(
                "message.martialarts.heir_request_sent",
                "You asked %s's family to receive you as their child.",
                mother.getDisplayName()
        ));
        // The father is taken from the pregnancy record, not from the marriage, and may be
        // offline, in which case only the mother is asked.
        ServerPlayer father = server(candidate).getPlayerList().getPlayer(pregnancy.father());
        sendHeirDecision(mother, candidate);
        if (father != null) {
            sendHeirDecision(father, candidate);
        }
        return result;
    }

    /**
     * Either parent may call this; the ledger tracks each parent's consent and reports progress
     * through the returned value.
     */
    public static PlayerLineageData.Action acceptHeir(ServerPlayer parent, ServerPlayer candidate) {
        if (!eligibleChildCandidate(candidate)) {
            return feedback(parent, action(PlayerLineageData.ActionCode.INVALID_TARGET));
        }
        PlayerLineageData.Action result = data(server(parent)).acceptHeir(
                parent.getUUID(),
                candidate.getUUID(),
                now(server(parent))
        );
        if (!result.success()) {
            return feedback(parent, result);
        }
        // A returned value below 3 is reported as one parent's consent only; 3 or more is treated
        // as full acceptance and notifies the candidate and both parents.
        if (result.value() < 3) {
            parent.sendSystemMessage(tr(
                    "message.martialarts.heir_parent_consented",
                    "You consented to receive %s. Your spouse must consent separately.",
                    candidate.getDisplayName()
            ));
        } else {
            // Looked up only to name the mother in the candidate's message and find the other
            // parent; if absent, the acting parent's name is used and nobody else is told.
            PlayerLineageData.Pregnancy pregnancy = data(server(parent)).pregnancyForParent(parent.getUUID()).orElse(null);
            Component accepted = tr(
                    "message.martialarts.heir_fully_accepted",
                    "%s has been accepted as your unborn child. Birth will occur after the pregnancy matures while mother and child are online.",
                    candidate.getDisplayName()
            );
            parent.sendSystemMessage(accepted);
            candidate.sendSystemMessage(tr(
                    "message.martialarts.heir_candidate_accepted",
                    "%s's family accepted you. Remain pathless until the pregnancy reaches term.",
                    pregnancy == null ? parent.getDisplayName() : display(server(parent), pregnancy.mother())
            ));
            if (pregnancy != null) {
                // The other parent is whichever of mother and father is not the caller, and is
                // told only while online.
                ServerPlayer other = server(parent).getPlayerList().getPlayer(
                        pregnancy.mother().equals(parent.getUUID()) ? pregnancy.father() : pregnancy.mother()
                );
                if (other != null) {
                    other.sendSystemMessage(accepted);
                }
            }
        }
        return result;
    }

    /**
     * The ledger decides whether this parent can decline this candidate; on success both sides are
     * told, though an offline candidate simply receives nothing.
     */
    public static PlayerLineageData.Action declineHeir(ServerPlayer parent, ServerPlayer candidate) {
        PlayerLineageData.Action result = data(server(parent)).declineHeir(parent.getUUID(), candidate.getUUID());
        if (!result.success()) {
            return feedback(parent, result);
        }
        parent.sendSystemMessage(tr(
                "message.martialarts.heir_declined",
                "You declined %s's child request.",
                candidate.getDisplayName()
        ));
        candidate.sendSystemMessage(tr(
                "message.martialarts.heir_candidate_declined",
                "%s declined your child request.",
                parent.getDisplayName()
        ));
        return result;
    }

    /**
     * Drops the candidate's own pending heir request as identified by the ledger; no other
     * participant is notified here.
     */
    public static PlayerLineageData.Action withdrawHeir(ServerPlayer candidate) {
        PlayerLineageData.Action result = data(server(candidate)).withdrawHeir(candidate.getUUID());
        if (!result.success()) {
            return feedback(candidate, result);
        }
        candidate.sendSystemMessage(tr(
                "message.martialarts.heir_withdrawn",
                "You withdrew from the pending lineage."
        ));
        return result;
    }

    /**
     * Either parent may cancel. After a successful cancel, the spouse, the assigned candidate and
     * the mother are each notified or refreshed if they are online.
     */
    public static PlayerLineageData.Action cancelPregnancy(ServerPlayer parent) {
        PlayerLineageData ledger = data(server(parent));
        // Captured before the cancel call so the parents and candidate are still at hand for the
        // notices that follow.
        PlayerLineageData.Pregnancy pregnancy = ledger.pregnancyForParent(parent.getUUID()).orElse(null);
        PlayerLineageData.Action result = ledger.cancelPregnancy(parent.getUUID());
        if (!result.success()) {
            return feedback(parent, result);
        }
        parent.sendSystemMessage(tr(
                "message.martialarts.pregnancy_cancelled",
                "The player-child pregnancy was cancelled."
        ));
        if (pregnancy != null) {
            ServerPlayer spouse = server(parent).getPlayerList().getPlayer(
                    pregnancy.mother().equals(parent.getUUID()) ? pregnancy.father() : pregnancy.mother()
            );
            if (spouse != null) {
                spouse.sendSystemMessage(tr(
                        "message.martialarts.pregnancy_cancelled",
                        "The player-child pregnancy was cancelled."
                ));
            }
            // getPlayer gives null for an offline candidate, and Optional.map turns that null into
            // empty, so offline candidates are skipped silently.
            pregnancy.candidate().map(server(parent).getPlayerList()::getPlayer).ifPresent(child -> child.sendSystemMessage(tr(
                    "message.martialarts.pregnancy_cancelled_candidate",
                    "The family pregnancy connected to your request was cancelled."
            )));
            // Resyncs the mother's appearance so it no longer shows the pregnancy; an offline
            // mother is skipped.
            ServerPlayer mother = server(parent).getPlayerList().getPlayer(pregnancy.mother());
            if (mother != null) {
                syncPregnancyAppearance(mother);
            }
        }
        return result;
    }

    /**
     * Withdraws every pending family request the player has made, as the ledger defines them, and
     * confirms in chat.
     */
    public static PlayerLineageData.Action cancelRequests(ServerPlayer player) {
        PlayerLineageData.Action result = data(server(player)).cancelRequests(player.getUUID());
        if (!result.success()) {
            return feedback(player, result);
        }
        player.sendSystemMessage(tr(
                "message.martialarts.family_requests_cancelled",
                "Your pending family request(s) were cancelled."
        ));
        return result;
    }

    /**
     * The calling player declines a request involving other, and both are told; the ledger decides
     * whether such a request exists.
     */
    public static PlayerLineageData.Action declineProposal(ServerPlayer player, ServerPlayer other) {
        PlayerLineageData.Action result = data(server(player)).declineProposal(player.getUUID(), other.getUUID());
        if (!result.success()) {
            return feedback(player, result);
        }
        player.sendSystemMessage(tr(
                "message.martialarts.family_request_declined",
                "You declined the request involving %s.",
                other.getDisplayName()
        ));
        other.sendSystemMessage(tr(
                "message.martialarts.family_request_declined_other",
                "%s declined your family request.",
                player.getDisplayName()
        ));
        return result;
    }

    /**
     * Prints one line for each tie the player has (spouse, pregnancy, parentage), or a single
     * empty-state line if there are none.
     */
    public static void showStatus(ServerPlayer player) {
        PlayerLineageData ledger = data(server(player));
        PlayerLineageData.Marriage marriage = ledger.marriage(player.getUUID()).orElse(null);
        PlayerLineageData.Lineage lineage = ledger.lineage(player.getUUID()).orElse(null);
        PlayerLineageData.Pregnancy pregnancy = ledger.pregnancyForParent(player.getUUID()).orElse(null);
        if (marriage == null && lineage == null && pregnancy == null) {
            player.sendSystemMessage(tr(
                    "message.martialarts.family_status_empty",
                    "You have no player-family ties yet."
            ));
            return;
        }
        if (marriage != null) {
            player.sendSystemMessage(tr(
                    "message.martialarts.family_status_spouse",
                    "Spouse: %s",
                    display(server(player), marriage.spouseOf(player.getUUID()))
            ));
        }
        if (pregnancy != null) {
            // Remaining ticks are floored at 0 and then rounded up to whole minutes of 1200 ticks:
            // 1201 ticks give (1201 + 1199) / 1200 = 2, and 0 gives 0.
            long remaining = Math.max(0L, pregnancy.dueAt() - now(server(player)));
            player.sendSystemMessage(tr(
                    "message.martialarts.family_status_pregnancy",
                    "Pregnancy: %s, %s minutes remaining, child candidate: %s",
                    display(server(player), pregnancy.mother()),
                    Math.max(0L, (remaining + 20L * 60L - 1L) / (20L * 60L)),
                    pregnancy.candidate()
                            .map(id -> display(server(player), id))
                            .orElse(Component.literal("none"))
            ));
        }
        if (lineage != null) {
            // Time to adulthood is measured against a fixed 432000 growth ticks, which is 360
            // minutes at 1200 ticks per minute. Growth only accrues through tickPlayer, hence
            // "loaded minutes".
            int stage = PlayerLineageData.growthStage(lineage.growthTicks());
            long remaining = Math.max(0L, 432000L - lineage.growthTicks());
            player.sendSystemMessage(tr(
                    "message.martialarts.family_status_lineage",
                    "Parents: %s and %s. Growth stage %s/3; about %s loaded minutes to adulthood; inherited talent +%s%%.",
                    display(server(player), lineage.mother()),
                    display(server(player), lineage.father()),
                    stage,
                    (remaining + 20L * 60L - 1L) / (20L * 60L),
                    Math.round((PlayerLineageData.inheritedCultivationMultiplier(lineage.inheritedTalent()) - 1.0) * 100.0)
            ));
        }
    }

    /**
     * Starts from the inherited lineage multiplier, or 1.0 for players without a lineage, applies
     * the spouse bonus, then clamps to 1.0..MAX_PROGRESSION_MULTIPLIER so the result never drops
     * below 1.
     */
    public static double progressionMultiplier(ServerPlayer player) {
        PlayerLineageData ledger = data(server(player));
        double multiplier = ledger.lineage(player.getUUID())
                .map(value -> PlayerLineageData.inheritedCultivationMultiplier(value.inheritedTalent()))
                .orElse(1.0D);
        if (spouseNearby(player, ledger)) {
            multiplier *= SPOUSE_CULTIVATION_MULTIPLIER;
        }
        return Math.max(1.0D, Math.min(MAX_PROGRESSION_MULTIPLIER, multiplier));
    }

    /**
     * Cultivation gain and gluttony food gain share the same lineage-and-spouse multiplier.
     */
    public static double cultivationMultiplier(ServerPlayer player) {
        return progressionMultiplier(player);
    }

    public static double gluttonyFoodMultiplier(ServerPlayer player) {
        return progressionMultiplier(player);
    }

    /**
     * True only for a player with a ledger lineage who is not yet adult; players outside any
     * lineage are never minors.
     */
    public static boolean isMinorChild(ServerPlayer player) {
        return data(server(player)).lineage(player.getUUID()).map(value -> !value.adult()).orElse(false);
    }

    public static boolean hasPlayerSpouse(ServerPlayer player) {
        return data(server(player)).marriage(player.getUUID()).isPresent();
    }

    public static boolean hasPlayerPregnancy(ServerPlayer player) {
        return data(server(player)).pregnancyForParent(player.getUUID()).isPresent();
    }

    /**
     * Only the mother sees progress; the father, or anyone without a pregnancy, gets 0 because of
     * the mother filter.
     */
    public static int pregnancyProgressPercent(ServerPlayer player) {
        long now = now(server(player));
        return data(server(player)).pregnancyForParent(player.getUUID())
                .filter(value -> value.mother().equals(player.getUUID()))
                .map(value -> pregnancyProgressPercent(value, now))
                .orElse(0);
    }

    /**
     * Appearance is rebuilt from the player's MartialData by PublicAppearance; this method is
     * called from every place that changes pregnancy state.
     */
    public static void syncPregnancyAppearance(ServerPlayer player) {
        PublicAppearance.sync(player, MartialData.get(player));
    }

    /**
     * Duration is at least 1 tick to avoid dividing by zero, and elapsed is clamped into
     * 0..duration. The result is held in 1..100, so a just-started pregnancy shows 1: conceived at
     * 1000, due at 25000, now 13000 gives 12000 * 100 / 24000 = 50.
     */
    public static int pregnancyProgressPercent(PlayerLineageData.Pregnancy pregnancy, long now) {
        if (pregnancy == null) {
            return 0;
        }
        long duration = Math.max(1L, pregnancy.dueAt() - pregnancy.conceivedAt());
        long elapsed = Math.max(0L, Math.min(duration, now - pregnancy.conceivedAt()));
        return (int) Math.max(1L, Math.min(100L, elapsed * 100L / duration));
    }

    /**
     * Players without a lineage report stage 3, the adult stage, so the child multipliers and
     * scale treat them as grown.
     */
    public static int childStage(ServerPlayer player) {
        return data(server(player)).lineage(player.getUUID())
                .map(value -> PlayerLineageData.growthStage(value.growthTicks()))
                .orElse(3);
    }

    public static float outgoingMultiplier(ServerPlayer player) {
        return PlayerLineageData.childOutgoingMultiplier(childStage(player));
    }

    public static float incomingMultiplier(ServerPlayer player) {
        return PlayerLineageData.childIncomingMultiplier(childStage(player));
    }

    /**
     * Each call credits 20 growth ticks, so growth keeps pace with game time only if this runs
     * once every 20 ticks. Scale and appearance are refreshed on every call.
     */
    public static void tickPlayer(ServerPlayer player) {
        PlayerLineageData ledger = data(server(player));
        int nextStage = ledger.grow(player.getUUID(), 20L);
        applyChildScale(player, ledger.lineage(player.getUUID()).orElse(null));
        syncPregnancyAppearance(player);
        // The ledger's grow result is taken as an announcement: a negative value means nothing
        // changed, 3 or more means adulthood, and anything else is a new child stage.
        if (nextStage >= 0) {
            if (nextStage >= 3) {
                player.sendSystemMessage(tr(
                        "message.martialarts.lineage_adult",
                        "You have grown into an adult. Your childhood strength restriction has ended."
                ));
            } else {
                player.sendSystemMessage(tr(
                        "message.martialarts.lineage_grew",
                        "You entered childhood growth stage %s/3.",
                        nextStage
                ));
            }
        }
        // Runs last so harmony uses the ledger state already updated by growth this call.
        tickMarriageHarmony(player, ledger);
    }

    /**
     * Public form used after birth, where only the player is at hand; it looks the lineage up and
     * defers to the private overload.
     */
    public static void applyChildScale(ServerPlayer player) {
        applyChildScale(player, data(server(player)).lineage(player.getUUID()).orElse(null));
    }

    /**
     * Keeps exactly one transient scale modifier under CHILD_SCALE_ID while the player is a child
     * and none once adult. The modifier is transient and not saved with the player, so it has to
     * be reapplied regularly, which tickPlayer does.
     */
    private static void applyChildScale(ServerPlayer player, PlayerLineageData.Lineage lineage) {
        AttributeInstance scale = player.getAttribute(Attributes.SCALE);
        if (scale == null) {
            return;
        }
        int stage = lineage == null ? 3 : PlayerLineageData.growthStage(lineage.growthTicks());
        // ADD_MULTIPLIED_TOTAL multiplies the final value by (1 + amount), so the amount is the
        // stage scale minus 1: a stage scale of 0.6 becomes -0.4 and yields 0.6 times normal size.
        double desired = PlayerLineageData.childScale(stage) - 1.0D;
        AttributeModifier existing = scale.getModifier(CHILD_SCALE_ID);
        if (stage >= 3) {
            if (existing != null) {
                scale.removeModifier(CHILD_SCALE_ID);
            }
            return;
        }
        // Leaves a modifier with the same amount alone, so the per-tick call does not remove and
        // re-add it every time.
        if (existing != null && Math.abs(existing.amount() - desired) < 0.000001D) {
            return;
        }
        // Removed first because AttributeInstance rejects adding a modifier whose id is already
        // present.
        scale.removeModifier(CHILD_SCALE_ID);
        scale.addTransientModifier(new AttributeModifier(
                CHILD_SCALE_ID,
                desired,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
        ));
    }

    /**
     * Expires stale requests, then tries to complete each due pregnancy that has an assigned
     * candidate. A pregnancy that fails any condition is skipped and retried on a later call; only
     * a candidate who has become ineligible is dropped.
     */
    public static void tickBirths(MinecraftServer server) {
        PlayerLineageData ledger = data(server);
        long now = now(server);
        ledger.expireRequests(now);
        for (PlayerLineageData.Pregnancy pregnancy : ledger.pregnancies()) {
            if (now < pregnancy.dueAt() || pregnancy.candidate().isEmpty()) {
                continue;
            }
            ServerPlayer mother = server.getPlayerList().getPlayer(pregnancy.mother());
            ServerPlayer candidate = server.getPlayerList().getPlayer(pregnancy.candidate().get());
            // Birth needs the mother and candidate both online, alive and not spectating, because
            // the candidate is moved to the mother.
            if (mother == null || candidate == null || !mother.isAlive() || !candidate.isAlive()
                    || mother.isSpectator() || candidate.isSpectator()) {
                continue;
            }
            // The Optional chain is empty when the mother is unmarried or her current spouse is
            // not the pregnancy's recorded father, and either case blocks birth.
            if (!MartialData.get(mother).isFemale()
                    || !eligibleAssignedChildCandidate(candidate, pregnancy, ledger)
                    || ledger.marriage(mother.getUUID()).map(value -> value.spouseOf(mother.getUUID()))
                    .filter(pregnancy.father()::equals).isEmpty()) {
                // Of the blocking conditions, only candidate ineligibility ends the request; a
                // father mismatch or the mother's flag just waits.
                if (!eligibleAssignedChildCandidate(candidate, pregnancy, ledger)) {
                    ledger.withdrawHeir(candidate.getUUID());
                    candidate.sendSystemMessage(tr(
                            "message.martialarts.heir_no_longer_eligible",
                            "Your child request ended because you began cultivation or formed another family tie."
                    ));
                }
                continue;
            }
            // The landing search starts at the mother's block, so her chunk has to be loaded in a
            // server level.
            if (!(mother.level() instanceof ServerLevel destination)
                    || !destination.hasChunkAt(mother.blockPosition())) {
                continue;
            }
            BlockPos landing = findSafeLoadedLanding(destination, mother.blockPosition(), candidate);
            if (landing == null) {
                continue;
            }
            // An empty relative-flag set makes the coordinates absolute; the candidate is centred
            // on the block and faces the way the mother is facing.
            boolean teleported = candidate.teleportTo(
                    destination,
                    landing.getX() + 0.5D,
                    landing.getY(),
                    landing.getZ() + 0.5D,
                    Set.of(),
                    mother.getYRot(),
                    mother.getXRot(),
                    false
            );
            if (!teleported) {
                continue;
            }
            // The ledger records the birth only after the teleport has succeeded, so a failed
            // teleport leaves the pregnancy to be tried again.
            PlayerLineageData.Action born = ledger.finishBirth(pregnancy.id(), candidate.getUUID(), now);
            if (!born.success()) {
                continue;
            }
            // Applied at once so the newborn is shown at child size before the next player tick.
            applyChildScale(candidate);
            syncPregnancyAppearance(mother);
            BodyHealthService.restoreBoth(candidate);
            destination.sendParticles(
                    ParticleTypes.HEART,
                    candidate.getX(),
                    candidate.getY() + 1.0D,
                    candidate.getZ(),
                    24,
                    0.8D,
                    0.8D,
                    0.8D,
                    0.12D
            );
            destination.playSound(
                    null,
                    candidate.blockPosition(),
                    SoundEvents.PLAYER_LEVELUP,
                    SoundSource.PLAYERS,
                    1.0F,
                    1.35F
            );
            Component bornMessage = tr(
                    "message.martialarts.player_child_born",
                    "%s was born to %s and %s.",
                    candidate.getDisplayName(),
                    mother.getDisplayName(),
                    display(server, pregnancy.father())
            );
            candidate.sendSystemMessage(bornMessage);
            mother.sendSystemMessage(bornMessage);
            ServerPlayer father = server.getPlayerList().getPlayer(pregnancy.father());
            if (father != null) {
                father.sendSystemMessage(bornMessage);
            }
        }
    }

    /**
     * Searches square rings of radius 0 to 4 around the origin, nearest ring first, with four
     * heights per column. That is up to 1 + 8 + 16 + 24 + 32 = 81 columns and 324 positions, and
     * it returns null if none is safe.
     */
    private static BlockPos findSafeLoadedLanding(ServerLevel level, BlockPos origin, ServerPlayer candidate) {
        for (int radius = 0; radius <= 4; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    // Only the outer ring of each radius; inner positions were checked at smaller radii.
                    if (radius > 0 && Math.abs(dx) != radius && Math.abs(dz) != radius) {
                        continue;
                    }
                    // Heights run from one block above the origin down to two below, so a spot at
                    // or just above the mother's level wins over a lower one.
                    for (int dy = 1; dy >= -2; dy--) {
                        BlockPos feet = origin.offset(dx, dy, dz);
                        // Each of the three blocks must be in a loaded chunk before its state is
                        // read, and the feet must be inside the world border.
                        if (!level.hasChunkAt(feet.below()) || !level.hasChunkAt(feet)
                                || !level.hasChunkAt(feet.above())
                                || !level.getWorldBorder().isWithinBounds(feet)) {
                            continue;
                        }
                        BlockState floor = level.getBlockState(feet.below());
                        BlockState body = level.getBlockState(feet);
                        BlockState head = level.getBlockState(feet.above());
                        // A spot needs a floor with a sturdy top face and no collision shape or
                        // fluid in the feet and head blocks.
                        if (!floor.isFaceSturdy(level, feet.below(), Direction.UP)
                                || !body.getCollisionShape(level, feet).isEmpty()
                                || !head.getCollisionShape(level, feet.above()).isEmpty()
                                || !body.getFluidState().isEmpty() || !head.getFluidState().isEmpty()) {
                            continue;
                        }
                        double x = feet.getX() + 0.5D;
                        double y = feet.getY();
                        double z = feet.getZ() + 0.5D;
                        // Shifts the candidate's own box by the offset from where it stands to the
                        // landing centre, so the final check uses their real dimensions at that
                        // spot.
                        AABB moved = candidate.getBoundingBox().move(x - candidate.getX(), y - candidate.getY(),
                                z - candidate.getZ());
                        if (level.noCollision(candidate, moved)) {
                            return feet;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Runs only on calls where the player's tickCount is a multiple of 100, and only with the
     * spouse nearby. It then adds 1 energy and 1 stamina, each capped at its maximum.
     */
    private static void tickMarriageHarmony(ServerPlayer player, PlayerLineageData ledger) {
        if (player.tickCount % 100 != 0 || !spouseNearby(player, ledger)) {
            return;
        }
        MartialData martial = MartialData.get(player);
        int oldEnergy = martial.energy;
        int oldStamina = martial.stamina;
        martial.energy = Math.min(martial.maxEnergy(), martial.energy + 1);
        martial.stamina = Math.min(martial.maxStamina(), martial.stamina + 1);
        // Syncs only when a value actually rose, so a player already at both maxima sends no
        // update.
        if (oldEnergy != martial.energy || oldStamina != martial.stamina) {
            MartialData.sync(player);
        }
    }

    /**
     * The spouse must be online, alive, in the very same level object and within
     * SPOUSE_BONUS_RANGE. The squared comparison avoids a square root.
     */
    private static boolean spouseNearby(ServerPlayer player, PlayerLineageData ledger) {
        UUID spouseId = ledger.spouse(player.getUUID()).orElse(null);
        if (spouseId == null) {
            return false;
        }
        ServerPlayer spouse = server(player).getPlayerList().getPlayer(spouseId);
        return spouse != null && spouse.isAlive() && spouse.level() == player.level()
                && spouse.distanceToSqr(player) <= SPOUSE_BONUS_RANGE * SPOUSE_BONUS_RANGE;
    }

    /**
     * Returns null when the pair may marry, otherwise a failure Action. Both MartialData's married
     * flag and the ledger must show no spouse, the players must differ in isFemale, and they must
     * not be closely related or minors.
     */
    private static PlayerLineageData.Action validateMarriagePair(ServerPlayer first, ServerPlayer second) {
        if (first == null || second == null || first == second) {
            return action(PlayerLineageData.ActionCode.INVALID_TARGET);
        }
        MartialData a = MartialData.get(first);
        MartialData b = MartialData.get(second);
        if (!a.hasCreatedCharacter() || !b.hasCreatedCharacter() || a.isFemale() == b.isFemale()) {
            return action(PlayerLineageData.ActionCode.INVALID_TARGET);
        }
        PlayerLineageData ledger = data(server(first));
        if (a.isMarried() || b.isMarried() || ledger.marriage(first.getUUID()).isPresent()
                || ledger.marriage(second.getUUID()).isPresent()) {
            return action(PlayerLineageData.ActionCode.ALREADY_MARRIED);
        }
        if (ledger.closelyRelated(first.getUUID(), second.getUUID())) {
            return action(PlayerLineageData.ActionCode.INVALID_TARGET);
        }
        if (isMinorChild(first) || isMinorChild(second)) {
            return action(PlayerLineageData.ActionCode.INVALID_TARGET);
        }
        return null;
    }

    /**
     * Returns null when the pair may start a pregnancy. They must be married to each other in the
     * ledger, pass the same character checks as marriage, and the mother must have neither a
     * ledger pregnancy nor a non-negative pregnantUntilDay.
     */
    private static PlayerLineageData.Action validateProcreationPair(ServerPlayer first, ServerPlayer second) {
        if (first == null || second == null || first == second) {
            return action(PlayerLineageData.ActionCode.INVALID_TARGET);
        }
        PlayerLineageData ledger = data(server(first));
        PlayerLineageData.Marriage marriage = ledger.marriage(first.getUUID()).orElse(null);
        if (marriage == null || !marriage.contains(second.getUUID())) {
            return action(PlayerLineageData.ActionCode.NOT_MARRIED);
        }
        MartialData a = MartialData.get(first);
        MartialData b = MartialData.get(second);
        if (!a.hasCreatedCharacter() || !b.hasCreatedCharacter() || a.isFemale() == b.isFemale()
                || a.isMarried() || b.isMarried() || isMinorChild(first) || isMinorChild(second)) {
            return action(PlayerLineageData.ActionCode.INVALID_TARGET);
        }
        ServerPlayer mother = a.isFemale() ? first : second;
        if (ledger.pregnancyByMother(mother.getUUID()).isPresent()
                || MartialData.get(mother).pregnantUntilDay >= 0L) {
            return action(PlayerLineageData.ActionCode.ALREADY_PREGNANT);
        }
        return null;
    }

    /**
     * A candidate must have a created character, no cultivation at all, and no tie of any kind in
     * MartialData or the ledger: no spouse, no lineage, no pregnancy as a parent, and no existing
     * candidacy.
     */
    public static boolean eligibleChildCandidate(ServerPlayer candidate) {
        if (candidate == null) {
            return false;
        }
        MartialData martial = MartialData.get(candidate);
        PlayerLineageData ledger = data(server(candidate));
        return martial.hasCreatedCharacter()
                && cultivationEligibleForLineage(
                martial.realm,
                martial.cultivationPath,
                martial.cultivationLearned
        )
                && !martial.isMarried() && martial.pregnantUntilDay < 0L
                && ledger.marriage(candidate.getUUID()).isEmpty()
                && ledger.lineage(candidate.getUUID()).isEmpty()
                && ledger.pregnancyForParent(candidate.getUUID()).isEmpty()
                && ledger.pregnancyForCandidate(candidate.getUUID()).isEmpty();
    }

    public static boolean cultivationEligibleForLineage(
            int realm,
            MartialData.CultivationPath path,
            boolean cultivationLearned
    ) {
        // Only a player at realm 0, with no path and nothing learned, counts as pathless enough to
        // be born into a lineage.
        return realm == 0 && path == MartialData.CultivationPath.NONE && !cultivationLearned;
    }

    /**
     * Same checks as eligibleChildCandidate, except that the candidate must already be assigned to
     * this exact pregnancy, compared by id, rather than to none.
     */
    private static boolean eligibleAssignedChildCandidate(
            ServerPlayer candidate,
            PlayerLineageData.Pregnancy pregnancy,
            PlayerLineageData ledger
    ) {
        if (candidate == null || pregnancy == null) {
            return false;
        }
        MartialData martial = MartialData.get(candidate);
        return martial.hasCreatedCharacter()
                && cultivationEligibleForLineage(
                martial.realm,
                martial.cultivationPath,
                martial.cultivationLearned
        )
                && !martial.isMarried() && martial.pregnantUntilDay < 0L
                && ledger.marriage(candidate.getUUID()).isEmpty()
                && ledger.lineage(candidate.getUUID()).isEmpty()
                && ledger.pregnancyForParent(candidate.getUUID()).isEmpty()
                && ledger.pregnancyForCandidate(candidate.getUUID())
                .filter(value -> value.id().equals(pregnancy.id()))
                .isPresent();
    }

    /**
     * Buttons carry the candidate's scoreboard name, so whichever parent clicks resolves the same
     * candidate.
     */
    private static void sendHeirDecision(ServerPlayer parent, ServerPlayer candidate) {
        MutableComponent message = tr(
                "message.martialarts.heir_request_received",
                "%s asks to be born into your family. Both parents must consent.",
                candidate.getDisplayName()
        );
        parent.sendSystemMessage(withDecisionButtons(
                message,
                "/family heir accept " + candidate.getScoreboardName(),
                "/family heir decline " + candidate.getScoreboardName()
        ));
    }

    /**
     * Appends green [Accept] and red [Decline] labels to the given message; clicking one runs its
     * command as the clicking player.
     */
    private static MutableComponent withDecisionButtons(
            MutableComponent message,
            String acceptCommand,
            String declineCommand
    ) {
        return message
                .append(Component.literal("  [Accept]").withStyle(style -> style
                        .withColor(ChatFormatting.GREEN)
                        .withClickEvent(new ClickEvent.RunCommand(acceptCommand))))
                .append(Component.literal(" [Decline]").withStyle(style -> style
                        .withColor(ChatFormatting.RED)
                        .withClickEvent(new ClickEvent.RunCommand(declineCommand))));
    }

    /**
     * Passes successful or null actions through untouched. For failures it sends one red line
     * chosen by code, and returns the same action so callers can end with return feedback(...).
     */
    private static PlayerLineageData.Action feedback(
            ServerPlayer player,
            PlayerLineageData.Action action
    ) {
        if (player == null || action == null || action.success()) {
            return action;
        }
        Component message = switch (action.code()) {
            case INVALID_TARGET -> tr(
                    "message.martialarts.family_invalid_target",
                    "That player is not eligible for this family action."
            );
            case LIMIT_REACHED -> tr(
                    "message.martialarts.family_limit",
                    "The server's bounded family ledger is full."
            );
            case ALREADY_MARRIED -> tr(
                    "message.martialarts.family_already_married",
                    "One of you already has a spouse."
            );
            case REQUEST_EXISTS -> tr(
                    "message.martialarts.family_request_exists",
                    "A matching request is already pending."
            );
            case REQUEST_MISSING, REQUEST_EXPIRED -> tr(
                    "message.martialarts.family_request_missing",
                    "That family request is missing or expired."
            );
            case NOT_MARRIED -> tr(
                    "message.martialarts.family_not_married",
                    "You must be married to that player first."
            );
            case ALREADY_PREGNANT -> tr(
                    "message.martialarts.family_already_pregnant",
                    "Your family already has a pregnancy in progress."
            );
            case NOT_PREGNANT -> tr(
                    "message.martialarts.family_not_pregnant",
                    "That player is not carrying a player-child pregnancy."
            );
            case HEIR_ALREADY_ASSIGNED -> tr(
                    "message.martialarts.heir_already_assigned",
                    "That pregnancy already has an accepted child."
            );
            case HEIR_REQUEST_LIMIT -> tr(
                    "message.martialarts.heir_request_limit",
                    "That family is considering too many child requests right now."
            );
            case HEIR_REQUEST_MISSING -> tr(
                    "message.martialarts.heir_request_missing",
                    "That child request is missing or expired."
            );
            case NOT_A_PARENT -> tr(
                    "message.martialarts.family_not_parent",
                    "Only one of the two parents may do that."
            );
            case ALREADY_A_CHILD -> tr(
                    "message.martialarts.family_already_child",
                    "That player already belongs to a player lineage."
            );
            case BIRTH_NOT_READY -> tr(
                    "message.martialarts.family_birth_not_ready",
                    "The pregnancy is not ready for birth."
            );
            // Any code without its own case falls back to a generic failure line under the
            // invalid-target key.
            default -> tr(
                    "message.martialarts.family_invalid_target",
                    "That family action could not be completed."
            );
        };
        player.sendSystemMessage(message.copy().withStyle(ChatFormatting.RED));
        return action;
    }

    /**
     * Effects are emitted only when the player stands in a ServerLevel. The null player argument
     * to playSound means every nearby player hears it, the celebrated one included.
     */
    private static void celebrate(ServerPlayer player) {
        if (player.level() instanceof ServerLevel level) {
            level.sendParticles(
                    ParticleTypes.HEART,
                    player.getX(),
                    player.getY() + 1.4D,
                    player.getZ(),
                    12,
                    0.5D,
                    0.7D,
                    0.5D,
                    0.08D
            );
            level.playSound(
                    null,
                    player.blockPosition(),
                    SoundEvents.AMETHYST_BLOCK_CHIME,
                    SoundSource.PLAYERS,
                    0.8F,
                    1.3F
            );
        }
    }

    /**
     * Builds a translatable message whose English fallback is shown when the client has no entry
     * for the key.
     */
    private static MutableComponent tr(String key, String fallback, Object... args) {
        return Component.translatableWithFallback(key, fallback, args);
    }

    /**
     * Names a UUID for chat: "unknown" for null, the display name if online, otherwise the first 8
     * characters of the UUID string.
     */
    private static Component display(MinecraftServer server, UUID player) {
        if (player == null) {
            return Component.literal("unknown");
        }
        ServerPlayer online = server.getPlayerList().getPlayer(player);
        if (online != null) {
            return online.getDisplayName();
        }
        return Component.literal(player.toString().substring(0, 8));
    }

    private static PlayerLineageData data(MinecraftServer server) {
        return PlayerLineageData.get(server);
    }

    /**
     * The server is reached through the player's current level.
     */
    private static MinecraftServer server(ServerPlayer player) {
        return player.level().getServer();
    }

    /**
     * Timestamps always use overworld game time, so requests, pregnancies and due times share one
     * clock whatever dimension players are in.
     */
    private static long now(MinecraftServer server) {
        return server.overworld().getGameTime();
    }

    /**
     * Builds an Action carrying only a code, with no ids and value 0, for checks made here before
     * the ledger is involved.
     */
    private static PlayerLineageData.Action action(PlayerLineageData.ActionCode code) {
        return new PlayerLineageData.Action(code, null, null, 0);
    }
}
