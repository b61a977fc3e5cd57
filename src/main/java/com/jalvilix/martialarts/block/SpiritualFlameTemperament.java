/*
 * Three flame temperaments that serialize as their lowercase names, such as "balanced", using the
 * root locale.
 */
package com.jalvilix.martialarts.block;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

public enum SpiritualFlameTemperament implements StringRepresentable {
    CALM,
    BALANCED,
    VIOLENT;

    @Override
    public String getSerializedName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
