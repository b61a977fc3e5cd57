// Stand-in for NeoForge (not served here): only the members this mod calls.
package net.neoforged.neoforge.network;

import io.netty.buffer.Unpooled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.attachment.AttachmentSyncHandler;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.attachment.IAttachmentHolder;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Sends payloads from the server. The player whose client runs in this process (launcher
 * --client) gets them handled by the client's registered handler; for any other player the
 * payload still makes the encode/decode round trip and is printed.
 */
public class PacketDistributor {
    private static ServerPlayer clientPlayer;
    private static IAttachmentHolder clientSelf;

    /** Stand-in plumbing: the player whose client runs in this process (null: none). */
    public static void connectClient(ServerPlayer player) {
        connectClient(player, null);
    }

    /** As connectClient, with the client's own copy of that player, which synced attachments update. */
    public static void connectClient(ServerPlayer player, IAttachmentHolder clientCopy) {
        clientPlayer = player;
        clientSelf = clientCopy;
    }

    /**
     * Host plumbing for syncData: when the type's handler sends the holder's value to the connected
     * player, it makes the encode/decode round trip, and the client's copy of its own player takes it.
     */
    public static <T> void syncAttachment(IAttachmentHolder holder, AttachmentType<T> type) {
        AttachmentSyncHandler<T> handler = type.syncHandler();
        if (handler == null || clientPlayer == null || !handler.sendToPlayer(holder, clientPlayer)) return;
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
        try {
            handler.write(buf, holder.getData(type), false);
            IAttachmentHolder target = holder == clientPlayer && clientSelf != null ? clientSelf : holder;
            T copy = handler.read(target, buf, target.getExistingDataOrNull(type));
            if (target == clientSelf) clientSelf.setData(type, copy);
        } finally {
            buf.release();
        }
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
