/*
 * A stateless decorative block whose only override gives it an outline narrower and shorter than a
 * full cube; everything else is the plain block default.
 */
package com.jalvilix.martialarts.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** The ornament that caps a temple roof ridge; decorative, narrower than a full block. */
public class RoofFinialBlock extends Block {
    /**
     * Spans x and z from 3 to 13 and y from 0 to 14 of 16: a 10-pixel-square column two pixels
     * short of a full block, centred on its footprint.
     */
    private static final VoxelShape SHAPE = Block.box(3.0, 0.0, 3.0, 13.0, 14.0, 13.0);

    public RoofFinialBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }
}
