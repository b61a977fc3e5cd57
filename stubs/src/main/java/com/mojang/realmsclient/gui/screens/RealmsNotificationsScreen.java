// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package com.mojang.realmsclient.gui.screens;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** The realms invitation/news icons of the main menu. */
public class RealmsNotificationsScreen extends Screen {
    public RealmsNotificationsScreen() {
        super(Component.empty());
    }
}
