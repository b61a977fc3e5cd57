// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** The players logged in to a server. */
public class PlayerList {
    private final List<ServerPlayer> players = new ArrayList<>();

    /** Logs the player in: adds it to the list and to its level. */
    public void placeNewPlayer(ServerPlayer player) {
        players.add(player);
        player.level().addFreshEntity(player);
    }

    public List<ServerPlayer> getPlayers() { return players; }

    public ServerPlayer getPlayer(UUID uuid) {
        for (ServerPlayer player : players) if (player.getUUID().equals(uuid)) return player;
        return null;
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer player : players) if (player.getScoreboardName().equalsIgnoreCase(name)) return player;
        return null;
    }

    public void broadcastSystemMessage(Component message, boolean overlay) {
        for (ServerPlayer player : players) player.sendSystemMessage(message, overlay);
    }

    public int getViewDistance() { return 10; }
}
