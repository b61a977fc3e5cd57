/*
 * Asks the GUI's HUD whether it is currently hidden.
 */
package com.jalvilix.martialarts.client;

import net.minecraft.client.Minecraft;

public final class ClientHudVisibility {
    private ClientHudVisibility() {}

    public static boolean isHidden(Minecraft minecraft) {
        return minecraft.gui.hud.isHidden();
    }
}
