// Stand-in for NeoForge (not served here): only the members this mod calls.
package net.neoforged.neoforge.common;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;

/** Where the host asks mods before it acts. */
public class CommonHooks {
    /** Whether a crop may grow this tick; the mod listens to no crop event, so the crop's own roll decides. */
    public static boolean canCropGrow(Level level, BlockPos pos, BlockState state, boolean defaultResult) {
        return defaultResult;
    }

    /** A crop grew (no listener in the mod). */
    public static void fireCropGrowPost(Level level, BlockPos pos, BlockState state) {
    }
    /** Posts a BreakBlockEvent for the player breaking the block; the caller checks isCanceled(). */
    public static BreakBlockEvent fireBlockBreak(Level level, GameType gameType, ServerPlayer player, BlockPos pos, BlockState state) {
        return NeoForge.EVENT_BUS.post(new BreakBlockEvent(level, pos, state, player));
    }
}
