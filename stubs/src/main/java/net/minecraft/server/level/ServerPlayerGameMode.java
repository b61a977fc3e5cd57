// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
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

    /** Breaks the block as the player would: it becomes air (no drops in the stand-in). */
    public boolean destroyBlock(BlockPos pos) {
        return player.level().destroyBlock(pos, false, player);
    }
}
