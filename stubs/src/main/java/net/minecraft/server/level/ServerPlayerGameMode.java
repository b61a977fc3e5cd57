// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockDropsEvent;
import net.minecraft.world.level.GameType;

/** The game mode of one server player, and block breaking on its behalf. */
public class ServerPlayerGameMode {
    private final ServerPlayer player;
    private GameType gameModeForPlayer = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    public GameType getGameModeForPlayer() {
        return gameModeForPlayer;
    }

    /**
     * Breaks the block as the player does: BreakBlockEvent may keep it; the block is removed; then,
     * outside creative and with a tool that harvests it, its drops pass BlockDropsEvent and lie as item entities.
     */
    public boolean destroyBlock(BlockPos pos) {
        ServerLevel level = player.level();
        BlockState state = level.getBlockState(pos);
        if (state.isAir() || CommonHooks.fireBlockBreak(level, gameModeForPlayer, player, pos, state).isCanceled()) {
            return false;
        }
        BlockEntity blockEntity = level.getBlockEntity(pos);
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        ItemStack tool = player.getMainHandItem();
        if (player.isCreative() || !state.canHarvestBlock(level, pos, player)) {
            return true;
        }
        List<ItemEntity> drops = new ArrayList<>();
        for (ItemStack drop : Block.getDrops(state, level, pos, blockEntity, player, tool)) {
            drops.add(new ItemEntity(level, pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D, drop));
        }
        if (!NeoForge.EVENT_BUS.post(new BlockDropsEvent(level, pos, state, blockEntity, player, tool)).isCanceled()) {
            drops.forEach(level::addFreshEntity);
        }
        return true;
    }
}
