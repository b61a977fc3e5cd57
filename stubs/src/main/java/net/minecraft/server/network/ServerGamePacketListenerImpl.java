// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** A player's play connection; creating it attaches it to the player as player.connection. */
public class ServerGamePacketListenerImpl {
    private final Connection connection;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player,
            CommonListenerCookie cookie) {
        this.connection = connection;
        player.connection = this;
    }

    /** Nothing waits for the client to load here. */
    public void markClientLoaded() { }

    public boolean isAcceptingMessages() { return connection.isConnected(); }
}
