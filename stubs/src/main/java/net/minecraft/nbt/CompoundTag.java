// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.nbt;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;

/** Named tags. The get forms give empty (or the default) when the key is missing or holds another type. */
public class CompoundTag implements Tag {
    /** Passes a compound through unchanged; it works with NbtOps, the only ops here. */
    public static final Codec<CompoundTag> CODEC = new Codec<>() {
        @SuppressWarnings("unchecked")
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, CompoundTag input) {
            // Any ops but NbtOps give an error here, and parse takes only a CompoundTag;
            // Minecraft's codec converts through whatever ops it is given.
            return ops == NbtOps.INSTANCE ? DataResult.success((T) input.copy())
                    : DataResult.error(() -> "CompoundTag needs NbtOps");
        }

        public <T> DataResult<CompoundTag> parse(DynamicOps<T> ops, T input) {
            return input instanceof CompoundTag tag ? DataResult.success(tag.copy())
                    : DataResult.error(() -> "Not a compound tag: " + input);
        }
    };

    final Map<String, Tag> tags = new LinkedHashMap<>();

    public Tag get(String key) {
        return tags.get(key);
    }

    public Tag put(String key, Tag value) {
        return tags.put(key, value);
    }

    public void putInt(String key, int value) {
        tags.put(key, new NumericTag(value));
    }

    public void putLong(String key, long value) {
        tags.put(key, new NumericTag(value));
    }

    public void putFloat(String key, float value) {
        tags.put(key, new NumericTag(value));
    }

    public void putDouble(String key, double value) {
        tags.put(key, new NumericTag(value));
    }

    public void putBoolean(String key, boolean value) {
        tags.put(key, NbtOps.INSTANCE.createBoolean(value));
    }

    public void putString(String key, String value) {
        tags.put(key, new StringTag(value));
    }

    private Optional<Number> number(String key) {
        return tags.get(key) instanceof NumericTag numeric ? Optional.of(numeric.box()) : Optional.empty();
    }

    public Optional<Integer> getInt(String key) {
        return number(key).map(Number::intValue);
    }

    public Optional<Long> getLong(String key) {
        return number(key).map(Number::longValue);
    }

    public Optional<Float> getFloat(String key) {
        return number(key).map(Number::floatValue);
    }

    public Optional<Double> getDouble(String key) {
        return number(key).map(Number::doubleValue);
    }

    public Optional<Boolean> getBoolean(String key) {
        // This tests the whole int, so an int 256 reads as true; Minecraft tests only the low
        // byte, where 256 gives false.
        return number(key).map(value -> value.intValue() != 0);
    }

    public Optional<String> getString(String key) {
        return tags.get(key) instanceof StringTag string ? Optional.of(string.value()) : Optional.empty();
    }

    public int getIntOr(String key, int defaultValue) {
        return getInt(key).orElse(defaultValue);
    }

    public long getLongOr(String key, long defaultValue) {
        return getLong(key).orElse(defaultValue);
    }

    public String getStringOr(String key, String defaultValue) {
        return getString(key).orElse(defaultValue);
    }

    public CompoundTag getCompoundOrEmpty(String key) {
        return tags.get(key) instanceof CompoundTag compound ? compound : new CompoundTag();
    }

    public ListTag getListOrEmpty(String key) {
        return tags.get(key) instanceof ListTag list ? list : new ListTag();
    }

    public void remove(String key) {
        tags.remove(key);
    }

    public Set<String> keySet() {
        return tags.keySet();
    }

    public boolean isEmpty() {
        return tags.isEmpty();
    }

    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((key, value) -> copy.tags.put(key, value.copy()));
        return copy;
    }

    /** Per entry a type byte, the key and the payload; one end byte. */
    public int sizeInBytes() {
        // Counts the bytes of the written form: for example, {a: 1} gives 1 + 3 + 1 + 4 = 9.
        // Minecraft instead estimates memory use, starting at 48 for an empty compound.
        int size = 1;
        for (Map.Entry<String, Tag> entry : tags.entrySet()) {
            size += 3 + entry.getKey().getBytes(StandardCharsets.UTF_8).length + entry.getValue().sizeInBytes();
        }
        return size;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof CompoundTag compound && tags.equals(compound.tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    @Override
    public String toString() {
        StringJoiner entries = new StringJoiner(", ", "{", "}");
        tags.forEach((key, value) -> entries.add(key + ": " + value));
        return entries.toString();
    }
}
