// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;

import java.util.Optional;

/** Where an entity or block entity reads its saved fields back. */
public interface ValueInput {
    int getIntOr(String key, int defaultValue);

    long getLongOr(String key, long defaultValue);

    float getFloatOr(String key, float defaultValue);

    boolean getBooleanOr(String key, boolean defaultValue);

    String getStringOr(String key, String defaultValue);

    Optional<Long> getLong(String key);

    Optional<String> getString(String key);

    /** Empty when the key is missing or does not parse. */
    <T> Optional<T> read(String key, Codec<T> codec);
}
