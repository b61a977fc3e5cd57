// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/** The players logged in to a server. */
public class PlayerList {
    private final List<ServerPlayer> players = new ArrayList<>();

    /** Logs the player in: adds it to the list and to its level. */
    public void placeNewPlayer(ServerPlayer player) {
        players.add(player);
        player.level().addFreshEntity(player);
    }

    /**
     * Respawns a dead player: a new player for the same profile at the overworld's spawn, carrying
     * the data attachments marked copyOnDeath, then PlayerRespawnEvent.
     */
    public ServerPlayer respawn(ServerPlayer dead) {
        ServerLevel level = dead.level().getServer().overworld();
        ServerPlayer fresh = new ServerPlayer(level.getServer(), level, dead.getGameProfile(), ClientInformation.createDefault());
        dead.attachmentMap().forEach((type, value) -> {
            if (type.isCopiedOnDeath()) fresh.attachmentMap().put(type, value);
        });
        BlockPos spawn = level.getRespawnData().pos();
        fresh.setPos(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5);
        players.remove(dead);
        placeNewPlayer(fresh);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(fresh));
        return fresh;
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
