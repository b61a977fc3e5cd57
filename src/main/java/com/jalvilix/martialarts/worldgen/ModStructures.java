/*
 * Registers the martial_jigsaw structure type in the martialarts namespace; the nested lambda
 * supplies a StructureType whose only job is to return MartialJigsawStructure.CODEC, and the
 * private constructor keeps the holder class uninstantiable.
 */
package com.jalvilix.martialarts.worldgen;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModStructures {
    public static final DeferredRegister<StructureType<?>> STRUCTURE_TYPES =
            DeferredRegister.create(Registries.STRUCTURE_TYPE, "martialarts");

    public static final DeferredHolder<StructureType<?>, StructureType<MartialJigsawStructure>> MARTIAL_JIGSAW =
            STRUCTURE_TYPES.register("martial_jigsaw", () -> () -> MartialJigsawStructure.CODEC);

    private ModStructures() {
    }
}
