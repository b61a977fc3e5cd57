// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.level.levelgen.structure.placement;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;

/** A registered placement kind: the codec its data is read with. */
@FunctionalInterface
public interface StructurePlacementType<SP extends StructurePlacement> {
    StructurePlacementType<RandomSpreadStructurePlacement> RANDOM_SPREAD = BuiltInRegistries.registry(Registries.STRUCTURE_PLACEMENT)
            .register(Identifier.withDefaultNamespace("random_spread"), () -> RandomSpreadStructurePlacement.CODEC);

    MapCodec<SP> codec();
}
