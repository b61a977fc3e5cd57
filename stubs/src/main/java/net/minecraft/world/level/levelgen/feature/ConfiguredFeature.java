// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.Codec;
import net.minecraft.world.level.levelgen.feature.configurations.TreeConfiguration;

/** A feature with its settings, from data/<ns>/worldgen/configured_feature; trees ("minecraft:tree") are the only kind read. */
public class ConfiguredFeature<T, S> {
    public static final Codec<ConfiguredFeature<?, ?>> CODEC = TreeConfiguration.CODEC.fieldOf("config").codec()
            .xmap(ConfiguredFeature::new, feature -> (TreeConfiguration) feature.config);

    private final T config;

    private ConfiguredFeature(T config) {
        this.config = config;
    }

    public T config() {
        return config;
    }
}
