// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.server.level;

/** A requested chunk, or the reason it could not be had. */
public final class ChunkResult<T> {
    private final T value;
    private final String error;

    private ChunkResult(T value, String error) {
        this.value = value;
        this.error = error;
    }

    public static <T> ChunkResult<T> of(T value) {
        return new ChunkResult<>(value, null);
    }

    public T orElse(T other) {
        return value != null ? value : other;
    }

    public String getError() {
        return error;
    }
}
