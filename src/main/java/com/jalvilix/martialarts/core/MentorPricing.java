package com.jalvilix.martialarts.core;

/** Mentor prices for styles and techniques, in copper. */
public final class MentorPricing {
    public static final int ORDINARY_STYLE_PRICE = 9;
    public static final int LEGENDARY_STYLE_PRICE = 243;
    public static final int TECHNIQUE_MINIMUM_PRICE = 9;
    public static final int USEFUL_COIN_STEP = 9;

    private MentorPricing() {
    }

    public static int stylePrice(FightingStyle style) {
        if (style == null || style == FightingStyle.NONE) return 0;
        return style.isLegendary() ? LEGENDARY_STYLE_PRICE : ORDINARY_STYLE_PRICE;
    }

    public static int techniquePrice(Technique technique) {
        return technique == null ? 0 : discountedTechniquePrice(technique.basePriceCopper());
    }

    /**
     * E.g. a base of 45 gives (135 + 22) / 45 = 3 steps = 27 copper. Any base up to 22 gives 9.
     */
    public static int discountedTechniquePrice(int basePriceCopper) {
        if (basePriceCopper <= 0) {
            return TECHNIQUE_MINIMUM_PRICE;
        }
        // Roughly three fifths of the base price, rounded to whole coin steps of at least one.
        long silverCoins = Math.max(1L, (basePriceCopper * 3L + 22L) / 45L);
        long copper = silverCoins * USEFUL_COIN_STEP;
        // Clamped so the cast back to int cannot wrap.
        return (int) Math.min(Integer.MAX_VALUE, copper);
    }
}
