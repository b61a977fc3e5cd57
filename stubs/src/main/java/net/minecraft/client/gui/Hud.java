// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;

/** The in-game HUD. */
public class Hud {
    private final Minecraft minecraft;
    /** Height the status bars on the right use above the hotbar. */
    public int rightHeight = 39;

    public Hud(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** True while the player hid the HUD; the stand-in always shows it. */
    public boolean isHidden() {
        return false;
    }
}

