// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.client.multiplayer;

import java.util.function.BiConsumer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.neoforged.neoforge.network.PacketDistributor;

/** The client side of the player's game mode; menu clicks reach the server player's open menu. */
public class MultiPlayerGameMode {
    private final BiConsumer<Integer, Integer> buttonClicks;

    public MultiPlayerGameMode(BiConsumer<Integer, Integer> buttonClicks) {
        this.buttonClicks = buttonClicks;
    }

    /** Presses button buttonId of the open menu containerId on the server. */
    public void handleInventoryButtonClick(int containerId, int buttonId) {
        buttonClicks.accept(containerId, buttonId);
    }

    /** Clicks slot slotId of the open menu containerId; the server player's menu takes the click, as the game's packet would. */
    public void handleInventoryMouseClick(int containerId, int slotId, int button, ContainerInput input) {
        ServerPlayer server = PacketDistributor.connectedClient();
        AbstractContainerMenu menu = server.containerMenu;
        if (menu.containerId == containerId && menu.stillValid(server)) menu.clicked(slotId, button, input, server);
    }
}
