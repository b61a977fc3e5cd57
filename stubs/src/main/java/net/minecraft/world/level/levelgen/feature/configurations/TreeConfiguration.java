// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.level.levelgen.feature.configurations;

/** A tree feature's settings, read from data (none are loaded here). */
public class TreeConfiguration {
}
