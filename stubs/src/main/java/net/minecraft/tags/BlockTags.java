// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;

public class BlockTags {
    public static final TagKey<Block> FIRE = TagKey.vanilla(Registries.BLOCK, "fire", "fire", "soul_fire");
    public static final TagKey<Block> DIRT = TagKey.vanilla(Registries.BLOCK, "dirt",
            "dirt", "coarse_dirt", "grass_block", "podzol", "mud", "muddy_mangrove_roots", "rooted_dirt");
    /**
     * Only oak_log is listed here, unlike the game's logs tag, which names every log and wood
     * block; other members come only from tag files on the class path.
     */
    public static final TagKey<Block> LOGS = TagKey.vanilla(Registries.BLOCK, "logs", "oak_log");
    public static final TagKey<Block> OVERWORLD_NATURAL_LOGS = TagKey.vanilla(Registries.BLOCK, "overworld_natural_logs", "oak_log");
    public static final TagKey<Block> LEAVES = TagKey.vanilla(Registries.BLOCK, "leaves", "oak_leaves");
    public static final TagKey<Block> MINEABLE_WITH_AXE = TagKey.vanilla(Registries.BLOCK, "mineable/axe", "oak_log");
    public static final TagKey<Block> MINEABLE_WITH_PICKAXE = TagKey.vanilla(Registries.BLOCK, "mineable/pickaxe",
            "stone", "cobblestone", "deepslate", "coal_ore", "iron_ore", "copper_ore", "gold_ore", "diamond_ore",
            "emerald_ore", "lapis_ore", "redstone_ore");
    public static final TagKey<Block> MINEABLE_WITH_SHOVEL = TagKey.vanilla(Registries.BLOCK, "mineable/shovel",
            "dirt", "coarse_dirt", "grass_block", "podzol", "mud", "sand", "gravel", "clay");
    public static final TagKey<Block> INCORRECT_FOR_DIAMOND_TOOL = TagKey.vanilla(Registries.BLOCK, "incorrect_for_diamond_tool");
    public static final TagKey<Block> INCORRECT_FOR_NETHERITE_TOOL = TagKey.vanilla(Registries.BLOCK, "incorrect_for_netherite_tool");
}
