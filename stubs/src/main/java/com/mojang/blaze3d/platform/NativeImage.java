// Stand-in for blaze3d (not served here): only the members this mod calls.
package com.mojang.blaze3d.platform;

/** An image in memory, one ARGB int per pixel. */
public class NativeImage {
    private final int width;
    private final int height;
    private final int[] pixels;

    public NativeImage(int width, int height) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    /** Fills a rectangle, clipped to the image. */
    public void fillRect(int x, int y, int w, int h, int color) {
        for (int py = Math.max(0, y); py < Math.min(height, y + h); py++) {
            for (int px = Math.max(0, x); px < Math.min(width, x + w); px++) {
                pixels[py * width + px] = color;
            }
        }
    }
}

