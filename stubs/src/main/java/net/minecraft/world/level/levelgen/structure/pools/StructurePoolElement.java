// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.level.levelgen.structure.pools;

/** One entry of a template pool. */
public abstract class StructurePoolElement {
}
