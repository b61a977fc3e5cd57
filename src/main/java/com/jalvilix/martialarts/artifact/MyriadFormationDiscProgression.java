/*
 * Holds the rules for formations projected by the disc. check decides whether a formation may be
 * projected and returns the first failed condition with a translated explanation. deploymentRange,
 * projectionSpec, durationMultiplier and the two cooldown methods derive numbers from the player's
 * realm and, in places, the minor stage. projectionSpec and the cooldowns clamp realm to 1..4, so
 * realm 0 uses the realm-1 values and realms above 4 use the realm-4 values.
 */
package com.jalvilix.martialarts.artifact;

import com.jalvilix.martialarts.core.MartialData;
import com.jalvilix.martialarts.formation.DeployedFormationData;
import com.jalvilix.martialarts.formation.FormationKnowledge;
import com.jalvilix.martialarts.formation.FormationType;

import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Unlock checks, ranges, durations and cooldowns for formations projected by the Myriad Formation Disc.
 */
public final class MyriadFormationDiscProgression {
    /**
     * Ranges chosen by deploymentRange for realms 0–1, 2, 3 and 4 or more.
     */
    public static final int BASE_RANGE = 16;
    public static final int REALM_TWO_RANGE = 24;
    public static final int REALM_THREE_RANGE = 32;
    public static final int REALM_FOUR_RANGE = 48;

    /**
     * Base durations: combat for Five Sword Killing, void for Void Passage, and utility for every
     * other type.
     */
    public static final long COMBAT_DURATION_MILLIS = 120_000L;
    public static final long UTILITY_DURATION_MILLIS = 300_000L;
    public static final long VOID_DURATION_MILLIS = 60_000L;

    /**
     * Realm-1 redeploy cooldown; the faster values for higher realms are written inline in
     * redeployCooldownMillis.
     */
    public static final long REDEPLOY_COOLDOWN_MILLIS = 30_000L;
    /**
     * Five minutes, or 300,000 ms.
     */
    public static final long VOID_COOLDOWN_MILLIS = 5L * 60L * 1_000L;

    /**
     * Also acts as the whitelist in check: any type missing from this list is reported as
     * MANUAL_ONLY.
     */
    public static final List<FormationType> SELECTION_ORDER = List.of(
            FormationType.SPIRIT_GATHERING,
            FormationType.EIGHT_GATE_WARD,
            FormationType.VERDANT_BREATH,
            FormationType.FIVE_SWORD_KILLING,
            FormationType.VOID_PASSAGE);

    /**
     * check tests conditions in this order and returns at the first one that fails.
     */
    public enum Failure {
        NONE,
        REALM_ONE_REQUIRED,
        MIDDLE_STAGE_REQUIRED,
        LATE_STAGE_REQUIRED,
        REALM_TWO_REQUIRED,
        FORMATION_NOT_LEARNED,
        VOID_ENDPOINT_REQUIRED,
        MANUAL_ONLY
    }

    public record Check(Failure failure, Component explanation) {
        public boolean unlocked() {
            return failure == Failure.NONE;
        }
    }

    private MyriadFormationDiscProgression() {}

    public static Check check(ServerPlayer player, FormationType type, boolean requireVoidBinding,
                               Optional<String> voidEndpoint) {
        // Rejected before any player data is read.
        if (!SELECTION_ORDER.contains(type)) {
            return new Check(Failure.MANUAL_ONLY, Component.translatable(
                    "message.martialarts.myriad_disc_manual_only",
                    Component.translatable(type.translationKey())));
        }
        MartialData data = MartialData.get(player);
        if (data.realm < 1) {
            return new Check(Failure.REALM_ONE_REQUIRED,
                    Component.translatable("message.martialarts.myriad_disc_requires_realm_one"));
        }
        // The stage requirement applies only at realm 1; at realm 2 or above, Verdant Breath
        // passes this gate whatever the minor stage.
        if (type == FormationType.VERDANT_BREATH && data.realm == 1
                && data.minorStage < MartialData.CultivationStage.MIDDLE.id()) {
            return new Check(Failure.MIDDLE_STAGE_REQUIRED,
                    Component.translatable("message.martialarts.myriad_disc_requires_middle"));
        }
        // Realm 1 needs the late stage for Five Sword Killing; higher realms skip this gate.
        if (type == FormationType.FIVE_SWORD_KILLING && data.realm == 1
                && data.minorStage < MartialData.CultivationStage.LATE.id()) {
            return new Check(Failure.LATE_STAGE_REQUIRED,
                    Component.translatable("message.martialarts.myriad_disc_requires_late"));
        }
        if (type == FormationType.VOID_PASSAGE && data.realm < 2) {
            return new Check(Failure.REALM_TWO_REQUIRED,
                    Component.translatable("message.martialarts.myriad_disc_requires_realm_two"));
        }
        // Knowledge is checked after the realm gates, so a player who lacks both sees the realm
        // message.
        if (!FormationKnowledge.get(player).knows(type)) {
            return new Check(Failure.FORMATION_NOT_LEARNED,
                    Component.translatable("message.martialarts.myriad_disc_requires_knowledge",
                            Component.translatable(type.translationKey())));
        }
        // Applies only when the caller asks for a binding; a null Optional is treated the same as
        // an empty one.
        if (requireVoidBinding && type == FormationType.VOID_PASSAGE
                && (voidEndpoint == null || voidEndpoint.isEmpty())) {
            return new Check(Failure.VOID_ENDPOINT_REQUIRED,
                    Component.translatable("message.martialarts.myriad_disc_requires_void_endpoint"));
        }
        // Void Passage gets its own ready message, and every other type shares one.
        return new Check(Failure.NONE, Component.translatable(type == FormationType.VOID_PASSAGE
                ? "message.martialarts.myriad_disc_void_ready"
                : "message.martialarts.myriad_disc_ready",
                Component.translatable(type.translationKey())));
    }

