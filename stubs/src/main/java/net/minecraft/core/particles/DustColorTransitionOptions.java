// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.core.particles;

/** Dust fading from one RGB colour to another. */
public class DustColorTransitionOptions implements ParticleOptions {
    private final int fromColor;
    private final int toColor;
    private final float scale;

    public DustColorTransitionOptions(int fromColor, int toColor, float scale) {
        this.fromColor = fromColor;
        this.toColor = toColor;
        this.scale = scale;
    }
}
