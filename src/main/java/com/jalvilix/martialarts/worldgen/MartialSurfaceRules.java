/*
 * Builds the surface block rules for three of the mod's biomes and hands them to TerraBlender as a
 * rule builder. The biome holder lookup comes into build, which creates block-state sources and 2D
 * noise bands, then nests them into ordered sequences. In each sequence the first rule whose
 * conditions hold places the block. Each biome sets its top floor block and the blocks just
 * beneath it. Steepness and noise decide between rock, soil and accent blocks.
 */
package com.jalvilix.martialarts.worldgen;

import com.jalvilix.martialarts.block.ModBlocks;

import net.minecraft.core.HolderGetter;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Noises;
import net.minecraft.world.level.levelgen.SurfaceRules;
import net.minecraft.world.level.levelgen.VerticalAnchor;

import terrablender.api.SurfaceRuleManager;

public class MartialSurfaceRules {
    /**
     * TerraBlender calls the returned builder with the biome lookup, so the rule tree is built
     * only then and not when this method runs.
     */
    public static SurfaceRuleManager.RuleBuilder rules() {
        return MartialSurfaceRules::build;
    }

    /**
     * Returns one top-level sequence. A column outside the three biomes matches none of its rules,
     * so it gets no block from here.
     */
    private static SurfaceRules.RuleSource build(HolderGetter<Biome> biomes) {
        SurfaceRules.RuleSource cloudstone = SurfaceRules.state(ModBlocks.CLOUDSTONE.get().defaultBlockState());
        SurfaceRules.RuleSource grass = SurfaceRules.state(Blocks.GRASS_BLOCK.defaultBlockState());
        SurfaceRules.RuleSource dirt = SurfaceRules.state(Blocks.DIRT.defaultBlockState());
        SurfaceRules.RuleSource moss = SurfaceRules.state(Blocks.MOSS_BLOCK.defaultBlockState());
        SurfaceRules.RuleSource stone = SurfaceRules.state(Blocks.STONE.defaultBlockState());
        SurfaceRules.RuleSource calcite = SurfaceRules.state(Blocks.CALCITE.defaultBlockState());
        SurfaceRules.RuleSource snow = SurfaceRules.state(Blocks.SNOW_BLOCK.defaultBlockState());
        SurfaceRules.RuleSource packedIce = SurfaceRules.state(Blocks.PACKED_ICE.defaultBlockState());
        SurfaceRules.RuleSource coarseDirt = SurfaceRules.state(Blocks.COARSE_DIRT.defaultBlockState());
        SurfaceRules.RuleSource basalt = SurfaceRules.state(Blocks.BASALT.defaultBlockState());
        SurfaceRules.RuleSource blackstone = SurfaceRules.state(Blocks.BLACKSTONE.defaultBlockState());
        SurfaceRules.RuleSource tuff = SurfaceRules.state(Blocks.TUFF.defaultBlockState());
        // A noise band only matches when the sampled value lies between the two bounds. This band
        // spans just 0.025 around zero, so it yields thin, scattered seams.
        SurfaceRules.ConditionSource sparseSpiritSeam = SurfaceRules.noiseCondition2d(Noises.CALCITE, -0.0125D, 0.0125D);
        // This band runs from -0.55 to -0.15. Spirit Peaks reuses it twice: calcite on steep floor
        // and moss on flat floor, so the same noise patches show up on both kinds of slope.
        SurfaceRules.ConditionSource jadeTerrace = SurfaceRules.noiseCondition2d(Noises.SURFACE, -0.55D, -0.15D);
        SurfaceRules.ConditionSource frostShelf = SurfaceRules.noiseCondition2d(Noises.POWDER_SNOW, -0.2D, 0.05D);
        SurfaceRules.ConditionSource blueIceSeam = SurfaceRules.noiseCondition2d(Noises.ICE, -0.035D, 0.035D);
        // Ashen Ridge reuses this band twice: tuff on the floor and blackstone beneath it, so each
        // patch shows a tuff crust over blackstone.
        SurfaceRules.ConditionSource volcanicBand = SurfaceRules.noiseCondition2d(Noises.BADLANDS_SURFACE, -0.3D, 0.1D);

        // Order inside each sequence decides ties. On a steep Spirit Peaks floor where the seam
        // and terrace bands both match, cloudstone wins because its rule comes first. On
        // Cloudpiercer flat ground, the height check comes before frostShelf. Floor at y 120 is
        // always snow. Floor at y 100 is snow only inside the frostShelf band, and grass
        // elsewhere. Blocks that are neither floor nor just under it get nothing from these rules.
        return SurfaceRules.sequence(
                SurfaceRules.ifTrue(SurfaceRules.isBiome(biomes, MartialBiomes.SPIRIT_PEAKS),
                        SurfaceRules.sequence(
                                SurfaceRules.ifTrue(SurfaceRules.ON_FLOOR,
                                        SurfaceRules.sequence(
                                                SurfaceRules.ifTrue(SurfaceRules.steep(),
                                                        SurfaceRules.sequence(
                                                                SurfaceRules.ifTrue(sparseSpiritSeam, cloudstone),
                                                                SurfaceRules.ifTrue(jadeTerrace, calcite),
                                                                stone)),
                                                SurfaceRules.ifTrue(jadeTerrace, moss),
                                                grass)),
                                SurfaceRules.ifTrue(SurfaceRules.UNDER_FLOOR,
                                        SurfaceRules.sequence(
                                                SurfaceRules.ifTrue(SurfaceRules.steep(), stone),
                                                dirt)))),
                SurfaceRules.ifTrue(SurfaceRules.isBiome(biomes, MartialBiomes.CLOUDPIERCER),
                        SurfaceRules.sequence(
                                SurfaceRules.ifTrue(SurfaceRules.ON_FLOOR,
                                        SurfaceRules.sequence(
                                                SurfaceRules.ifTrue(SurfaceRules.steep(),
                                                        SurfaceRules.sequence(
                                                                SurfaceRules.ifTrue(blueIceSeam, packedIce),
                                                                SurfaceRules.ifTrue(sparseSpiritSeam, calcite),
                                                                stone)),
                                                // Flat ground from y=118 upward is always snow-capped
                                                SurfaceRules.ifTrue(SurfaceRules.yBlockCheck(VerticalAnchor.absolute(118), 0), snow),
                                                SurfaceRules.ifTrue(frostShelf, snow),
                                                grass)),
                                SurfaceRules.ifTrue(SurfaceRules.UNDER_FLOOR,
                                        SurfaceRules.sequence(
                                                SurfaceRules.ifTrue(SurfaceRules.steep(), stone),
                                                dirt)))),
                SurfaceRules.ifTrue(SurfaceRules.isBiome(biomes, MartialBiomes.ASHEN_RIDGE),
                        SurfaceRules.sequence(
                                SurfaceRules.ifTrue(SurfaceRules.ON_FLOOR,
                                        SurfaceRules.sequence(
                                                SurfaceRules.ifTrue(SurfaceRules.steep(), basalt),
                                                SurfaceRules.ifTrue(volcanicBand, tuff),
                                                coarseDirt)),
                                SurfaceRules.ifTrue(SurfaceRules.UNDER_FLOOR,
                                        SurfaceRules.sequence(
                                                SurfaceRules.ifTrue(SurfaceRules.steep(), basalt),
                                                SurfaceRules.ifTrue(volcanicBand, blackstone),
                                                tuff)))));
    }
}
