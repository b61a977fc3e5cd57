// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.level.levelgen.feature.foliageplacers;

import com.mojang.serialization.MapCodec;

/** A registered foliage placer kind: the codec its data is read with. */
public class FoliagePlacerType<P extends FoliagePlacer> {
    private final MapCodec<P> codec;

    public FoliagePlacerType(MapCodec<P> codec) {
        this.codec = codec;
    }

    public MapCodec<P> codec() {
        return codec;
    }
}
