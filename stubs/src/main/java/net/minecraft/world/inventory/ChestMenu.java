// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.inventory;

/** The menu chests and barrels open. */
public abstract class ChestMenu extends AbstractContainerMenu {
    protected ChestMenu(MenuType<?> type, int containerId) {
        super(type, containerId);
    }
}
