// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class CreativeModeInventoryScreen extends AbstractContainerScreen<AbstractContainerMenu> {
    public CreativeModeInventoryScreen(AbstractContainerMenu menu, Inventory inventory) {
        super(menu, inventory, Component.empty(), 195, 136);
    }
}
