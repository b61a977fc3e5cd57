// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

/** A texture painted by code: an image in memory; uploading it does nothing here. */
public class DynamicTexture {
    private NativeImage pixels;

    public DynamicTexture(String label, int width, int height, boolean clear) {
        this.pixels = new NativeImage(width, height);
    }

    public NativeImage getPixels() {
        return pixels;
    }

    public void upload() {
    }

    public void close() {
        pixels = null;
    }
}

