// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.client.gui.screens;

import com.mojang.realmsclient.gui.screens.RealmsNotificationsScreen;
import net.minecraft.network.chat.Component;

/** The main menu. */
public class TitleScreen extends Screen {
    private RealmsNotificationsScreen realmsNotificationsScreen;

    public TitleScreen() {
        super(Component.translatable("narrator.screen.title"));
    }
}
