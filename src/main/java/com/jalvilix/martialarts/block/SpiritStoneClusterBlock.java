package com.jalvilix.martialarts.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * A grown block of spirit stone crystal, in four tiers (low, medium, high, top). It stores qi for
 * meditation: Cultivation's meditation scan counts nearby clusters as batteries by tier.
 */
public class SpiritStoneClusterBlock extends Block {
    public SpiritStoneClusterBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
