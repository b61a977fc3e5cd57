// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.level.block.entity;

/** A container block entity that may be filled from a loot table (chests, barrels). */
public abstract class RandomizableContainerBlockEntity extends BaseContainerBlockEntity {
    protected RandomizableContainerBlockEntity(BlockEntityType<?> type, net.minecraft.core.BlockPos pos,
                                               net.minecraft.world.level.block.state.BlockState blockState) {
        super(type, pos, blockState);
    }

    /** The loot table still to be rolled into this container (null once rolled or when none). */
    private net.minecraft.resources.ResourceKey<net.minecraft.world.level.storage.loot.LootTable> lootTable;

    public net.minecraft.resources.ResourceKey<net.minecraft.world.level.storage.loot.LootTable> getLootTable() {
        return lootTable;
    }

    public void setLootTable(net.minecraft.resources.ResourceKey<net.minecraft.world.level.storage.loot.LootTable> lootTable) {
        this.lootTable = lootTable;
    }

    /** Nothing rolls the table here, so the seed is not kept. */
    public void setLootTableSeed(long lootTableSeed) {
    }
}
