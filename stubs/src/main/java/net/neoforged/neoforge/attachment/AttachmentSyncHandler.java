// Stand-in for NeoForge (not served here): only the members this mod calls.
package net.neoforged.neoforge.attachment;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

public interface AttachmentSyncHandler<T> {
    boolean sendToPlayer(IAttachmentHolder holder, ServerPlayer recipient);

    void write(RegistryFriendlyByteBuf buf, T value, boolean initialSync);

    T read(IAttachmentHolder holder, RegistryFriendlyByteBuf buf, T previousValue);
}
