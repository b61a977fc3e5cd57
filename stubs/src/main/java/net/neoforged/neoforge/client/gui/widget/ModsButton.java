// Stand-in for NeoForge (not served here): only the members this mod calls.
package net.neoforged.neoforge.client.gui.widget;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.VersionChecker;

/** The main menu's mods button, with the version-check status it shows a badge for. */
public class ModsButton extends Button {
    private VersionChecker.Status showNotification;

    public ModsButton(int x, int y, int width, int height, Component message, OnPress onPress) {
        super(x, y, width, height, message, onPress, DEFAULT_NARRATION);
    }
}
