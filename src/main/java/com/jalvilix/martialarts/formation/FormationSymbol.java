package com.jalvilix.martialarts.formation;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

/**
 * Symbols carried by formation runes.
 */
public enum FormationSymbol implements StringRepresentable {
    /** Deliberately unusable. */
    EXPERIMENTAL,
    FLOW,
    GATHERING,
    ANCHOR,
    /** Used as the coreless eye of Void Passage. */
    FOCUS;

    @Override
    public String getSerializedName() {
        // Locale.ROOT keeps serialized names independent of the default locale.
        return name().toLowerCase(Locale.ROOT);
    }

    public String translationKey() {
        return "formation_symbol.martialarts." + getSerializedName();
    }

    /**
     * Only EXPERIMENTAL is unusable.
     */
    public boolean isUsable() {
        return this != EXPERIMENTAL;
    }
}
