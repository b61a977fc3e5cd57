// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.level.levelgen.feature.trunkplacers;

import com.mojang.datafixers.Products;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelSimulatedReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.configurations.TreeConfiguration;
import net.minecraft.world.level.levelgen.feature.foliageplacers.FoliagePlacer;

/** Lays out a tree's logs. */
public abstract class TrunkPlacer {
    /** A trunk placer as data: "type" names its registered TrunkPlacerType, whose codec reads the other fields. */
    public static final Codec<TrunkPlacer> CODEC = BuiltInRegistries.registry(Registries.TRUNK_PLACER_TYPE).byNameCodec()
            .dispatch(TrunkPlacer::type, TrunkPlacerType::codec);

    protected final int baseHeight;
    protected final int heightRandA;
    protected final int heightRandB;

    public TrunkPlacer(int baseHeight, int heightRandA, int heightRandB) {
        this.baseHeight = baseHeight;
        this.heightRandA = heightRandA;
        this.heightRandB = heightRandB;
    }

    /** The "base_height", "height_rand_a" and "height_rand_b" fields every trunk placer codec starts with. */
    protected static <P extends TrunkPlacer> Products.P3<P, Integer, Integer, Integer> trunkPlacerParts(
            RecordCodecBuilder.Instance<P> instance) {
        return instance.group(
                Codec.intRange(0, 32).fieldOf("base_height").forGetter(placer -> placer.baseHeight),
                Codec.intRange(0, 24).fieldOf("height_rand_a").forGetter(placer -> placer.heightRandA),
                Codec.intRange(0, 24).fieldOf("height_rand_b").forGetter(placer -> placer.heightRandB));
    }

    protected abstract TrunkPlacerType<?> type();

    /** One tree's height: the base height, plus up to height_rand_a, plus up to height_rand_b. */
    public int getTreeHeight(RandomSource random) {
        return baseHeight + random.nextInt(heightRandA + 1) + random.nextInt(heightRandB + 1);
    }

    /** Places the logs and returns where foliage goes. */
    public abstract List<FoliagePlacer.FoliageAttachment> placeTrunk(LevelSimulatedReader level, BiConsumer<BlockPos, BlockState> trunkSetter,
            RandomSource random, int treeHeight, BlockPos origin, TreeConfiguration config);

    /** True when a log was placed: the trunk provider's block, where there is air. */
    protected boolean placeLog(LevelSimulatedReader level, BiConsumer<BlockPos, BlockState> trunkSetter, RandomSource random,
                               BlockPos pos, TreeConfiguration config) {
        return placeLog(level, trunkSetter, random, pos, config, Function.identity());
    }

    protected boolean placeLog(LevelSimulatedReader level, BiConsumer<BlockPos, BlockState> trunkSetter, RandomSource random,
                               BlockPos pos, TreeConfiguration config, Function<BlockState, BlockState> propertySetter) {
        if (!level.isStateAtPosition(pos, BlockState::isAir)) return false;
        trunkSetter.accept(pos, propertySetter.apply(config.trunkProvider.getState(random, pos)));
        return true;
    }

    /** Puts the below-trunk provider's block under the trunk. */
    protected void placeBelowTrunkBlock(LevelSimulatedReader level, BiConsumer<BlockPos, BlockState> trunkSetter,
                                        RandomSource random, BlockPos pos, TreeConfiguration config) {
        trunkSetter.accept(pos, config.belowTrunkProvider.getState(random, pos));
    }
}
