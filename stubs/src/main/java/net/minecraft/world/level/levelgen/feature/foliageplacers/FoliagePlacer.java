// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.level.levelgen.feature.foliageplacers;

import com.mojang.datafixers.Products;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.util.RandomSource;
import net.minecraft.util.valueproviders.IntProvider;
import net.minecraft.world.level.LevelSimulatedReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.configurations.TreeConfiguration;

/** Lays out a tree's leaves. */
public abstract class FoliagePlacer {
    /** A foliage placer as data: "type" names its registered FoliagePlacerType, whose codec reads the other fields. */
    public static final Codec<FoliagePlacer> CODEC = BuiltInRegistries.registry(Registries.FOLIAGE_PLACER_TYPE).byNameCodec()
            .dispatch(FoliagePlacer::type, FoliagePlacerType::codec);

    protected final IntProvider radius;
    protected final IntProvider offset;

    public FoliagePlacer(IntProvider radius, IntProvider offset) {
        this.radius = radius;
        this.offset = offset;
    }

    /** The "radius" and "offset" fields every foliage placer codec starts with. */
    protected static <P extends FoliagePlacer> Products.P2<P, IntProvider, IntProvider> foliagePlacerParts(
            RecordCodecBuilder.Instance<P> instance) {
        return instance.group(
                IntProvider.CODEC.fieldOf("radius").forGetter(placer -> placer.radius),
                IntProvider.CODEC.fieldOf("offset").forGetter(placer -> placer.offset));
    }

    protected abstract FoliagePlacerType<?> type();

    /** The foliage at one attachment, with the leaf radius and offset drawn from their providers. */
    public void createFoliage(LevelSimulatedReader level, FoliageSetter foliageSetter, RandomSource random, TreeConfiguration config,
                              int treeHeight, FoliageAttachment foliageAttachment, int foliageHeight) {
        createFoliage(level, foliageSetter, random, config, treeHeight, foliageAttachment, foliageHeight,
                radius.sample(random), offset.sample(random));
    }

    protected abstract void createFoliage(LevelSimulatedReader level, FoliageSetter foliageSetter, RandomSource random,
                                          TreeConfiguration config, int treeHeight, FoliageAttachment foliageAttachment,
                                          int foliageHeight, int leafRadius, int offset);

    public abstract int foliageHeight(RandomSource random, int treeHeight, TreeConfiguration config);

    /** dx and dz are absolute offsets from the row's center. */
    protected abstract boolean shouldSkipLocation(RandomSource random, int dx, int y, int dz, int currentRadius,
                                                  boolean doubleTrunk);

    /** Places one square row of leaves of the radius at height y above the center: the foliage provider's block, where there is air. */
    protected void placeLeavesRow(LevelSimulatedReader level, FoliageSetter foliageSetter, RandomSource random,
                                  TreeConfiguration config, BlockPos center, int radius, int y, boolean doubleTrunk) {
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                BlockPos pos = center.offset(dx, y, dz);
                if (!shouldSkipLocation(random, Math.abs(dx), y, Math.abs(dz), radius, doubleTrunk) && level.isStateAtPosition(pos, BlockState::isAir)) {
                    foliageSetter.set(pos, config.foliageProvider.getState(random, pos));
                }
            }
        }
    }

    /** Where leaves are set. */
    public interface FoliageSetter {
        void set(BlockPos pos, BlockState state);
    }

    /** A point where the trunk wants foliage, with the radius change the trunk asks for there. */
    public static class FoliageAttachment {
        private final BlockPos pos;
        private final int radiusOffset;
        private final boolean doubleTrunk;

        public FoliageAttachment(BlockPos pos, int radiusOffset, boolean doubleTrunk) {
            this.pos = pos;
            this.radiusOffset = radiusOffset;
            this.doubleTrunk = doubleTrunk;
        }

        public BlockPos pos() {
            return pos;
        }

        public int radiusOffset() {
            return radiusOffset;
        }
    }
}
