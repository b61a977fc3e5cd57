// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;

import java.util.Optional;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.util.ProblemReporter;

/** A ValueInput reading from a CompoundTag. */
public class TagValueInput implements ValueInput {
    private final CompoundTag tag;

    private TagValueInput(CompoundTag tag) {
        this.tag = tag;
    }

    /** The registries are not needed by the NBT here. */
    public static ValueInput create(ProblemReporter reporter, RegistryAccess registries, CompoundTag tag) {
        return new TagValueInput(tag);
    }

    public int getIntOr(String key, int defaultValue) {
        return tag.getIntOr(key, defaultValue);
    }

    public long getLongOr(String key, long defaultValue) {
        return tag.getLong(key).orElse(defaultValue);
    }

    public float getFloatOr(String key, float defaultValue) {
        return tag.getFloat(key).orElse(defaultValue);
    }

    public boolean getBooleanOr(String key, boolean defaultValue) {
        return tag.getBoolean(key).orElse(defaultValue);
    }

    public String getStringOr(String key, String defaultValue) {
        return tag.getStringOr(key, defaultValue);
    }

    public Optional<Long> getLong(String key) {
        return tag.getLong(key);
    }

    public Optional<String> getString(String key) {
        return tag.getString(key);
    }

    public <T> Optional<T> read(String key, Codec<T> codec) {
        Tag value = tag.get(key);
        // Parses with plain NbtOps and drops a failed parse without a word, whereas the game's
        // TagValueInput parses with registry-aware ops and reports the failure to its
        // ProblemReporter.
        return value == null ? Optional.empty() : codec.parse(NbtOps.INSTANCE, value).result();
    }
}
