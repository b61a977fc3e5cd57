/*
 * Registers a structure placement type named martial_spread in the martialarts namespace; the
 * outer lambda is the deferred supplier and the inner one is the type itself, returning
 * MartialSpreadPlacement.CODEC so placements of that type can be read from data.
 */
package com.jalvilix.martialarts.worldgen;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacementType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModStructurePlacements {
    public static final DeferredRegister<StructurePlacementType<?>> PLACEMENTS =
            DeferredRegister.create(Registries.STRUCTURE_PLACEMENT, "martialarts");

    public static final DeferredHolder<StructurePlacementType<?>, StructurePlacementType<MartialSpreadPlacement>> MARTIAL_SPREAD =
            PLACEMENTS.register("martial_spread", () -> () -> MartialSpreadPlacement.CODEC);
}
