// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.level.block;

public class CakeBlock extends Block {
    public static final net.minecraft.world.level.block.state.properties.IntegerProperty BITES =
            net.minecraft.world.level.block.state.properties.IntegerProperty.create("bites", 0, 6);

    public CakeBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** A bite: a player who may eat takes a slice (the last one takes the cake away), 2 food and 0.4 saturation. */
    @Override
    protected net.minecraft.world.InteractionResult useWithoutItem(net.minecraft.world.level.block.state.BlockState state,
            net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, net.minecraft.world.entity.player.Player player,
            net.minecraft.world.phys.BlockHitResult hit) {
        if (player.getFoodData().getFoodLevel() >= 20 && !player.getAbilities().invulnerable) return net.minecraft.world.InteractionResult.PASS;
        int bites = state.getValue(BITES);
        level.setBlock(pos, bites < 6 ? state.setValue(BITES, bites + 1) : Blocks.AIR.defaultBlockState(), UPDATE_ALL);
        player.getFoodData().eat(new net.minecraft.world.food.FoodProperties(2, 0.4F, false));
        return net.minecraft.world.InteractionResult.SUCCESS;
    }

    @Override
    protected void createBlockStateDefinition(net.minecraft.world.level.block.state.StateDefinition.Builder<Block,
            net.minecraft.world.level.block.state.BlockState> builder) {
        builder.add(BITES);
    }
}
