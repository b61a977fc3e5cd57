// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.server.level;

import net.minecraft.world.entity.player.Input;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.GameType;

import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public final ServerPlayerGameMode gameMode;
    public ServerGamePacketListenerImpl connection;
    private final ClientInformation clientInformation;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile gameProfile,
            ClientInformation clientInformation) {
        super(level, gameProfile);
        this.server = server;
        this.clientInformation = clientInformation;
        this.gameMode = new ServerPlayerGameMode(this);
        GameType.SURVIVAL.updatePlayerAbilities(getAbilities());
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    /** The player as a command source; the stand-in's player hosts the game (cheats on), so it is an operator (4). */
    public net.minecraft.commands.CommandSourceStack createCommandSourceStack() {
        return new net.minecraft.commands.CommandSourceStack(this, level(), position(), 4);
    }

    @Override
    public GameType gameMode() {
        return gameMode.getGameModeForPlayer();
    }

    public ClientInformation clientInformation() {
        return clientInformation;
    }

    /** The view distance the client asked for; the stand-in's client asks for the server's. */
    public int requestedViewDistance() {
        return server.getPlayerList().getViewDistance();
    }

    public ChunkTrackingView getChunkTrackingView() {
        return new ChunkTrackingView(chunkPosition(), Math.min(requestedViewDistance(), server.getPlayerList().getViewDistance()));
    }

    /** The keys the client last reported holding; the stand-in's player holds none. */
    public Input getLastClientInput() {
        return Input.EMPTY;
    }

    /** Chat and action-bar messages are printed to the console. */
    public void sendSystemMessage(Component message, boolean overlay) {
        if (overlay) {
            sendOverlayMessage(message);
        } else {
            sendSystemMessage(message);
        }
    }

    public void sendOverlayMessage(Component message) {
        System.out.println("[to " + getScoreboardName() + " (action bar)] " + message.getString());
    }
}
