// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.item.component;

/** Marks an item that strikes as a melee weapon (set by Item.Properties.sword/pickaxe). */
public final class Weapon {
}
