// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.level.levelgen.placement;

import java.util.List;

/** A configured feature with the rules that pick where it goes (read from data; none here). */
public class PlacedFeature {
    private final List<PlacementModifier> placement;

    public PlacedFeature(List<PlacementModifier> placement) {
        this.placement = List.copyOf(placement);
    }

    public List<PlacementModifier> placement() {
        return placement;
    }
}
