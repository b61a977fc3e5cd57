// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.level.levelgen.feature.configurations;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.world.level.levelgen.feature.foliageplacers.FoliagePlacer;
import net.minecraft.world.level.levelgen.feature.stateproviders.BlockStateProvider;
import net.minecraft.world.level.levelgen.feature.trunkplacers.TrunkPlacer;

/** A tree feature's settings, read from data: its blocks and the placers that lay them out (size and decorators are not read). */
public class TreeConfiguration {
    /**
     * Minecraft's tree codec also reads root_placer, ignore_vines and force_dirt; this one reads
     * only these five fields and ignores any other keys.
     */
    public static final Codec<TreeConfiguration> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            BlockStateProvider.CODEC.fieldOf("trunk_provider").forGetter(config -> config.trunkProvider),
            TrunkPlacer.CODEC.fieldOf("trunk_placer").forGetter(config -> config.trunkPlacer),
            BlockStateProvider.CODEC.fieldOf("foliage_provider").forGetter(config -> config.foliageProvider),
            FoliagePlacer.CODEC.fieldOf("foliage_placer").forGetter(config -> config.foliagePlacer),
            BlockStateProvider.CODEC.fieldOf("below_trunk_provider").forGetter(config -> config.belowTrunkProvider)
    ).apply(instance, TreeConfiguration::new));

    public final BlockStateProvider trunkProvider;
    public final TrunkPlacer trunkPlacer;
    public final BlockStateProvider foliageProvider;
    public final FoliagePlacer foliagePlacer;
    public final BlockStateProvider belowTrunkProvider;

    private TreeConfiguration(BlockStateProvider trunkProvider, TrunkPlacer trunkPlacer, BlockStateProvider foliageProvider,
                              FoliagePlacer foliagePlacer, BlockStateProvider belowTrunkProvider) {
        this.trunkProvider = trunkProvider;
        this.trunkPlacer = trunkPlacer;
        this.foliageProvider = foliageProvider;
        this.foliagePlacer = foliagePlacer;
        this.belowTrunkProvider = belowTrunkProvider;
    }
}
