// Stand-in for the Minecraft host (not served here): only the members the stand-in's tree placement calls.
package net.minecraft.world.level.levelgen.feature.stateproviders;

import com.mojang.serialization.Codec;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

/** The block a feature places somewhere; data here gives simple_state_provider only: one "state" everywhere. */
public class BlockStateProvider {
    public static final Codec<BlockStateProvider> CODEC = BlockState.CODEC.fieldOf("state").codec()
            .xmap(BlockStateProvider::new, provider -> provider.state);

    private final BlockState state;

    private BlockStateProvider(BlockState state) {
        this.state = state;
    }

    public BlockState getState(RandomSource random, BlockPos pos) {
        return state;
    }
}
