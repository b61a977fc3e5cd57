// Stand-in for NeoForge (not served here): only the members this mod calls.
package net.neoforged.neoforge.attachment;

import java.util.function.Supplier;

import com.mojang.serialization.MapCodec;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/** A kind of data a holder carries: its default value, and how it is saved and kept. */
public class AttachmentType<T> {
    private final Supplier<T> defaultValue;
    private final MapCodec<T> serializer;
    private final boolean copyOnDeath;
    private final AttachmentSyncHandler<T> syncHandler;

    private AttachmentType(Builder<T> builder) {
        this.defaultValue = builder.defaultValue;
        this.serializer = builder.serializer;
        this.copyOnDeath = builder.copyOnDeath;
        this.syncHandler = builder.syncHandler;
    }

    public static <T> Builder<T> builder(Supplier<T> defaultValue) {
        return new Builder<>(defaultValue);
    }

    /** A fresh default value, for a holder that has none yet. */
    public T createDefault() {
        return defaultValue.get();
    }

    /** How the host saves and loads the value with its holder; null when the value is not saved. */
    public MapCodec<T> serializer() {
        return serializer;
    }

    /** How the host sends the value to clients on syncData; null when the value is not synced. */
    public AttachmentSyncHandler<T> syncHandler() {
        return syncHandler;
    }

    /** Whether the host copies the value onto the new player after death. */
    public boolean isCopiedOnDeath() {
        return copyOnDeath;
    }

    public static class Builder<T> {
        private final Supplier<T> defaultValue;
        private MapCodec<T> serializer;
        private boolean copyOnDeath;
        private AttachmentSyncHandler<T> syncHandler;

        private Builder(Supplier<T> defaultValue) {
            this.defaultValue = defaultValue;
        }

        public Builder<T> serialize(MapCodec<T> codec) {
            this.serializer = codec;
            return this;
        }

        public Builder<T> copyOnDeath() {
            this.copyOnDeath = true;
            return this;
        }

        public Builder<T> sync(AttachmentSyncHandler<T> handler) {
            this.syncHandler = handler;
            return this;
        }

        /** Sent to every connected player, the value encoded with the codec. */
        public Builder<T> sync(StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
            return sync(new AttachmentSyncHandler<>() {
                @Override
                public boolean sendToPlayer(IAttachmentHolder holder, net.minecraft.server.level.ServerPlayer recipient) {
                    return true;
                }

                @Override
                public void write(RegistryFriendlyByteBuf buf, T value, boolean initialSync) {
                    codec.encode(buf, value);
                }

                @Override
                public T read(IAttachmentHolder holder, RegistryFriendlyByteBuf buf, T previousValue) {
                    return codec.decode(buf);
                }
            });
        }

        public AttachmentType<T> build() {
            return new AttachmentType<>(this);
        }
    }
}
