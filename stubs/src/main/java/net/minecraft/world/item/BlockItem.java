// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.EventHooks;

/** An item that places its block where it is used. */
public class BlockItem extends Item {
    private final Block block;
    private final boolean blockDescription;

    public BlockItem(Block block, Item.Properties properties) {
        super(properties);
        this.block = block;
        this.blockDescription = properties.blockDescription;
        BY_BLOCK.put(block, this);
    }

    public Block getBlock() { return block; }

    @Override
    public String getDescriptionId() { return blockDescription ? block.getDescriptionId() : super.getDescriptionId(); }

    @Override
    public InteractionResult useOn(UseOnContext context) { return place(new BlockPlaceContext(context)); }

    /**
     * Places the block if the spot can take it and it can survive there; BlockEvent.EntityPlaceEvent
     * may undo it; then one item is used up.
     */
    public InteractionResult place(BlockPlaceContext context) {
        if (!context.canPlace()) return InteractionResult.FAIL;
        BlockState state = block.getStateForPlacement(context);
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        BlockSnapshot replaced = BlockSnapshot.create(level.dimension(), level, pos);
        if (state == null || !state.canSurvive(level, pos) || !placeBlock(context, state)) return InteractionResult.FAIL;
        if (EventHooks.onBlockPlace(context.getPlayer(), replaced, context.getClickedFace())) {
            replaced.restore();
            return InteractionResult.FAIL;
        }
        BlockState placed = level.getBlockState(pos);
        ItemStack stack = context.getItemInHand();
        if (placed.is(block)) block.setPlacedBy(level, pos, placed, context.getPlayer(), stack);
        stack.consume(1, context.getPlayer());
        return InteractionResult.SUCCESS;
    }

    protected boolean placeBlock(BlockPlaceContext context, BlockState state) {
        return context.getLevel().setBlock(context.getClickedPos(), state, Block.UPDATE_ALL);
    }
}
