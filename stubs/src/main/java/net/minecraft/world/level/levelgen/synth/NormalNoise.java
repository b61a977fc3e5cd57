// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.level.levelgen.synth;

/** Named noise settings; only their keys are passed around here (nothing samples noise). */
public class NormalNoise {
    public static class NoiseParameters {
    }
}
