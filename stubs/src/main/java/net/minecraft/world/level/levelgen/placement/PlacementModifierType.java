// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.level.levelgen.placement;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** A registered kind of placement rule. */
public class PlacementModifierType {
    private static final ResourceKey<Registry<PlacementModifierType>> PLACEMENT_MODIFIER_TYPE =
            ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("worldgen/placement_modifier_type"));
    public static final PlacementModifierType SURFACE_WATER_DEPTH_FILTER = register("surface_water_depth_filter");

    private static PlacementModifierType register(String path) {
        return BuiltInRegistries.registry(PLACEMENT_MODIFIER_TYPE)
                .register(Identifier.withDefaultNamespace(path), new PlacementModifierType());
    }
}
