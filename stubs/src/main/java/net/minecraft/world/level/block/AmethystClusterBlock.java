// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.level.block;

public class AmethystClusterBlock extends Block {
    public AmethystClusterBlock(float height, float width, net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
}
