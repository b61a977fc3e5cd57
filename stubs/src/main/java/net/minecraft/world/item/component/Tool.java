// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.item.component;

/** Marks an item that mines as a tool (set by Item.Properties.sword/pickaxe). */
public final class Tool {
}
