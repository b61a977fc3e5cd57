// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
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
    private final Set<UUID> ops = new HashSet<>();

    /** Logs the player in: puts it at its level's spawn (the stand-in keeps no player's saved position), adds it to the list and to its level. */
    public void placeNewPlayer(ServerPlayer player) {
        BlockPos spawn = player.level().getRespawnData().pos();
        player.setPos(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5);
        players.add(player);
        player.level().addFreshEntity(player);
    }

    /**
     * Respawns a dead player: a new player for the same profile and connection at the overworld's
     * spawn, carrying the data attachments marked copyOnDeath, then PlayerRespawnEvent.
     */
    public ServerPlayer respawn(ServerPlayer dead) {
        ServerLevel level = dead.level().getServer().overworld();
        ServerPlayer fresh = new ServerPlayer(level.getServer(), level, dead.getGameProfile(), ClientInformation.createDefault());
        fresh.connection = dead.connection;
        dead.attachmentMap().forEach((type, value) -> {
            if (type.isCopiedOnDeath()) fresh.attachmentMap().put(type, value);
        });
        players.remove(dead);
        placeNewPlayer(fresh);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(fresh));
        return fresh;
    }

    public List<ServerPlayer> getPlayers() { return players; }

    /** Makes the player with that id an operator (the launcher does this for its own player). */
    public void op(UUID id) { ops.add(id); }

    public boolean isOp(UUID id) { return ops.contains(id); }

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
