// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.network.protocol.common.custom;

import net.minecraft.resources.Identifier;

/** A payload sent between client and server, known by its type's id. */
public interface CustomPacketPayload {
    Type<? extends CustomPacketPayload> type();

    record Type<T extends CustomPacketPayload>(Identifier id) {
    }
}
