/*
 * Encodes which spirit crops Gardening Puppets handle and where they work. Crop blocks fall into
 * tiers 0 to 2 that unlock with the owner's puppetry mastery and realm. Puppet grade sets the
 * working radius, and mastery shortens the action interval. Seeds map to and from crop blocks and
 * registry ids, and cropPosition turns a rising cursor into successive cells of the square around
 * a soil center.
 */
package com.jalvilix.martialarts.entity.puppet;

import com.jalvilix.martialarts.block.ModBlocks;
import com.jalvilix.martialarts.block.SpiritCropBlock;
import com.jalvilix.martialarts.core.CraftPathData;
import com.jalvilix.martialarts.core.MartialData;
import com.jalvilix.martialarts.item.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/** Crop policy and geometry for Gardening Puppets. */
public final class PuppetGardening {
    public static final int TRAINING_RADIUS = 8;
    public static final int SPIRIT_IRON_RADIUS = 12;
    public static final int MYTHRIL_RADIUS = 16;
    public static final int ADAMANTINE_RADIUS = 24;
    public static final int EMPYREAN_RADIUS = 32;
    public static final int MAX_RADIUS = EMPYREAN_RADIUS;

    public static final int ADVANCED_MASTERY = 25;
    public static final int CELESTIAL_MASTERY = 60;
    public static final int GRAND_MASTERY = 90;

    private PuppetGardening() {}

    public static boolean isSupportedCrop(BlockState state) {
        return tier(state) >= 0;
    }

    public static boolean isSupportedSeed(Item item) {
        return cropForSeed(item) != null;
    }

    /**
     * -1 marks any block outside the nine supported crops, which isSupportedCrop and unlocked both
     * treat as unusable.
     */
    public static int tier(BlockState state) {
        Block block = state.getBlock();
        if (block == ModBlocks.COMMON_RICE.get() || block == ModBlocks.GINSENG.get()) return 0;
        if (block == ModBlocks.SPIRIT_RICE.get()
                || block == ModBlocks.IRON_BARK_ROOT.get()
                || block == ModBlocks.MOONDEW_ORCHID.get()
                || block == ModBlocks.EMBERHEART_BLOOM.get()) return 1;
        if (block == ModBlocks.HEAVENLY_RICE.get()
                || block == ModBlocks.CLOUD_LOTUS.get()
                || block == ModBlocks.STARVEIN_FERN.get()) return 2;
        return -1;
    }

    /**
     * Tier 0 needs nothing. Tiers 1 and 2 need the same mastery and realm pairs as the 2- and
     * 3-binding caps, and any other tier, including -1, is refused.
     */
    public static boolean unlocked(ServerPlayer owner, int tier) {
        int mastery = CraftPathData.get(owner).puppetryMastery();
        int realm = MartialData.get(owner).realm;
        return tier == 0
                || (tier == 1 && mastery >= ADVANCED_MASTERY && realm >= 1)
                || (tier == 2 && mastery >= CELESTIAL_MASTERY && realm >= 2);
    }

    public static int radius(PuppetGrade grade) {
        // A null grade falls back to the smallest radius.
        if (grade == null) return TRAINING_RADIUS;
        return switch (grade) {
            case TRAINING -> TRAINING_RADIUS;
            case SPIRIT_IRON -> SPIRIT_IRON_RADIUS;
            case MYTHRIL -> MYTHRIL_RADIUS;
            case ADAMANTINE_CORE -> ADAMANTINE_RADIUS;
            case EMPYREAN_NASCENT -> EMPYREAN_RADIUS;
        };
    }

    /**
     * Mastery lowers the interval by one tick per three points, using integer division: mastery 0
     * gives 60, 45 gives 45, and from 90 upward it stays at the floor of 30.
     */
    public static int actionInterval(ServerPlayer owner) {
        return Math.max(30, 60 - CraftPathData.get(owner).puppetryMastery() / 3);
    }

    public static boolean isMature(BlockState state) {
        // Requires the block to be a SpiritCropBlock of a supported kind at its maximum age.
        return state.getBlock() instanceof SpiritCropBlock crop
                && isSupportedCrop(state)
                && crop.getAge(state) >= crop.getMaxAge();
    }

