// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.level.levelgen.placement;

/** One placement rule of a placed feature. */
public abstract class PlacementModifier {
    public abstract PlacementModifierType type();
}
