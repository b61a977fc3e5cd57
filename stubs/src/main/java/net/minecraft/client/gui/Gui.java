// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/** The client's GUI: the in-game HUD and the open screen, if any. */
public class Gui {
    public final Hud hud;
    private final Minecraft minecraft;
    private Screen screen;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
        this.hud = new Hud(minecraft);
    }

    public Screen screen() {
        return screen;
    }

    /** Closes the open screen (removed) and opens the new one laid out to the window (null = none). */
    public void setScreen(Screen next) {
        if (screen != null) screen.removed();
        screen = next;
        if (next != null) {
            next.init(minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight());
        }
    }
}
