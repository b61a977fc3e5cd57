// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.client.model.geom.builders;

public class CubeDeformation {
    public static final CubeDeformation NONE = new CubeDeformation(0.0F);

    /** How far each side of a box grows. */
    public final float grow;

    public CubeDeformation(float grow) {
        this.grow = grow;
    }
}

