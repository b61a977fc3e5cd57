/*
 * Declares resource keys for six custom biomes, all in the biome registry under the martialarts
 * namespace; MartialRegion places three of them into overworld climate space.
 */
package com.jalvilix.martialarts.worldgen;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;

public class MartialBiomes {
    public static final ResourceKey<Biome> SPIRIT_PEAKS = key("spirit_peaks");
    public static final ResourceKey<Biome> CLOUDPIERCER = key("cloudpiercer");
    public static final ResourceKey<Biome> ASHEN_RIDGE = key("ashen_ridge");
    public static final ResourceKey<Biome> EARTHVEIN_GROTTO = key("earthvein_grotto");
    public static final ResourceKey<Biome> HUNDRED_HERB_BLESSED_LAND =
            key("hundred_herb_blessed_land");
    public static final ResourceKey<Biome> SHATTERED_SWORD_DOMAIN =
            key("shattered_sword_domain");

    /**
     * Only the path varies between keys, so each name must be a valid identifier path.
     */
    private static ResourceKey<Biome> key(String name) {
        return ResourceKey.create(Registries.BIOME, Identifier.fromNamespaceAndPath("martialarts", name));
    }
}
