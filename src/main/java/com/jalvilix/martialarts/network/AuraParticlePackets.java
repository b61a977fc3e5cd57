/*
 * Defines the payload that asks clients to show aura particles for an entity, and registers it so
 * received payloads are passed to ClientHooks.showAuraParticles. Visual normalizes its fields in
 * its constructor. The codec writes the four ints as var-ints in field order and reads them back
 * in the same order.
 */
package com.jalvilix.martialarts.network;

import com.jalvilix.martialarts.client.ClientHooks;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class AuraParticlePackets {
    /**
     * Kind codes carried in Visual.kind; any other value becomes AMBIENT.
     */
    public static final int AMBIENT = 0;
    public static final int SENSE_PULSE = 1;

    private AuraParticlePackets() {}

    public record Visual(int sourceEntityId, int rgb, int kind, int strength)
            implements CustomPacketPayload {
        public static final Type<Visual> TYPE = new Type<>(
                Identifier.fromNamespaceAndPath("martialarts", "aura_particle_visual"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Visual> CODEC =
                new StreamCodec<>() {
                    // Decoding goes through the canonical constructor, so received values are
                    // normalized too.
                    @Override public Visual decode(RegistryFriendlyByteBuf buffer) {
                        return new Visual(
                                buffer.readVarInt(), buffer.readVarInt(),
                                buffer.readVarInt(), buffer.readVarInt());
                    }

                    @Override
                    public void encode(RegistryFriendlyByteBuf buffer, Visual value) {
                        buffer.writeVarInt(value.sourceEntityId());
                        buffer.writeVarInt(value.rgb());
                        buffer.writeVarInt(value.kind());
                        buffer.writeVarInt(value.strength());
                    }
                };

        public Visual {
            // Keeps only the low 24 RGB bits, so 0xff112233 becomes 0x112233. Strength is clamped
            // to 0..400, so 500 becomes 400 and -3 becomes 0.
            rgb &= 0xffffff;
            kind = kind == SENSE_PULSE ? SENSE_PULSE : AMBIENT;
            strength = Math.max(0, Math.min(400, strength));
        }

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public static void register(PayloadRegistrar registrar) {
        registrar.playToClient(
                Visual.TYPE, Visual.CODEC,
                (payload, context) -> ClientHooks.showAuraParticles(payload, context));
    }
}
