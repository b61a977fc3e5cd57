// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.level.levelgen.feature.foliageplacers;

import com.mojang.datafixers.Products;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.util.valueproviders.IntProvider;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.levelgen.feature.configurations.TreeConfiguration;

/** Lays out a tree's leaves. Trees are not generated here: the leaf helper places nothing. */
public abstract class FoliagePlacer {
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

    protected abstract void createFoliage(WorldGenLevel level, FoliageSetter foliageSetter, RandomSource random,
                                          TreeConfiguration config, int treeHeight, FoliageAttachment foliageAttachment,
                                          int foliageHeight, int leafRadius, int offset);

    public abstract int foliageHeight(RandomSource random, int treeHeight, TreeConfiguration config);

    /** dx and dz are absolute offsets from the row's center. */
    protected abstract boolean shouldSkipLocation(RandomSource random, int dx, int y, int dz, int currentRadius,
                                                  boolean doubleTrunk);

    /** Places one square row of leaves of the radius at height y above the center. */
    protected void placeLeavesRow(WorldGenLevel level, FoliageSetter foliageSetter, RandomSource random,
                                  TreeConfiguration config, BlockPos center, int radius, int y, boolean doubleTrunk) {
    }

    /** Where leaves are set. */
    public interface FoliageSetter {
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
