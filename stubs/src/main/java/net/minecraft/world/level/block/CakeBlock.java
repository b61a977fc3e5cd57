// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.level.block;

public class CakeBlock extends Block {
    public static final net.minecraft.world.level.block.state.properties.IntegerProperty BITES =
            net.minecraft.world.level.block.state.properties.IntegerProperty.create("bites", 0, 6);

    public CakeBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(net.minecraft.world.level.block.state.StateDefinition.Builder<Block,
            net.minecraft.world.level.block.state.BlockState> builder) {
        builder.add(BITES);
    }
}
