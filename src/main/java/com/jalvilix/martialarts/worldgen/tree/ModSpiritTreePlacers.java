/*
 * Holds the deferred registers for the custom trunk and foliage placer types, plus their holders,
 * each built from the placer class's codec. The placers look up these holders to report their own
 * type.
 */
package com.jalvilix.martialarts.worldgen.tree;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.levelgen.feature.foliageplacers.FoliagePlacerType;
import net.minecraft.world.level.levelgen.feature.trunkplacers.TrunkPlacerType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registers the shared trunk and foliage placer types used by spiritual trees.
 */
public final class ModSpiritTreePlacers {
    public static final DeferredRegister<TrunkPlacerType<?>> TRUNK_PLACERS =
            DeferredRegister.create(Registries.TRUNK_PLACER_TYPE, "martialarts");
    public static final DeferredRegister<FoliagePlacerType<?>> FOLIAGE_PLACERS =
            DeferredRegister.create(Registries.FOLIAGE_PLACER_TYPE, "martialarts");

    /**
     * The holder is lazy, so get() (as called by SpiritTreeFoliagePlacer.type()) works only after
     * the register has been attached and registry events have run.
     */
    public static final DeferredHolder<TrunkPlacerType<?>, TrunkPlacerType<SpiritTreeTrunkPlacer>> SPIRIT_TREE_TRUNK =
            TRUNK_PLACERS.register("spirit_tree_trunk_placer",
                    () -> new TrunkPlacerType<>(SpiritTreeTrunkPlacer.CODEC));
    public static final DeferredHolder<FoliagePlacerType<?>, FoliagePlacerType<SpiritTreeFoliagePlacer>> SPIRIT_TREE_FOLIAGE =
            FOLIAGE_PLACERS.register("spirit_tree_foliage_placer",
                    () -> new FoliagePlacerType<>(SpiritTreeFoliagePlacer.CODEC));

    private ModSpiritTreePlacers() {}
}
