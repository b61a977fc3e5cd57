/*
 * Classifies map surface samples into one-byte tokens and turns those tokens into opaque ARGB
 * colors. token puts a surface family, found by substring matches on the block id, in the high
 * nibble and a height band relative to sea level in the low nibble. put and get store sixteen such
 * bytes across two longs, eight per long. color picks a base color per family, blending some with
 * the biome color, then lightens or darkens it by band through shade.
 */
package com.jalvilix.martialarts.worldgen.map;

import java.util.Locale;

public final class CultivationMapTerrain {
    public static final int SUBDIVISIONS = 4;
    public static final int SAMPLE_COUNT = 16;

    /**
     * Family codes stay within 0–15 so they fit a token's high nibble; surfaceFamily never returns
     * DEEP_WATER or UNKNOWN, but color still handles them.
     */
    public static final int BIOME = 0;
    public static final int FOLIAGE = 1;
    public static final int WATER = 2;
    public static final int SAND = 3;
    public static final int STONE = 4;
    public static final int SNOW = 5;
    public static final int EARTH = 6;
    public static final int WOOD = 7;
    public static final int LAVA = 8;
    public static final int NETHER = 9;
    public static final int END = 10;
    public static final int BUILT = 11;
    public static final int DEEP_WATER = 12;
    public static final int DARK_STONE = 13;
    public static final int BLOOM = 14;
    public static final int UNKNOWN = 15;

    private CultivationMapTerrain() {
    }

    public static int token(String blockId, int surfaceY, int seaLevel) {
        // Example: water exactly at sea level gives (2 << 4) | 7 = 39.
        return (surfaceFamily(blockId) << 4) | heightBand(surfaceY - seaLevel);
    }

    public static int heightBand(int relativeHeight) {
        // Each band spans eight blocks with sea level in band 7; integer division truncates toward
        // zero, so offsets -7 to 7 all give band 7, +20 gives 9, -20 gives 5, and offsets beyond
        // the range clamp to 0 or 15.
        return clamp((relativeHeight / 8) + 7, 0, 15);
    }

    public static int surfaceFamily(String blockId) {
        // Checks run in order and the first match wins: soul_sand skips the sand rule and reaches
        // NETHER, rice skips the ice rule and reaches FOLIAGE, lattice reaches BUILT, and a null
        // or unmatched id falls through to BIOME.
        String id = blockId == null ? "" : blockId.toLowerCase(Locale.ROOT);
        if (containsAny(id, "water", "bubble_column")) return WATER;
        if (containsAny(id, "lava", "magma")) return LAVA;
        if (containsAny(id, "snow", "powder_snow")
                || (id.contains("ice") && !containsAny(id, "rice", "lattice"))) return SNOW;
        if (id.contains("terracotta")) return BIOME;
        if (containsAny(id, "sand", "sandstone") && !id.contains("soul_sand")) return SAND;
        if (containsAny(id, "flower", "blossom", "lotus", "orchid", "bloom", "petal",
                "azalea", "herb", "ginseng", "fern")) return BLOOM;
        if (containsAny(id, "leaves", "grass", "moss", "vine", "crop", "rice", "bamboo",
                "cactus", "kelp", "seagrass")) return FOLIAGE;
        if (containsAny(id, "log", "wood", "planks", "stem", "hyphae")) return WOOD;
        if (containsAny(id, "nether", "soul_sand", "soul_soil", "wart")) return NETHER;
        if (containsAny(id, "end_stone", "purpur", "chorus")) return END;
        if (containsAny(id, "deepslate", "blackstone", "basalt", "obsidian",
                "abyssal", "blood_script")) return DARK_STONE;
        if (containsAny(id, "stone", "ore", "gravel", "cobble", "calcite", "tuff", "dripstone")) return STONE;
        if (containsAny(id, "dirt", "mud", "clay", "podzol", "mycelium", "farmland", "rooted")) return EARTH;
        if (containsAny(id, "brick", "tile", "slab", "stairs", "wall", "roof", "lattice",
                "plaster", "mural", "glass", "concrete")) return BUILT;
        return BIOME;
    }

