// Stand-in for NeoForge (not served here): only the members this mod calls.
package net.neoforged.neoforge.attachment;

import java.util.Map;
import java.util.function.Supplier;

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

    /** Client and server share this process and its holders: nothing to send. */
    default void syncData(AttachmentType<?> type) {
    }
}
