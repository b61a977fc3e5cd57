/*
 * Pure rules that turn a player's Far-Reaching Spiritual Sense mastery into a perception profile
 * and grade what that profile lets the client show. profile picks one of five fixed Profile
 * constants by mastery tier, and Profile.permits decides if an occluded target is still sensed
 * within occludedRange. Clarity ranks unlock display features cumulatively, while the vitality,
 * health-percent, outline-priority and focus-retention helpers score targets from plain numbers.
 * None of it keeps state, so server and client can share it.
 */
package com.jalvilix.martialarts.core;

import java.util.Locale;

/** Pure rules for Qi Sense perception. */
public final class QiSensePerception {
    /**
     * Each later tier raises outline count, occluded range and focus inflation; BASIC's occluded
     * range of 0.0 means it senses only targets in line of sight.
     */
    private static final Profile BASIC = new Profile(Clarity.BASIC, 6, 0.0, 0.20, 0x315A51);
    private static final Profile ENTRY = new Profile(Clarity.ENTRY, 8, 10.0, 0.28, 0x3F7567);
    private static final Profile SMALL_SUCCESS =
        new Profile(Clarity.SMALL_SUCCESS, 11, 18.0, 0.34, 0x4FA98A);
    private static final Profile GREAT_SUCCESS =
        new Profile(Clarity.GREAT_SUCCESS, 15, 32.0, 0.42, 0x6AD5B0);
    private static final Profile PERFECTION =
        new Profile(Clarity.PERFECTION, 20, 72.0, 0.52, 0x9DEFD2);
    public static final int FOCUS_GRACE_TICKS = 8;
    public static final double FOCUS_RETAIN_DOT = 0.985;

    private QiSensePerception() {}

    public enum Clarity {
        BASIC(0),
        ENTRY(1),
        SMALL_SUCCESS(2),
        GREAT_SUCCESS(3),
        PERFECTION(4);

        private final int rank;

        Clarity(int rank) {
            this.rank = rank;
        }

        public String translationKey() {
            return "screen.martialarts.qi_sense.clarity." + name().toLowerCase(Locale.ROOT);
        }

        /**
         * Each display feature unlocks at one rank and stays for all higher ranks, so PERFECTION
         * shows everything and BASIC none of these.
         */
        public boolean showsDistance() {
            return rank >= ENTRY.rank;
        }

        public boolean showsPercentage() {
            return rank >= SMALL_SUCCESS.rank;
        }

        public boolean showsExactHealth() {
            return rank >= GREAT_SUCCESS.rank;
        }

        public boolean showsSource() {
            return rank >= PERFECTION.rank;
        }
    }

    /** Coarse health bands derived from current and maximum health. */
    public enum Vitality {
        STEADY,
        STRAINED,
        WOUNDED,
        CRITICAL;

        public String translationKey() {
            return "screen.martialarts.qi_sense.vitality." + name().toLowerCase(Locale.ROOT);
        }
    }

    public record Profile(
        Clarity clarity,
        int maxOutlines,
        double occludedRange,
        double focusInflation,
        int outlineRgb
    ) {
        /**
         * Normalizes every field: null clarity becomes BASIC, outlines are clamped to 1 through
         * 24, ranges become finite and non-negative, inflation is held within 0 through 1, and the
         * color keeps only its low 24 bits.
         */
        public Profile {
            clarity = clarity == null ? Clarity.BASIC : clarity;
            maxOutlines = Math.max(1, Math.min(24, maxOutlines));
            occludedRange = finiteNonNegative(occludedRange);
            focusInflation = Math.max(0.0, Math.min(1.0, finiteNonNegative(focusInflation)));
            outlineRgb &= 0x00FF_FFFF;
        }

        public boolean permits(boolean lineOfSight, double distanceFromSource) {
            // A non-finite distance is treated as 0, so it passes every profile's occluded range.
            return lineOfSight || finiteNonNegative(distanceFromSource) <= occludedRange;
        }
    }

    /** Picks the profile from Far-Reaching Spiritual Sense mastery; unlearned uses the basic one. */
    public static Profile profile(MartialData data) {
        // Null data and an unlearned sense both fall back to BASIC; once learned, the mastery tier
        // picks the matching profile.
        if (data == null || !data.farReachingSenseLearned) return BASIC;
        return switch (TechniqueMastery.tier(data, "P:FAR_REACHING_SPIRITUAL_SENSE")) {
            case ENTRY -> ENTRY;
            case SMALL_SUCCESS -> SMALL_SUCCESS;
            case GREAT_SUCCESS -> GREAT_SUCCESS;
            case PERFECTION -> PERFECTION;
        };
    }

    public static Vitality vitality(double current, double maximum) {
        // Invalid input counts as the worst band, not as healthy.
        if (!Double.isFinite(current) || !Double.isFinite(maximum) || maximum <= 0.0) {
            return Vitality.CRITICAL;
        }
        double ratio = Math.max(0.0, Math.min(1.0, current / maximum));
        // Bands are checked from the top, so 12 of 20 health (0.6) is STRAINED and 3 of 20 (0.15)
        // is CRITICAL; overhealed values clamp to 1.0 and count as STEADY.
        if (ratio >= 0.80) return Vitality.STEADY;
        if (ratio >= 0.50) return Vitality.STRAINED;
        if (ratio >= 0.20) return Vitality.WOUNDED;
        return Vitality.CRITICAL;
    }

    public static int healthPercent(double current, double maximum) {
        if (!Double.isFinite(current) || !Double.isFinite(maximum) || maximum <= 0.0) return 0;
        // 12 of 20 gives 60; values above the maximum report 100 and invalid input reports 0.
        return (int) Math.round(Math.max(0.0, Math.min(1.0, current / maximum)) * 100.0);
    }

    /** Locked, crosshair and previously focused targets rank first, then better aim and nearer distance. */
    public static double outlinePriority(
        boolean traumaticallyLocked,
        boolean previousFocus,
        boolean intersectsCrosshair,
        double directness,
        double distanceFromSource
    ) {
        // Each flag's weight is larger than everything beneath it: a target under the crosshair
        // with directness 0.9 at distance 6 scores 100000 + 225 - 6 = 100219, and the
        // previous-focus bonus of 5,000 exceeds the whole 500-point spread of the directness term.
        double score = traumaticallyLocked ? 1_000_000.0 : 0.0;
        if (intersectsCrosshair) score += 100_000.0;
        if (previousFocus) score += 5_000.0;
        // Non-finite directness counts as -1, the worst aim.
        score += 250.0 * Math.max(-1.0, Math.min(1.0, Double.isFinite(directness) ? directness : -1.0));
        return score - finiteNonNegative(distanceFromSource);
    }

    /** Keeps a recent focus while the aim stays close to it for a few ticks. */
    public static boolean retainsFocus(double alignment, int ticksSinceLastDirectFocus) {
        // Alignment must stay at or above 0.985, and the grace window is inclusive: 8 ticks since
        // direct focus keeps it, 9 drops it.
        return Double.isFinite(alignment)
            && alignment >= FOCUS_RETAIN_DOT
            && ticksSinceLastDirectFocus >= 0
            && ticksSinceLastDirectFocus <= FOCUS_GRACE_TICKS;
    }

    private static double finiteNonNegative(double value) {
        return Double.isFinite(value) ? Math.max(0.0, value) : 0.0;
    }
}
