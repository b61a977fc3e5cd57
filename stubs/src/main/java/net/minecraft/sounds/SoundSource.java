// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.sounds;

public enum SoundSource {
    HOSTILE, NEUTRAL, PLAYERS, BLOCKS;
}