    /**
     * seedFor and cropForSeed are inverse tables over the same nine crops; null means unsupported.
     */
    @Nullable public static Item seedFor(BlockState state) {
        Block block = state.getBlock();
        if (block == ModBlocks.COMMON_RICE.get()) return ModItems.COMMON_RICE_SEEDS.get();
        if (block == ModBlocks.SPIRIT_RICE.get()) return ModItems.SPIRIT_RICE_SEEDS.get();
        if (block == ModBlocks.HEAVENLY_RICE.get()) return ModItems.HEAVENLY_RICE_SEEDS.get();
        if (block == ModBlocks.GINSENG.get()) return ModItems.GINSENG_SEEDS.get();
        if (block == ModBlocks.IRON_BARK_ROOT.get()) return ModItems.IRON_BARK_ROOT_SEEDS.get();
        if (block == ModBlocks.CLOUD_LOTUS.get()) return ModItems.CLOUD_LOTUS_SEEDS.get();
        if (block == ModBlocks.MOONDEW_ORCHID.get()) return ModItems.MOONDEW_ORCHID_SEEDS.get();
        if (block == ModBlocks.EMBERHEART_BLOOM.get()) return ModItems.EMBERHEART_BLOOM_SEEDS.get();
        if (block == ModBlocks.STARVEIN_FERN.get()) return ModItems.STARVEIN_FERN_SEEDS.get();
        return null;
    }

    @Nullable public static SpiritCropBlock cropForSeed(Item seed) {
        if (seed == ModItems.COMMON_RICE_SEEDS.get()) return ModBlocks.COMMON_RICE.get();
        if (seed == ModItems.SPIRIT_RICE_SEEDS.get()) return ModBlocks.SPIRIT_RICE.get();
        if (seed == ModItems.HEAVENLY_RICE_SEEDS.get()) return ModBlocks.HEAVENLY_RICE.get();
        if (seed == ModItems.GINSENG_SEEDS.get()) return ModBlocks.GINSENG.get();
        if (seed == ModItems.IRON_BARK_ROOT_SEEDS.get()) return ModBlocks.IRON_BARK_ROOT.get();
        if (seed == ModItems.CLOUD_LOTUS_SEEDS.get()) return ModBlocks.CLOUD_LOTUS.get();
        if (seed == ModItems.MOONDEW_ORCHID_SEEDS.get()) return ModBlocks.MOONDEW_ORCHID.get();
        if (seed == ModItems.EMBERHEART_BLOOM_SEEDS.get()) return ModBlocks.EMBERHEART_BLOOM.get();
        if (seed == ModItems.STARVEIN_FERN_SEEDS.get()) return ModBlocks.STARVEIN_FERN.get();
        return null;
    }

    /**
     * Blank, unparsable or unsupported ids all give null. seedId writes an empty string for
     * unsupported items, which this maps back to null.
     */
    @Nullable public static Item seedFromId(String id) {
        if (id == null || id.isBlank()) return null;
        Identifier parsed = Identifier.tryParse(id);
        if (parsed == null) return null;
        Item item = BuiltInRegistries.ITEM.getValue(parsed);
        return isSupportedSeed(item) ? item : null;
    }

    public static String seedId(Item item) {
        return isSupportedSeed(item) ? BuiltInRegistries.ITEM.getKey(item).toString() : "";
    }

    /** A centered square target for the supplied cell cursor. Y +1 is the crop layer. */
    public static BlockPos cropPosition(BlockPos soilCenter, int radius, int cursor) {
        int diameter = radius * 2 + 1;
        int cells = diameter * diameter;
        // floorMod wraps any cursor, including negative ones, into the grid, and index walks x
        // across each row before stepping z. With radius 1 the grid is 3 by 3: cursor 0 gives
        // offset (-1, -1), 4 gives the center, 10 wraps to index 1 at (0, -1), and -1 wraps to
        // index 8 at (1, 1).
        int index = Math.floorMod(cursor, cells);
        int dx = (index % diameter) - radius;
        int dz = (index / diameter) - radius;
        return soilCenter.offset(dx, 1, dz);
    }

    /**
     * Matches the wrap size used by cropPosition: radius 8 gives 17 squared, 289 cells, and the
     * maximum radius of 32 gives 4225.
     */
    public static int cellCount(int radius) {
        int diameter = radius * 2 + 1;
        return diameter * diameter;
    }
}
