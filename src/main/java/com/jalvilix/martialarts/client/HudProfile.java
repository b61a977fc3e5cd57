package com.jalvilix.martialarts.client;

import java.util.Locale;

/** Where the martial HUD sits: a panel in the top-left corner or a cluster above the hotbar. */
public enum HudProfile {
    TOP_LEFT,
    BOTTOM_CENTER;

    public String translationKey() {
        return "screen.martialarts.hud.profile." + name().toLowerCase(Locale.ROOT);
    }

    public String descriptionKey() {
        return translationKey() + ".desc";
    }
}
