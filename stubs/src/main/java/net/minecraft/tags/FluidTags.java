// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.tags;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.material.FluidState;

// No Fluid type is named by the mod: the tag is keyed on the FluidState it is asked about.
public class FluidTags {
    public static final TagKey<FluidState> WATER = TagKey.vanilla(
            ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("fluid")), "water", "water", "flowing_water");
}
