// Stand-in for NeoForge (not served here): only the members this mod calls.
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.Unpooled;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Records each payload type's codec and handler, per direction. deliver() is the in-process wire:
 * it encodes the payload, decodes a copy and hands the copy to the registered handler.
 */
public class PayloadRegistrar {
    private record Registration<T extends CustomPacketPayload>(StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            BiConsumer<T, IPayloadContext> handler) {
    }

    private static final Map<CustomPacketPayload.Type<?>, Registration<?>> TO_SERVER = new HashMap<>();
    private static final Map<CustomPacketPayload.Type<?>, Registration<?>> TO_CLIENT = new HashMap<>();
    /** Both ends run the same code here, so the network version is never compared. */
    public PayloadRegistrar(String version) {
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, BiConsumer<T, IPayloadContext> handler) {
        add(TO_SERVER, type, new Registration<>(codec, handler));
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, BiConsumer<T, IPayloadContext> handler) {
        add(TO_CLIENT, type, new Registration<>(codec, handler));
        return this;
    }

    private static void add(Map<CustomPacketPayload.Type<?>, Registration<?>> map, CustomPacketPayload.Type<?> type,
            Registration<?> registration) {
        if (map.putIfAbsent(type, registration) != null) throw new IllegalStateException("Payload registered twice: " + type.id());
    }

    /** Every payload type registered for the direction. */
    public static int count(boolean toServer) {
        return (toServer ? TO_SERVER : TO_CLIENT).size();
    }

    /** Sends the payload over the in-process wire and hands the copy to the registered handler. */
    public static <T extends CustomPacketPayload> void deliver(T payload, boolean toServer, Player player) {
        registration(payload, toServer).handler().accept(roundTrip(payload, toServer), new IPayloadContext() {
            @Override
            public Player player() {
                return player;
            }

            @Override
            public void enqueueWork(Runnable task) {
                task.run();
            }
        });
    }

    /** Encodes the payload with its registered codec and decodes a copy (all bytes must be read). */
    public static <T extends CustomPacketPayload> T roundTrip(T payload, boolean toServer) {
        StreamCodec<? super RegistryFriendlyByteBuf, T> codec = registration(payload, toServer).codec();
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
        try {
            codec.encode(buf, payload);
            T copy = codec.decode(buf);
            if (buf.isReadable()) {
                throw new IllegalStateException("Payload " + payload.type().id() + " left " + buf.readableBytes() + " bytes unread");
            }
            return copy;
        } finally {
            buf.release();
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> Registration<T> registration(T payload, boolean toServer) {
        Registration<T> registration = (Registration<T>) (toServer ? TO_SERVER : TO_CLIENT).get(payload.type());
        if (registration == null) {
            throw new IllegalStateException("No " + (toServer ? "server" : "client") + "-bound payload registered as " + payload.type().id());
        }
        return registration;
    }
}
