// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.util;

public class ARGB {
    public static int color(int alpha, int red, int green, int blue) {
        return (alpha & 0xFF) << 24 | (red & 0xFF) << 16 | (green & 0xFF) << 8 | blue & 0xFF;
    }

    public static int opaque(int rgb) {
        return rgb | 0xFF000000;
    }
}
