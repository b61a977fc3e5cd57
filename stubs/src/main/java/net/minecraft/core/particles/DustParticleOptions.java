// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.core.particles;

/** Coloured dust (RGB colour, scale). */
public class DustParticleOptions implements ParticleOptions {
    private final int color;
    private final float scale;

    public DustParticleOptions(int color, float scale) {
        this.color = color;
        this.scale = scale;
    }
}
