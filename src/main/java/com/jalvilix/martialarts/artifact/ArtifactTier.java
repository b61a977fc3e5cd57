/*
 * Lists four artifact tiers in ascending order, each with a base flight speed, a base drain
 * interval and a base refinement success chance that falls as tiers rise, plus name mapping for
 * translation keys and parsing. Ordinal order matters, because recipe time, residue count and
 * quality score all scale with it.
 */
package com.jalvilix.martialarts.artifact;

import java.util.Locale;

public enum ArtifactTier {
    MORTAL(0.050F, 3, 0.860D),
    SPIRIT(0.058F, 4, 0.740D),
    EARTH(0.066F, 5, 0.640D),
    HEAVEN(0.074F, 6, 0.540D);

    private final float baseFlightSpeed;
    private final int baseDrainInterval;
    private final double baseSuccessChance;

    ArtifactTier(float baseFlightSpeed, int baseDrainInterval,
            double baseSuccessChance) {
        this.baseFlightSpeed = baseFlightSpeed;
        this.baseDrainInterval = baseDrainInterval;
        this.baseSuccessChance = baseSuccessChance;
    }

    public float baseFlightSpeed() {
        return baseFlightSpeed;
    }

    public int baseDrainInterval() {
        return baseDrainInterval;
    }

    public double baseSuccessChance() {
        return baseSuccessChance;
    }

    public String translationKey() {
        return "artifact_tier.martialarts." + name()
                .toLowerCase(Locale.ROOT);
    }

    /**
     * Matches case-insensitively; unknown names fall back to MORTAL.
     */
    public static ArtifactTier fromName(String name) {
        try {
            return valueOf(name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return MORTAL;
        }
    }
}
