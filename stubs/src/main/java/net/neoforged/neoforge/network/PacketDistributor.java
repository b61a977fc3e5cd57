// Stand-in for NeoForge (not served here): only the members this mod calls.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Sends payloads from the server. The player whose client runs in this process (launcher
 * --client) gets them handled by the client's registered handler; for any other player the
 * payload still makes the encode/decode round trip and is printed.
 */
public class PacketDistributor {
    private static ServerPlayer clientPlayer;

    /** Stand-in plumbing: the player whose client runs in this process (null: none). */
    public static void connectClient(ServerPlayer player) {
        clientPlayer = player;
    }

    public static ServerPlayer connectedClient() {
        return clientPlayer;
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... more) {
        send(player, payload);
        for (CustomPacketPayload next : more) send(player, next);
    }

    private static void send(ServerPlayer player, CustomPacketPayload payload) {
        if (player == clientPlayer) {
            PayloadRegistrar.deliver(payload, false, player);
        } else {
            PayloadRegistrar.roundTrip(payload, false);
            System.out.println("[payload to " + player.getScoreboardName() + "] " + payload.type().id());
        }
    }
}
