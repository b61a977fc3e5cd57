// Stand-in for NeoForge (not served here): only the members this mod calls.
package net.neoforged.neoforge.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.TitleScreen;

public class ClientHooks {
    /** Draws NeoForge's main-menu overlays (mod count, update notices); drawing does nothing here. */
    public static void renderMainMenu(TitleScreen screen, GuiGraphicsExtractor graphics, Font font, int width, int height, int alpha) {
    }
}
