// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

/** The buffer payloads are written to (the stand-in has one set of registries, so it carries none). */
public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    public RegistryFriendlyByteBuf(ByteBuf source) {
        super(source);
    }
}
