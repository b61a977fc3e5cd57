// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import org.jspecify.annotations.Nullable;

/** Extra state at one block position: its type, position, block state and level, and NeoForge's persistent data. */
public abstract class BlockEntity {
    private final BlockEntityType<?> type;
    protected final BlockPos worldPosition;
    protected @Nullable Level level;
    private BlockState blockState;
    private boolean remove;
    private final CompoundTag persistentData = new CompoundTag();

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState blockState) {
        this.type = type;
        this.worldPosition = pos.immutable();
        this.blockState = blockState;
    }

    public BlockEntityType<?> getType() { return type; }

    public BlockPos getBlockPos() { return worldPosition; }

    public @Nullable Level getLevel() { return level; }

    /** Called by the level when the block entity is put into it. */
    public void setLevel(Level level) { this.level = level; }

    public BlockState getBlockState() { return blockState; }

    /** Called by the level when the block at this position changes state but keeps this block entity. */
    public void setBlockState(BlockState blockState) { this.blockState = blockState; }

    /** Marks the block entity as needing a save; the stand-in saves on demand, so nothing else happens. */
    public void setChanged() {
    }

    protected static void setChanged(Level level, BlockPos pos, BlockState state) {
    }

    public boolean isRemoved() { return remove; }

    public void setRemoved() { this.remove = true; }

    public CompoundTag getPersistentData() { return persistentData; }

    protected void loadAdditional(ValueInput input) {
    }

    /** Loads only the block entity's own saved fields. */
    public final void loadCustomOnly(ValueInput input) { loadAdditional(input); }

    protected void saveAdditional(ValueOutput output) {
    }
}
