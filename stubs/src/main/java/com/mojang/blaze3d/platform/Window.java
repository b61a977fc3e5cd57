// Stand-in for blaze3d's window (not served here): only the members this mod calls.
package com.mojang.blaze3d.platform;

/** The game window, in GUI-scaled pixels (a fixed 1280x720 window at GUI scale 3). */
public class Window {
    public int getGuiScaledWidth() {
        return 427;
    }

    public int getGuiScaledHeight() {
        return 240;
    }
}
