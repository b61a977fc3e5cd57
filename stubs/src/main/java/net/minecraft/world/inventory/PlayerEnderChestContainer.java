// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;

/** A player's ender chest: 27 slots that travel with the player. */
public class PlayerEnderChestContainer extends SimpleContainer {
    public PlayerEnderChestContainer() {
        super(27);
    }
}
