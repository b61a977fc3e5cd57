// Stand-in for NeoForge (not served here): only the members this mod calls.
package net.neoforged.neoforge.attachment;

import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * Something that carries data attachments. Each holder keeps one map (exposed by attachmentMap());
 * a value is created from its type's default supplier on first read.
 */
public interface IAttachmentHolder {
    Map<AttachmentType<?>, Object> attachmentMap();

    @SuppressWarnings("unchecked")
    default <T> T getData(AttachmentType<T> type) {
        return (T) attachmentMap().computeIfAbsent(type, t -> type.createDefault());
    }

    default <T> T getData(Supplier<AttachmentType<T>> type) {
        return getData(type.get());
    }

    @SuppressWarnings("unchecked")
    default <T> T getExistingDataOrNull(AttachmentType<T> type) {
        return (T) attachmentMap().get(type);
    }

    default <T> T getExistingDataOrNull(Supplier<AttachmentType<T>> type) {
        return getExistingDataOrNull(type.get());
    }

    default boolean hasData(AttachmentType<?> type) {
        return attachmentMap().containsKey(type);
    }

    default boolean hasData(Supplier<? extends AttachmentType<?>> type) {
        return hasData(type.get());
    }

    /** Stores the value and returns the previous one (null if there was none). */
    @SuppressWarnings("unchecked")
    default <T> T setData(AttachmentType<T> type, T value) {
        return (T) attachmentMap().put(type, value);
    }

    default <T> T setData(Supplier<AttachmentType<T>> type, T value) {
        return setData(type.get(), value);
    }

    @SuppressWarnings("unchecked")
    default <T> T removeData(AttachmentType<T> type) {
        return (T) attachmentMap().remove(type);
    }

    default <T> T removeData(Supplier<AttachmentType<T>> type) {
        return removeData(type.get());
    }

    /** Sends the value to the in-process client as the type's sync handler decides. */
    default void syncData(AttachmentType<?> type) {
        PacketDistributor.syncAttachment(this, type);
    }

    /** Host plumbing for saving the holder: every value whose type has a serializer, under the type's id. */
    default void serializeAttachments(ValueOutput output) {
        attachmentMap().forEach((type, value) -> writeAttachment(output, type, value));
    }

    /** Host plumbing for loading the holder: reads back what serializeAttachments wrote. */
    default void deserializeAttachments(ValueInput input) {
        NeoForgeRegistries.ATTACHMENT_TYPES.stream().forEach(type -> readAttachment(input, type, this));
    }

    private static String attachmentKey(AttachmentType<?> type) {
        Identifier id = NeoForgeRegistries.ATTACHMENT_TYPES.getKey(type);
        return id == null ? null : "neoforge:attachments/" + id;
    }

    @SuppressWarnings("unchecked")
    private static <T> void writeAttachment(ValueOutput output, AttachmentType<T> type, Object value) {
        String key = attachmentKey(type);
        if (type.serializer() != null && key != null) {
            output.store(key, type.serializer().codec(), (T) value);
        }
    }

    private static <T> void readAttachment(ValueInput input, AttachmentType<T> type, IAttachmentHolder holder) {
        String key = attachmentKey(type);
        if (type.serializer() != null && key != null) {
            input.read(key, type.serializer().codec()).ifPresent(value -> holder.setData(type, value));
        }
    }
}
