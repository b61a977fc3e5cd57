/*
 * Holds fixed tuning tables for three legendary artifacts, the gourd, the seal and the lotus, with
 * one profile per feature realm from 1 to 4. Any realm number is first clamped into that range by
 * `featureRealm`, so lookups never fail, and realms above 4 reuse the realm 4 values. Two helpers
 * turn profile data into live numbers: a gourd capacity from the owner's maximum health and a
 * restoration floor for a depleted resource.
 */
package com.jalvilix.martialarts.artifact;

/**
 * Numeric tuning for the Legendary artifacts across Realms 1-4.
 */
public final class LegendaryArtifactProgression {

    public static final int MINIMUM_REALM = 1;
    public static final int MAXIMUM_FEATURE_REALM = 4;

    public record GourdProfile(
            int featureRealm,
            double damageAbsorption,
            int stanceTicks,
            double projectileRadius,
            double releaseRange,
            int releaseTargets,
            double releaseDamagePerCharge,
            float releaseDamageCap,
            double releaseHealingPerCharge,
            float releaseHealingCap
    ) {
    }

    public record SealProfile(
            double radius,
            int durationTicks,
            int maxTargets,
            int resistanceAmplifier,
            int energyPerPulse,
            double incomingDamageMultiplier,
            double pullStrength,
            float pulseDamage,
            float finalDamage
    ) {
        /**
         * An amplifier of 0 still grants resistance; only a negative amplifier disables it, and
         * every seal profile here grants it (realms 1 and 2 at 0 and 1, realms 3 and 4 at 1 and
         * 2).
         */
        public boolean grantsResistance() {
            return resistanceAmplifier >= 0;
        }
    }

    public record LotusProfile(
            double restorationFraction,
            int cocoonTicks,
            long cooldownMillis,
            int harmfulEffectsCleared,
            boolean fullRecovery,
            double bloomRadius,
            boolean healingBloom,
            boolean damagingBloom,
            double bloomHealingFraction,
            float bloomHealingCap,
            float bloomDamage
    ) {
        /**
         * A bloom needs a positive radius and at least one effect; every lotus profile below
         * qualifies, and realms 3 and 4 both heal and damage.
         */
        public boolean hasBloom() {
            return bloomRadius > 0.0 && (healingBloom || damagingBloom);
        }
    }

    private static final GourdProfile GOURD_REALM_1 = new GourdProfile(
            1, 0.70, 60, 5.0, 20.0, 6, 0.45, 50.0F, 0.05, 8.0F);
    private static final GourdProfile GOURD_REALM_2 = new GourdProfile(
            2, 0.90, 80, 6.5, 28.0, 9, 0.55, 60.0F, 0.08, 12.0F);
    private static final GourdProfile GOURD_REALM_3 = new GourdProfile(
            3, 0.95, 100, 8.0, 32.0, 12, 0.65, 75.0F, 0.12, 20.0F);
    private static final GourdProfile GOURD_REALM_4 = new GourdProfile(
            4, 0.95, 120, 10.0, 40.0, 16, 0.75, 90.0F, 0.18, 32.0F);

    private static final SealProfile SEAL_REALM_1 = new SealProfile(
            8.0, 160, 12, 0, 2, 0.85, 0.18, 6.0F, 18.0F);
    private static final SealProfile SEAL_REALM_2 = new SealProfile(
            10.0, 200, 20, 1, 3, 0.75, 0.20, 8.0F, 26.0F);
    private static final SealProfile SEAL_REALM_3 = new SealProfile(
            13.0, 280, 32, 1, 4, 0.55, 0.24, 10.0F, 34.0F);
    private static final SealProfile SEAL_REALM_4 = new SealProfile(
            16.0, 360, 32, 2, 5, 0.45, 0.28, 12.0F, 44.0F);

    /**
     * Cooldowns are in milliseconds: 40, 30, 22 and 15 minutes for realms 1 to 4.
     */
    private static final LotusProfile LOTUS_REALM_1 = new LotusProfile(
            0.45, 40, 40L * 60_000L, 1, false, 4.0, true, false, 0.20, 10.0F, 0.0F);
    private static final LotusProfile LOTUS_REALM_2 = new LotusProfile(
            0.60, 40, 30L * 60_000L, 2, false, 6.0, true, false, 0.30, 16.0F, 0.0F);
    private static final LotusProfile LOTUS_REALM_3 = new LotusProfile(
            0.75, 60, 22L * 60_000L, Integer.MAX_VALUE, false, 8.0, true, true, 0.40, 22.0F, 20.0F);
    private static final LotusProfile LOTUS_REALM_4 = new LotusProfile(
            1.0, 60, 15L * 60_000L, Integer.MAX_VALUE, true, 10.0, true, true, 0.50, 30.0F, 34.0F);

    private LegendaryArtifactProgression() {
    }

    public static int featureRealm(int realm) {
        // Clamps into 1..4: realm 0 or a negative realm gives 1, and realm 7 gives 4.
        return Math.max(MINIMUM_REALM, Math.min(MAXIMUM_FEATURE_REALM, realm));
    }

    public static GourdProfile gourd(int realm) {
        return switch (featureRealm(realm)) {
            case 1 -> GOURD_REALM_1;
            case 2 -> GOURD_REALM_2;
            case 3 -> GOURD_REALM_3;
            // After clamping, only 4 reaches the default branch.
            default -> GOURD_REALM_4;
        };
    }

    /**
     * Realm 1 stores a flat 40.0; later Realms scale with the owner's maximum health. The result
     * never exceeds the hard cap.
     */
    public static double gourdCapacity(GourdProfile profile, double maxHealth, double hardCap) {
        // Example: a realm 3 profile with 20 maximum health gives 20 * 2 + 3 * 20 = 100, which is
        // cut to 80 if the hard cap is 80.
        double capacity = profile.featureRealm() == MINIMUM_REALM
                ? 40.0
                : maxHealth * 2.0 + profile.featureRealm() * 20.0;
        return Math.min(hardCap, capacity);
    }

    public static double maximumGourdProjectileRadius() {
        // Realm 4 has the largest gourd radius in the table, so this returns 10.0.
        return gourd(MAXIMUM_FEATURE_REALM).projectileRadius();
    }

    public static SealProfile seal(int realm) {
        return switch (featureRealm(realm)) {
            case 1 -> SEAL_REALM_1;
            case 2 -> SEAL_REALM_2;
            case 3 -> SEAL_REALM_3;
            default -> SEAL_REALM_4;
        };
    }

    public static LotusProfile lotus(int realm) {
        return switch (featureRealm(realm)) {
            case 1 -> LOTUS_REALM_1;
            case 2 -> LOTUS_REALM_2;
            case 3 -> LOTUS_REALM_3;
            default -> LOTUS_REALM_4;
        };
    }

    public static int restoredResourceAtLeast(int current, int maximum, double fraction) {
        // Never lowers the current value and restores at least 1: maximum 30 at fraction 0.45
        // gives floor(13.5) = 13, so a current value of 5 becomes 13, while 20 stays 20.
        int restorationFloor = Math.max(1, (int) Math.floor(maximum * fraction));
        return Math.max(current, restorationFloor);
    }
}
