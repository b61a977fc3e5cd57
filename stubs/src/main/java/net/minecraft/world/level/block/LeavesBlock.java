// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.level.block;

public abstract class LeavesBlock extends Block {
    protected LeavesBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
}
