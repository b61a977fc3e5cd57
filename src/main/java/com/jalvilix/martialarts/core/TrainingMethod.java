/*
 * Derives command names and translation keys from each constant's name. CHI_BREATHING is exposed
 * as qi_breathing, and byName accepts that alias back.
 */
package com.jalvilix.martialarts.core;

import java.util.Locale;

/** The three training methods, their linked stat, and their copper price. */
public enum TrainingMethod {
    IRON_BODY(MartialData.Stat.BODY, 162),
    CHI_BREATHING(MartialData.Stat.QI, 162),
    HORSE_STANCE(MartialData.Stat.ENDURANCE, 162);

    private final MartialData.Stat stat;
    private final int priceCopper;

    TrainingMethod(MartialData.Stat stat, int priceCopper) {
        this.stat = stat;
        this.priceCopper = priceCopper;
    }

    public MartialData.Stat stat() { return stat; }
    public int priceCopper() { return priceCopper; }

    /**
     * QI_BREATHING in any case maps to CHI_BREATHING. Other names must match a constant exactly,
     * case included, and an unknown name returns null. A null name throws NullPointerException
     * from valueOf, which is not caught.
     */
    public static TrainingMethod byName(String name) {
        if ("QI_BREATHING".equalsIgnoreCase(name)) return CHI_BREATHING;
        try {
            return valueOf(name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * HORSE_STANCE gives horse_stance; CHI_BREATHING gives qi_breathing.
     */
    public String commandName() {
        return this == CHI_BREATHING ? "qi_breathing" : name().toLowerCase(Locale.ROOT);
    }

    public String translationKey() {
        return "training.martialarts." + commandName();
    }

    /**
     * For example, training.martialarts.qi_breathing.desc.
     */
    public String descriptionKey() {
        return "training.martialarts." + commandName() + ".desc";
    }
}