    /**
     * Not clamped: realm 0 or 1 gives 16, 2 gives 24, 3 gives 32, and 4 or more gives 48.
     */
    public static int deploymentRange(ServerPlayer player) {
        int realm = MartialData.get(player).realm;
        if (realm >= 4) {
            return REALM_FOUR_RANGE;
        }
        if (realm >= 3) {
            return REALM_THREE_RANGE;
        }
        if (realm >= 2) {
            return REALM_TWO_RANGE;
        }
        return BASE_RANGE;
    }

    public static DeployedFormationData.ProjectionSpec projectionSpec(ServerPlayer player, FormationType type,
                                                                      Optional<String> voidEndpoint) {
        MartialData data = MartialData.get(player);
        // Clamped so the switch tables below always land on a realm of 1 to 4.
        int realm = Math.max(1, Math.min(4, data.realm));
        long baseDuration = type == FormationType.FIVE_SWORD_KILLING
                ? COMBAT_DURATION_MILLIS
                : type == FormationType.VOID_PASSAGE ? VOID_DURATION_MILLIS : UTILITY_DURATION_MILLIS;
        // For example, a utility formation at realm 2 lasts 300,000 × 1.5 = 450,000 ms.
        long duration = Math.round(baseDuration * durationMultiplier(data));
        boolean physicalStrength = realm >= 3;
        // The multiplied value is discarded for Void Passage, so it always lasts 60,000 ms.
        if (type == FormationType.VOID_PASSAGE) {
            duration = VOID_DURATION_MILLIS; // Void projections keep a fixed duration regardless of stage
        }

        // Radius grows by one per realm above 1 (realm 3 adds 2). Spirit Gathering's value rises
        // from 2.6 to 4.2 with realm, and Five Sword Killing's from 8 to 14, while other types get
        // 1.0 and 0. Verdant Breath gets 8 at realm 3 and above, otherwise 4. The endpoint is
        // passed only for Void Passage.
        return new DeployedFormationData.ProjectionSpec(realm, type.effectRadius() + realm - 1,
                type == FormationType.SPIRIT_GATHERING
                        ? switch (realm) {
                            case 1 -> 2.6D;
                            case 2 -> 3.0D;
                            case 3 -> 3.6D;
                            default -> 4.2D;
                        }
                        : 1.0D,
                type == FormationType.FIVE_SWORD_KILLING
                        ? switch (realm) {
                            case 1 -> 8.0F;
                            case 2 -> 10.0F;
                            case 3 -> 12.0F;
                            default -> 14.0F;
                        }
                        : 0.0F,
                type == FormationType.VERDANT_BREATH ? (physicalStrength ? 8 : 4) : 0,
                duration,
                type == FormationType.VOID_PASSAGE ? voidEndpoint : Optional.empty());
    }

    /**
     * Not clamped: realm 4 or more gives 2.0, realms 2–3 or realm 1 at the peak stage give 1.5,
     * and everything else, including realm 0, gives 1.0.
     */
    public static double durationMultiplier(MartialData data) {
        if (data.realm >= 4) {
            return 2.0D;
        }
        if (data.realm >= 2 || data.realm == 1 && data.minorStage >= MartialData.CultivationStage.PEAK.id()) {
            return 1.5D;
        }
        return 1.0D;
    }

    /**
     * Cooldowns fall from 30 s at realm 1 to 25, 20 and 15 s.
     */
    public static long redeployCooldownMillis(int realm) {
        return switch (Math.max(1, Math.min(4, realm))) {
            case 1 -> REDEPLOY_COOLDOWN_MILLIS;
            case 2 -> 25_000L;
            case 3 -> 20_000L;
            default -> 15_000L;
        };
    }

    /**
     * Five minutes for realms 1 and 2, four for realm 3, and three for realm 4 and above.
     */
    public static long voidCooldownMillis(int realm) {
        return switch (Math.max(1, Math.min(4, realm))) {
            case 1, 2 -> VOID_COOLDOWN_MILLIS;
            case 3 -> 4L * 60L * 1_000L;
            default -> 3L * 60L * 1_000L;
        };
    }
}