    public static long put(long packed, int localIndex, int token) {
        // Indices outside 0–7 return the packed value unchanged.
        if (localIndex < 0 || localIndex >= 8) return packed;
        int shift = localIndex * 8;
        // Clears the target byte before ORing in the token's low eight bits; index 2 uses bits
        // 16–23.
        return (packed & ~(0xFFL << shift)) | ((long)(token & 0xFF) << shift);
    }

    public static int get(long low, long high, int sampleIndex) {
        // An out-of-range index yields 0, the same value as a BIOME token in band 0.
        if (sampleIndex < 0 || sampleIndex >= SAMPLE_COUNT) return 0;
        // Indices 0–7 read the low long and 8–15 the high one, so index 10 is byte 2 of high.
        long packed = sampleIndex < 8 ? low : high;
        int local = sampleIndex & 7;
        return (int)((packed >>> (local * 8)) & 0xFFL);
    }

    public static int color(int biomeColor, int token) {
        int family = (token >>> 4) & 0xF;
        int band = token & 0xF;
        int base = switch (family) {
            case WATER -> 0xFF367FA5;
            case FOLIAGE -> blend(biomeColor, 0xFF2F7D45, 58);
            case BLOOM -> blend(biomeColor, 0xFFD987AC, 58);
            case SAND -> blend(biomeColor, 0xFFD4BF79, 58);
            case STONE -> 0xFF858C89;
            case SNOW -> 0xFFDCE8E7;
            case EARTH -> 0xFF866845;
            case WOOD -> 0xFF725339;
            case LAVA -> 0xFFE35B21;
            case NETHER -> 0xFF713B3A;
            case END -> 0xFF9A9870;
            case BUILT -> 0xFF9A7655;
            case DEEP_WATER -> 0xFF235B83;
            case DARK_STONE -> 0xFF4F5059;
            case UNKNOWN -> 0xFF5B625C;
            // Covers BIOME and forces the biome color opaque.
            default -> biomeColor | 0xFF000000;
        };
        // Water shades by 2 per band and other families by 4, so stone at band 9 brightens by 8
        // while band 0 darkens by 28.
        int step = family == WATER || family == DEEP_WATER ? 2 : 4;
        return shade(base, (band - 7) * step);
    }

    public static int displayBiomeColor(int sampledColor, String biomeId) {
        int opaque = sampledColor | 0xFF000000;
        String id = biomeId == null ? "" : biomeId.toLowerCase(Locale.ROOT);
        // Biomes that are not badlands or mesa keep their sampled color, made opaque.
        if (!id.contains("badlands") && !id.contains("mesa")) return opaque;
        // Tint badlands/mesa biomes toward red.
        return blend(opaque, 0xFFB65D3E, 70);
    }

    public static int shade(int color, int amount) {
        // The same amount shifts all three channels, each clamped to 0–255, and alpha is always
        // set to opaque.
        int red = clamp(((color >>> 16) & 0xFF) + amount, 0, 255);
        int green = clamp(((color >>> 8) & 0xFF) + amount, 0, 255);
        int blue = clamp((color & 0xFF) + amount, 0, 255);
        return 0xFF000000 | (red << 16) | (green << 8) | blue;
    }

    private static int blend(int first, int second, int secondPercent) {
        // A percentage-weighted average per channel; 58 means 58% of the second color and 42% of
        // the first.
        int p = clamp(secondPercent, 0, 100);
        int q = 100 - p;
        int red = (((first >>> 16) & 0xFF) * q + ((second >>> 16) & 0xFF) * p) / 100;
        int green = (((first >>> 8) & 0xFF) * q + ((second >>> 8) & 0xFF) * p) / 100;
        int blue = ((first & 0xFF) * q + (second & 0xFF) * p) / 100;
        return 0xFF000000 | (red << 16) | (green << 8) | blue;
    }

    private static boolean containsAny(String value, String... needles) {
        for (String needle : needles) {
            if (value.contains(needle)) return true;
        }
        return false;
    }

    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
