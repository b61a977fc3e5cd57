// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world;

import net.minecraft.world.inventory.MenuConstructor;

/** What a player opens: a title and a menu built for the player's inventory. */
public interface MenuProvider extends MenuConstructor {
}
