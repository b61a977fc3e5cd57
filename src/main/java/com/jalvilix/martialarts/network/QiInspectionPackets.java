/*
 * Registers and defines the Qi inspection payloads. Two client-to-server requests (an on/off
 * toggle and a focused-entity health query) are queued with enqueueWork and passed to
 * QiInspectionService, but only when the sender is a ServerPlayer. Two server-to-client syncs are
 * handed straight to ClientHooks together with their context. The codecs are hand-written, so each
 * decode must read fields in exactly the order encode writes them. The compact constructors clamp
 * every number and bound the string, so decoded packets get the same cleanup as ones built on the
 * server.
 */
package com.jalvilix.martialarts.network;

import com.jalvilix.martialarts.client.ClientHooks;
import com.jalvilix.martialarts.core.QiInspectionService;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class QiInspectionPackets {

    /**
     * Character limit for Sync.registryId, used by writeUtf, readUtf and the truncation in the
     * constructor. Truncation happens first, so encode never sees a longer string.
     */
    private static final int MAX_REGISTRY_ID = 192;

    private QiInspectionPackets() {
    }

    public static void register(PayloadRegistrar registrar) {
        // enqueueWork defers the service call to the main thread. The instanceof check skips the
        // handler when the context has no ServerPlayer.
        registrar.playToServer(Request.TYPE, Request.CODEC, (payload, context) -> context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                QiInspectionService.handle(player, payload.enabled());
            }
        }));
        registrar.playToServer(FocusedHealthRequest.TYPE, FocusedHealthRequest.CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    if (context.player() instanceof ServerPlayer player) {
                        QiInspectionService.handleFocusedHealth(player, payload.entityId());
                    }
                }));
        // The client handlers receive the context and are not wrapped in enqueueWork here, so any
        // thread switching is left to ClientHooks.
        registrar.playToClient(Sync.TYPE, Sync.CODEC, (payload, context) ->
                ClientHooks.syncQiInspection(payload, context));
        registrar.playToClient(FocusedHealthSync.TYPE, FocusedHealthSync.CODEC, (payload, context) ->
                ClientHooks.syncQiSenseHealth(payload, context));
    }

    /**
     * NaN, infinities and negatives all become 0.0. For example, -3.5 gives 0.0, and 7.25 stays
     * 7.25.
     */
    private static double finiteNonNegative(double value) {
        return Double.isFinite(value) ? Math.max(0.0, value) : 0.0;
    }

    /**
     * Null gives an empty string. Truncation counts chars, so a 200-character id keeps its first
     * 192.
     */
    private static String bounded(String value, int maximum) {
        if (value == null) return "";
        return value.length() <= maximum ? value : value.substring(0, maximum);
    }

    /** Client to server: whether Qi inspection is enabled. */
    public record Request(boolean enabled) implements CustomPacketPayload {
        public static final Type<Request> TYPE = new Type<>(
                Identifier.fromNamespaceAndPath("martialarts", "qi_inspection_request"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Request> CODEC =
                new StreamCodec<>() {
                    // A single boolean, read back in the same position encode writes it.
                    @Override public Request decode(RegistryFriendlyByteBuf buffer) {
                        return new Request(buffer.readBoolean());
                    }
                    @Override public void encode(RegistryFriendlyByteBuf buffer, Request payload) {
                        buffer.writeBoolean(payload.enabled());
                    }
                };
        @Override public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Client to server: asks for the health of the focused entity. */
    public record FocusedHealthRequest(int entityId) implements CustomPacketPayload {
        public static final Type<FocusedHealthRequest> TYPE = new Type<>(
                Identifier.fromNamespaceAndPath("martialarts", "qi_sense_focused_health_request"));
        public static final StreamCodec<RegistryFriendlyByteBuf, FocusedHealthRequest> CODEC =
                new StreamCodec<>() {
                    @Override
                    public FocusedHealthRequest decode(RegistryFriendlyByteBuf buffer) {
                        // The entity id goes over the wire as a VarInt, and the only decode step
                        // is reading it back.
                        return new FocusedHealthRequest(buffer.readVarInt());
                    }

                    @Override
                    public void encode(RegistryFriendlyByteBuf buffer,
                                       FocusedHealthRequest payload) {
                        buffer.writeVarInt(payload.entityId());
                    }
                };

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * The server's reply to FocusedHealthRequest. healthKind reuses Sync.HEALTH and Sync.BODY.
     */
    public record FocusedHealthSync(int entityId, boolean valid, double currentHealth,
                                    double maximumHealth,
                                    int healthKind) implements CustomPacketPayload {
        public static final Type<FocusedHealthSync> TYPE = new Type<>(
                Identifier.fromNamespaceAndPath("martialarts", "qi_sense_focused_health_sync"));
        public static final StreamCodec<RegistryFriendlyByteBuf, FocusedHealthSync> CODEC =
                new StreamCodec<>() {
                    @Override
                    public FocusedHealthSync decode(RegistryFriendlyByteBuf buffer) {
                        // The read order (id, valid, current, maximum, kind) must match the write
                        // order below.
                        return new FocusedHealthSync(
                                buffer.readVarInt(),
                                buffer.readBoolean(),
                                buffer.readDouble(),
                                buffer.readDouble(),
                                buffer.readVarInt());
                    }

                    @Override
                    public void encode(RegistryFriendlyByteBuf buffer, FocusedHealthSync payload) {
                        buffer.writeVarInt(payload.entityId());
                        buffer.writeBoolean(payload.valid());
                        buffer.writeDouble(payload.currentHealth());
                        buffer.writeDouble(payload.maximumHealth());
                        buffer.writeVarInt(payload.healthKind());
                    }
                };

        public FocusedHealthSync {
            // Any id below -1 is raised to -1, so -1 is the lowest value that can arrive.
            entityId = Math.max(-1, entityId);
            // An invalid sync zeroes both values. The maximum then stays 0, so the else branch
            // keeps valid false.
            currentHealth = valid ? finiteNonNegative(currentHealth) : 0.0;
            maximumHealth = valid ? finiteNonNegative(maximumHealth) : 0.0;
            // For example, a valid sync with current 25 and maximum 20 stores 20. A valid sync
            // whose maximum is 0, negative or NaN becomes invalid with current 0.
            if (maximumHealth > 0.0) {
                currentHealth = Math.min(currentHealth, maximumHealth);
            } else {
                valid = false;
                currentHealth = 0.0;
            }
            // Any value other than BODY, including unknown codes, becomes HEALTH.
            healthKind = healthKind == Sync.BODY
                    ? Sync.BODY : Sync.HEALTH;
        }

        /**
         * Echoes the requested id so the reply can be tied to its request, with no health values.
         * The id still goes through the -1 floor.
         */
        public static FocusedHealthSync denied(int requestedEntityId) {
            return new FocusedHealthSync(requestedEntityId, false, 0.0, 0.0,
                    Sync.HEALTH);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Server to client: what the player is currently inspecting. */
    public record Sync(int kind,
                       int entityId,
                       String registryId,
                       double currentHealth,
                       double maximumHealth,
                       int healthKind,
                       int detailKind,
                       int detailValue
    ) implements CustomPacketPayload {
        /**
         * kind codes; a value outside NONE to ENTITY is replaced with NONE by the constructor.
         */
        public static final int NONE = 0;
        public static final int BLOCK = 1;
        public static final int ENTITY = 2;
        /**
         * healthKind codes, shared with FocusedHealthSync.
         */
        public static final int HEALTH = 0;
        public static final int BODY = 1;
        /**
         * detailKind codes; an unknown value is replaced with DETAIL_NONE.
         */
        public static final int DETAIL_NONE = 0;
        public static final int DETAIL_GROWTH = 1;
        public static final int DETAIL_LIT = 2;

        public static final Type<Sync> TYPE = new Type<>(
                Identifier.fromNamespaceAndPath("martialarts", "qi_inspection_sync"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Sync> CODEC =
                new StreamCodec<>() {
                    @Override public Sync decode(RegistryFriendlyByteBuf buffer) {
                        // Decode order must mirror encode: kind, entityId, registryId, the two
                        // healths, healthKind, detailKind, detailValue.
                        return new Sync(buffer.readVarInt(), buffer.readVarInt(),
                                buffer.readUtf(MAX_REGISTRY_ID), buffer.readDouble(),
                                buffer.readDouble(), buffer.readVarInt(), buffer.readVarInt(),
                                buffer.readVarInt());
                    }
                    @Override public void encode(RegistryFriendlyByteBuf buffer, Sync payload) {
                        buffer.writeVarInt(payload.kind());
                        buffer.writeVarInt(payload.entityId());
                        buffer.writeUtf(payload.registryId(), MAX_REGISTRY_ID);
                        buffer.writeDouble(payload.currentHealth());
                        buffer.writeDouble(payload.maximumHealth());
                        buffer.writeVarInt(payload.healthKind());
                        buffer.writeVarInt(payload.detailKind());
                        buffer.writeVarInt(payload.detailValue());
                    }
                };

        public Sync {
            // kind is normalized first because the entityId rule below depends on it. For example,
            // kind 5 becomes NONE and its entity id becomes -1.
            kind = kind >= NONE && kind <= ENTITY ? kind : NONE;
            // Only ENTITY keeps an id. BLOCK and NONE always carry -1.
            entityId = kind == ENTITY ? entityId : -1;
            registryId = bounded(registryId, MAX_REGISTRY_ID);
            currentHealth = finiteNonNegative(currentHealth);
            maximumHealth = finiteNonNegative(maximumHealth);
            // Unlike FocusedHealthSync, a zero maximum leaves currentHealth unclamped and changes
            // nothing else. For example, current 12 with maximum 0 stays 12.
            if (maximumHealth > 0.0) currentHealth = Math.min(currentHealth, maximumHealth);
            healthKind = healthKind == BODY ? BODY : HEALTH;
            detailKind = detailKind >= DETAIL_NONE && detailKind <= DETAIL_LIT
                    ? detailKind : DETAIL_NONE;
            // Clamped to 0..100 whatever detailKind is. For example, 150 gives 100 and -4 gives 0.
            detailValue = Math.max(0, Math.min(100, detailValue));
        }

        /**
         * The "nothing inspected" state: kind NONE, no entity, an empty id and all values at their
         * defaults.
         */
        public static Sync none() {
            return new Sync(NONE, -1, "", 0.0, 0.0, HEALTH, DETAIL_NONE, 0);
        }

        @Override public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
