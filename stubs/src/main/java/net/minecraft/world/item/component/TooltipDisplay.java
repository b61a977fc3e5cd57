// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.item.component;

/** Which tooltip parts are hidden; the mod only passes it through. */
public final class TooltipDisplay {
}
