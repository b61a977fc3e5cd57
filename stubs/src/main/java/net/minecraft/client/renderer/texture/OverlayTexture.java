// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
    /** Packed overlay coordinates meaning "no hurt or white flash". */
    public static final int NO_OVERLAY = 0;
}

