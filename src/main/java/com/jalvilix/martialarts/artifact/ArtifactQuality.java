/*
 * Ranks refined artifacts into four grades, each carrying a speed bonus, an efficiency bonus and a
 * chat color, and maps grades to and from lowercase names.
 */
package com.jalvilix.martialarts.artifact;

import java.util.Locale;

import net.minecraft.ChatFormatting;

public enum ArtifactQuality {
    CRUDE(0, 0, ChatFormatting.GRAY),
    REFINED(3, 1, ChatFormatting.GREEN),
    SUPERIOR(6, 2, ChatFormatting.AQUA),
    FLAWLESS(9, 3, ChatFormatting.GOLD);

    private final int speedBonus;
    private final int efficiencyBonus;
    private final ChatFormatting color;

    ArtifactQuality(int speedBonus, int efficiencyBonus,
            ChatFormatting color) {
        this.speedBonus = speedBonus;
        this.efficiencyBonus = efficiencyBonus;
        this.color = color;
    }

    public int speedBonus() {
        return speedBonus;
    }

    public int efficiencyBonus() {
        return efficiencyBonus;
    }

    public ChatFormatting color() {
        return color;
    }

    public String translationKey() {
        return "artifact_quality.martialarts." + name()
                .toLowerCase(Locale.ROOT);
    }

    /**
     * Matches case-insensitively, so "refined" yields REFINED, and any unknown name falls back to
     * CRUDE instead of throwing; a null name is not caught and throws from toUpperCase.
     */
    public static ArtifactQuality fromName(String name) {
        try {
            return valueOf(name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return CRUDE;
        }
    }
}
