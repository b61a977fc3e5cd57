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

    private AttachmentType(Builder<T> builder) {
        this.defaultValue = builder.defaultValue;
        this.serializer = builder.serializer;
        this.copyOnDeath = builder.copyOnDeath;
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

    /** Whether the host copies the value onto the new player after death. */
    public boolean isCopiedOnDeath() {
        return copyOnDeath;
    }

    public static class Builder<T> {
        private final Supplier<T> defaultValue;
        private MapCodec<T> serializer;
        private boolean copyOnDeath;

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

        // Client and server run in one process on the same holders, so there is nothing to deliver:
        // the sync forms are accepted and the client reads the server's value directly.
        public Builder<T> sync(AttachmentSyncHandler<T> handler) {
            return this;
        }

        public Builder<T> sync(StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
            return this;
        }

        public AttachmentType<T> build() {
            return new AttachmentType<>(this);
        }
    }
}
