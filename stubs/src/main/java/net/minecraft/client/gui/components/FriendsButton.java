// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/** The main menu's friends button, with a count of waiting friend requests. */
public class FriendsButton extends Button {
    private int incomingRequestCount;

    public FriendsButton(int x, int y, int width, int height, Component message, OnPress onPress) {
        super(x, y, width, height, message, onPress, DEFAULT_NARRATION);
    }
}
