/*
 * A purely decorative block: its only override narrows the outline to a thin upright panel, and
 * placement, collision and interaction are otherwise the plain block defaults.
 */
package com.jalvilix.martialarts.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A thin carved lattice screen for temple walls and windows; decorative. */
public class LatticePanelBlock extends Block {
    /**
     * Full width on x and full height, but only z 7 to 9 of 16, so the panel is 2 pixels thick and
     * always runs east to west; there is no facing property to turn it.
     */
    private static final VoxelShape SHAPE = Block.box(0.0, 0.0, 7.0, 16.0, 16.0, 9.0);

    public LatticePanelBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }
}
