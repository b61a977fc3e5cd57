// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.MenuConstructor;

/** What a player opens: a title and a menu built for the player's inventory. */
public interface MenuProvider extends MenuConstructor {
    /** The title of the menu's screen. */
    Component getDisplayName();
}
