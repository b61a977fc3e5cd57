/*
 * Maps a cultivation realm to amplifiers for the sanctuary effects, where -1 means that effect is
 * not applied and realms below 1 get none.
 */
package com.jalvilix.martialarts.artifact;

public final class PagodaProgression {
    public static final int MINIMUM_REALM = 1;

    public record SanctuaryProfile(
            int regenerationAmplifier,
            int resistanceAmplifier,
            int absorptionAmplifier
    ) {
    }

    private PagodaProgression() {
    }

    public static boolean isAwakened(int realm) {
        return realm >= MINIMUM_REALM;
    }

    public static SanctuaryProfile sanctuary(int realm) {
        if (!isAwakened(realm)) {
            return new SanctuaryProfile(-1, -1, -1);
        }

        // Realms above 4 are clamped to 4: realm 7 gets the full (1, 1, 1) profile, and realm 2
        // gets regeneration and resistance at level 0.
        return switch (Math.max(MINIMUM_REALM, Math.min(4, realm))) {
            case 1 -> new SanctuaryProfile(0, -1, -1);
            case 2 -> new SanctuaryProfile(0, 0, -1);
            case 3 -> new SanctuaryProfile(1, 0, -1);
            default -> new SanctuaryProfile(1, 1, 1);
        };
    }
}
