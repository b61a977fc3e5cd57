// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.level;

/** The vertical extent of a level or chunk. */
public interface LevelHeightAccessor {
}
