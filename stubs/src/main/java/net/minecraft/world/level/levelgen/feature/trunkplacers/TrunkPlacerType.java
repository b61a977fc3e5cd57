// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.level.levelgen.feature.trunkplacers;

import com.mojang.serialization.MapCodec;

/** A registered trunk placer kind: the codec its data is read with. */
public class TrunkPlacerType<P extends TrunkPlacer> {
    private final MapCodec<P> codec;

    public TrunkPlacerType(MapCodec<P> codec) {
        this.codec = codec;
    }

    public MapCodec<P> codec() {
        return codec;
    }
}
