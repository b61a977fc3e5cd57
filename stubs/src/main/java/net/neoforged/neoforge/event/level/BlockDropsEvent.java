// Stand-in for NeoForge (not served here): only the members this mod calls.
package net.neoforged.neoforge.event.level;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.ICancellableEvent;
import org.jspecify.annotations.Nullable;

/** A broken block is about to drop its items; cancelling drops nothing. */
public class BlockDropsEvent extends BlockEvent implements ICancellableEvent {
    private final @Nullable BlockEntity blockEntity;
    private final @Nullable Entity breaker;
    private final ItemStack tool;

    public BlockDropsEvent(ServerLevel level, BlockPos pos, BlockState state, @Nullable BlockEntity blockEntity,
                           @Nullable Entity breaker, ItemStack tool) {
        super(level, pos, state);
        this.blockEntity = blockEntity;
        this.breaker = breaker;
        this.tool = tool;
    }

    public @Nullable BlockEntity getBlockEntity() { return blockEntity; }

    public @Nullable Entity getBreaker() { return breaker; }

    public ItemStack getTool() { return tool; }
}
