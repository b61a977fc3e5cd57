// Stand-in for NeoForge (not served here): only the members this mod calls.
package net.neoforged.neoforge.client.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Sends payloads from the in-process client to the server's handler, as the connected player. */
public class ClientPacketDistributor {
    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... more) {
        if (PacketDistributor.connectedClient() == null) throw new IllegalStateException("No client is connected");
        PayloadRegistrar.deliver(payload, true, PacketDistributor.connectedClient());
        for (CustomPacketPayload next : more) PayloadRegistrar.deliver(next, true, PacketDistributor.connectedClient());
    }
}
