// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package com.mojang.realmsclient.gui.screens;

import net.minecraft.client.gui.screens.Screen;

public class RealmsNotificationsScreen extends Screen {
}
