// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.client.multiplayer;

import java.util.function.BiConsumer;

/** The client side of the player's game mode; the host wires menu button clicks to the server's menu. */
public class MultiPlayerGameMode {
    private final BiConsumer<Integer, Integer> buttonClicks;

    public MultiPlayerGameMode(BiConsumer<Integer, Integer> buttonClicks) {
        this.buttonClicks = buttonClicks;
    }

    /** Presses button buttonId of the open menu containerId on the server. */
    public void handleInventoryButtonClick(int containerId, int buttonId) {
        buttonClicks.accept(containerId, buttonId);
    }
}
