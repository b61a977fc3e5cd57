// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft;

public enum ChatFormatting {
    DARK_GREEN, DARK_AQUA, DARK_RED, DARK_PURPLE, GOLD, GRAY, DARK_GRAY, GREEN, AQUA, RED, LIGHT_PURPLE, YELLOW;
}
