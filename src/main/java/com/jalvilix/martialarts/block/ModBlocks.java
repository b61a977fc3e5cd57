/*
 * Declares blocks under the martialarts namespace as deferred holders on one DeferredRegister.
 * Each block is built only when the block registry is filled, so a field's block must be read
 * through get() after that point. Private helpers build or adjust BlockBehaviour.Properties for
 * families that share settings: stratum ores, metal storage blocks, crystals, temple materials,
 * spirit trees and crops. Each field passes a name, a constructor and one of these helpers to
 * registerSimpleBlock or registerBlock. Static initialisers run top to bottom, so the register
 * calls happen in declaration order. Lookups of other blocks or items sit inside lambdas that run
 * later, during registration or use.
 */
package com.jalvilix.martialarts.block;

import com.jalvilix.martialarts.formation.FormationSymbol;
import com.jalvilix.martialarts.item.ModItems;

import java.util.Optional;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.AmethystClusterBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CarpetBlock;
import net.minecraft.world.level.block.GlazedTerracottaBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.TintedParticleLeavesBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.grower.TreeGrower;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModBlocks {

    /**
     * Must stay the first static field, because every initialiser below calls it while the class
     * loads, directly or through crop() and herb().
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("martialarts");

    // 属性构造辅助：规整地层材质
    private static UnaryOperator<BlockBehaviour.Properties>
            ore(float hardness, float resist, int light) {
        // Each call returns a new operator that captures its three arguments. It sets strength,
        // requires the correct tool for drops and uses stone sounds. A light of 0 or less skips
        // lightLevel and keeps the default emission; for example, ore(5.0f, 3.0f, 5) glows at
        // level 5 in every state.
        return p -> {
            p = p.strength(hardness, resist).requiresCorrectToolForDrops().sound(SoundType.STONE);
            return light > 0 ? p.lightLevel(s -> light) : p;
        };
    }
    /**
     * Identical to ore() except for the METAL sound. For example, metal(6.0f, 7.0f, 7) for the
     * star steel block gives hardness 6, blast resistance 7 and light 7.
     */
    private static UnaryOperator<BlockBehaviour.Properties>
            metal(float hardness, float resist, int light) {
        return p -> {
            p = p.strength(hardness, resist).requiresCorrectToolForDrops().sound(SoundType.METAL);
            return light > 0 ? p.lightLevel(s -> light) : p;
        };
    }
    /**
     * Starts from an empty Properties rather than editing one passed in, so callers use it through
     * a Supplier. The light argument applies to every state, and noOcclusion keeps the cluster
     * shape from hiding neighbouring faces.
     */
    private static BlockBehaviour.Properties spiritCrystalProps(int light) {
        return BlockBehaviour.Properties.of()
                .strength(2.0F, 6.0F).requiresCorrectToolForDrops()
                .sound(SoundType.AMETHYST_CLUSTER)
                .lightLevel(s -> light)
                .noOcclusion();
    }
    /**
     * Softer than spiritCrystalProps, with 1.5 hardness and 3.0 resistance. forceSolidOn makes the
     * non-occluding cluster still report itself as solid. PushReaction.DESTROY breaks it when a
     * piston pushes it instead of moving it.
     */
    private static BlockBehaviour.Properties oreCrystalProps(int light) {
        return BlockBehaviour.Properties.of()
                .strength(1.5F, 3.0F).requiresCorrectToolForDrops()
                .sound(SoundType.AMETHYST_CLUSTER)
                .lightLevel(s -> light)
                .noOcclusion()
                .forceSolidOn()
                .pushReaction(PushReaction.DESTROY);
    }

    // ---- 灵木 ----
    private static ResourceKey<ConfiguredFeature<?, ?>> spiritualTreeKey(String id) {
        // For example, id "cloudveil_pine" gives the key martialarts:cloudveil_pine. A configured
        // feature with exactly that id must be loaded for the matching sapling to grow.
        return ResourceKey.create(Registries.CONFIGURED_FEATURE,
                Identifier.fromNamespaceAndPath("martialarts", id));
    }
    private static TreeGrower spiritualTreeGrower(String id) {
        // Only the second Optional, the ordinary tree feature, is filled; the mega-tree and
        // flowering variants stay empty, so growth has just this one feature to place. The grower
        // name is the same namespaced id as the feature key.
        return new TreeGrower("martialarts:" + id,
                Optional.empty(), Optional.of(spiritualTreeKey(id)), Optional.empty());
    }
    private static BlockBehaviour.Properties spiritualLogProps() {
        // There is no requiresCorrectToolForDrops here, so spirit logs drop even when broken by
        // hand.
        return BlockBehaviour.Properties.of().strength(2.4F, 3.2F).sound(SoundType.WOOD);
    }
    private static BlockBehaviour.Properties spiritualLeavesProps() {
        // The single-argument strength(0.25F) sets hardness and resistance both to 0.25.
        // randomTicks lets the leaves receive the random ticks that leaf decay runs on.
        return BlockBehaviour.Properties.of().strength(0.25F).randomTicks()
                .sound(SoundType.GRASS).noOcclusion()
                .pushReaction(PushReaction.DESTROY);
    }
    private static BlockBehaviour.Properties spiritualSaplingProps() {
        // randomTicks drives the sapling's growth attempts. noCollision and instabreak let players
        // walk through it and break it in one hit, and DESTROY makes pistons break it.
        return BlockBehaviour.Properties.of().noCollision().randomTicks().instabreak()
                .sound(SoundType.GRASS).pushReaction(PushReaction.DESTROY);
    }

    // ---- 普通地层矿石 ----
    public static final DeferredBlock<Block> SPIRIT_IRON_ORE = BLOCKS.registerSimpleBlock(
            "spirit_iron_ore", ore(3.0f, 3.0f, 0));
    /**
     * Each deepslate ore is 1.5 harder than its surface twin with the same 3.0 resistance. The
     * pairs go 3.0 to 4.5 here, 3.5 to 5.0 for mythril, 4.5 to 6.0 for adamantine, and 5.0 to 6.5
     * for star steel and spatial.
     */
    public static final DeferredBlock<Block> DEEPSLATE_SPIRIT_IRON_ORE = BLOCKS.registerSimpleBlock(
            "deepslate_spirit_iron_ore", ore(4.5f, 3.0f, 0));
    public static final DeferredBlock<Block> SPIRIT_IRON_BLOCK = BLOCKS.registerSimpleBlock(
            "spirit_iron_block", metal(5.0f, 6.0f, 0));

    public static final DeferredBlock<Block> MYTHRIL_ORE = BLOCKS.registerSimpleBlock(
            "mythril_ore", ore(3.5f, 3.0f, 0));
    public static final DeferredBlock<Block> DEEPSLATE_MYTHRIL_ORE = BLOCKS.registerSimpleBlock(
            "deepslate_mythril_ore", ore(5.0f, 3.0f, 0));
    public static final DeferredBlock<Block> MYTHRIL_BLOCK = BLOCKS.registerSimpleBlock(
            "mythril_block", metal(5.0f, 6.0f, 0));

    public static final DeferredBlock<Block> ADAMANTINE_ORE = BLOCKS.registerSimpleBlock(
            "adamantine_ore", ore(4.5f, 3.0f, 0));
    public static final DeferredBlock<Block> DEEPSLATE_ADAMANTINE_ORE = BLOCKS.registerSimpleBlock(
            "deepslate_adamantine_ore", ore(6.0f, 3.0f, 0));
    public static final DeferredBlock<Block> ADAMANTINE_BLOCK = BLOCKS.registerSimpleBlock(
            "adamantine_block", metal(6.0f, 7.0f, 0));

    /**
     * Within this group only the star steel and spatial ores emit light, at 5 and 4. The star
     * steel storage block glows brighter, at 7.
     */
    public static final DeferredBlock<Block> STAR_STEEL_ORE = BLOCKS.registerSimpleBlock(
            "star_steel_ore", ore(5.0f, 3.0f, 5));
    public static final DeferredBlock<Block> DEEPSLATE_STAR_STEEL_ORE = BLOCKS.registerSimpleBlock(
            "deepslate_star_steel_ore", ore(6.5f, 3.0f, 5));
    public static final DeferredBlock<Block> STAR_STEEL_BLOCK = BLOCKS.registerSimpleBlock(
            "star_steel_block", metal(6.0f, 7.0f, 7));

    public static final DeferredBlock<Block> SPATIAL_ORE = BLOCKS.registerSimpleBlock(
            "spatial_ore", ore(5.0f, 3.0f, 4));
    public static final DeferredBlock<Block> DEEPSLATE_SPATIAL_ORE = BLOCKS.registerSimpleBlock(
            "deepslate_spatial_ore", ore(6.5f, 3.0f, 4));

    // ---- 地层结晶矿石 ----
    public static final DeferredBlock<AmethystClusterBlock> SPIRIT_STONE_LOW_ORE = BLOCKS.registerBlock(
            "spirit_stone_low_ore", p -> new AmethystClusterBlock(7.0F, 3.0F, p),
            () -> oreCrystalProps(3));

    /**
     * All six crystal ores pass the same two floats to AmethystClusterBlock, so they share one
     * shape and differ only in light: 3 low, 5 medium, 7 high and 9 top. High and top exist only
     * as deepslate variants.
     */
    public static final DeferredBlock<AmethystClusterBlock> DEEPSLATE_SPIRIT_STONE_LOW_ORE = BLOCKS.registerBlock(
            "deepslate_spirit_stone_low_ore", p -> new AmethystClusterBlock(7.0F, 3.0F, p),
            () -> oreCrystalProps(3));

    public static final DeferredBlock<AmethystClusterBlock> SPIRIT_STONE_MEDIUM_ORE = BLOCKS.registerBlock(
            "spirit_stone_medium_ore", p -> new AmethystClusterBlock(7.0F, 3.0F, p),
            () -> oreCrystalProps(5));

    public static final DeferredBlock<AmethystClusterBlock> DEEPSLATE_SPIRIT_STONE_MEDIUM_ORE = BLOCKS.registerBlock(
            "deepslate_spirit_stone_medium_ore", p -> new AmethystClusterBlock(7.0F, 3.0F, p),
            () -> oreCrystalProps(5));

    public static final DeferredBlock<AmethystClusterBlock> DEEPSLATE_SPIRIT_STONE_HIGH_ORE = BLOCKS.registerBlock(
            "deepslate_spirit_stone_high_ore", p -> new AmethystClusterBlock(7.0F, 3.0F, p),
            () -> oreCrystalProps(7));

    public static final DeferredBlock<AmethystClusterBlock> DEEPSLATE_SPIRIT_STONE_TOP_ORE = BLOCKS.registerBlock(
            "deepslate_spirit_stone_top_ore", p -> new AmethystClusterBlock(7.0F, 3.0F, p),
            () -> oreCrystalProps(9));

    // ---- 灵石结晶方块 ----
    public static final DeferredBlock<SpiritStoneClusterBlock> SPIRIT_STONE_BLOCK_LOW = BLOCKS.registerBlock(
            "spirit_stone_block_low", SpiritStoneClusterBlock::new,
            () -> spiritCrystalProps(6));

    /**
     * The four grades step light by 2, from 6 for low to 12 for top. The constructor reference
     * receives the Properties that spiritCrystalProps built.
     */
    public static final DeferredBlock<SpiritStoneClusterBlock> SPIRIT_STONE_BLOCK_MEDIUM = BLOCKS.registerBlock(
            "spirit_stone_block_medium", SpiritStoneClusterBlock::new,
            () -> spiritCrystalProps(8));

    public static final DeferredBlock<SpiritStoneClusterBlock> SPIRIT_STONE_BLOCK_HIGH = BLOCKS.registerBlock(
            "spirit_stone_block_high", SpiritStoneClusterBlock::new,
            () -> spiritCrystalProps(10));

    public static final DeferredBlock<SpiritStoneClusterBlock> SPIRIT_STONE_BLOCK_TOP = BLOCKS.registerBlock(
            "spirit_stone_block_top", SpiritStoneClusterBlock::new,
            () -> spiritCrystalProps(12));

    // ---- 锻造台 / 丹炉 ----
    public static final DeferredBlock<SpiritForgeBlock> SPIRIT_FORGE = BLOCKS.registerBlock(
            "spirit_forge", SpiritForgeBlock::new,
            () -> BlockBehaviour.Properties.of()
                    .strength(3.5f, 6.0f).requiresCorrectToolForDrops().sound(SoundType.METAL)
                    .lightLevel(s -> s.getValue(SpiritForgeBlock.LIT) ? 13 : 0));
    /**
     * Light follows the LIT property of the current state: 11 while lit and 0 otherwise, as the
     * forge above does with 13. The block's state definition must declare that property, or
     * getValue throws for it.
     */
    public static final DeferredBlock<PillFurnaceBlock> PILL_FURNACE = BLOCKS.registerBlock(
            "pill_furnace", PillFurnaceBlock::new,
            () -> BlockBehaviour.Properties.of()
                    .strength(3.5f, 6.0f).requiresCorrectToolForDrops().sound(SoundType.STONE)
                    .lightLevel(s -> s.getValue(PillFurnaceBlock.LIT) ? 11 : 0));

    // ---- 装饰方块 ----
    public static final DeferredBlock<Block> CLOUDSTONE = BLOCKS.registerSimpleBlock(
            "cloudstone", ore(1.5f, 6.0f, 0));
    /**
     * These are built with ore(), so the crystal decorations need the correct tool. Hardness and
     * resistance are both 1.8, and light is 9 for jade, 7 for frost and 10 for ember.
     */
    public static final DeferredBlock<Block> JADE_CRYSTAL_BLOCK = BLOCKS.registerSimpleBlock(
            "jade_crystal_block", ore(1.8f, 1.8f, 9));
    public static final DeferredBlock<Block> FROST_CRYSTAL_BLOCK = BLOCKS.registerSimpleBlock(
            "frost_crystal_block", ore(1.8f, 1.8f, 7));
    public static final DeferredBlock<Block> EMBER_CRYSTAL_BLOCK = BLOCKS.registerSimpleBlock(
            "ember_crystal_block", ore(1.8f, 1.8f, 10));
    /**
     * Same strength as cloudstone, 1.5 hardness and 6.0 resistance, with no light.
     */
    public static final DeferredBlock<Block> EMBER_STONE = BLOCKS.registerSimpleBlock(
            "ember_stone", ore(1.5f, 6.0f, 0));

    // ============================================================
    // 东方神殿建筑方块
    // ============================================================
    private static BlockBehaviour.Properties templeWoodProps() {
        // Has no tool requirement, so the temple wood blocks built from it drop when broken by
        // hand.
        return BlockBehaviour.Properties.of().strength(2.0f, 3.0f).sound(SoundType.WOOD);
    }
    private static BlockBehaviour.Properties templeStoneProps() {
        // Unlike the wood and plaster helpers, this requires the correct tool for drops.
        return BlockBehaviour.Properties.of().strength(1.8f, 6.0f).requiresCorrectToolForDrops()
                .sound(SoundType.STONE);
    }
    private static BlockBehaviour.Properties templePlasterProps() {
        // The calcite sound and low 0.8 hardness set plaster apart from the stone family. It has
        // no tool requirement.
        return BlockBehaviour.Properties.of().strength(0.8f, 2.0f).sound(SoundType.CALCITE);
    }

    // 木系
    public static final DeferredBlock<Block> VERMILION_PLANKS = BLOCKS.registerSimpleBlock(
            "vermilion_planks", p -> p.strength(2.0f, 3.0f).sound(SoundType.WOOD));
    /**
     * These inline values equal templeWoodProps, so editing that helper does not change the two
     * vermilion blocks.
     */
    public static final DeferredBlock<Block> CARVED_VERMILION = BLOCKS.registerSimpleBlock(
            "carved_vermilion", p -> p.strength(2.0f, 3.0f).sound(SoundType.WOOD));
    // 石系 / 深色木
    public static final DeferredBlock<Block> JADE_BRICKS = BLOCKS.registerSimpleBlock(
            "jade_bricks", p -> p.strength(1.8f, 6.0f).requiresCorrectToolForDrops().sound(SoundType.STONE));
    /**
     * These inline values equal templeStoneProps and must be kept in step with it by hand.
     */
    public static final DeferredBlock<Block> CARVED_JADE = BLOCKS.registerSimpleBlock(
            "carved_jade", p -> p.strength(1.8f, 6.0f).requiresCorrectToolForDrops().sound(SoundType.STONE));
    public static final DeferredBlock<Block> TEMPLE_ROOF_TILES = BLOCKS.registerSimpleBlock(
            "temple_roof_tiles", p -> p.strength(1.8f, 6.0f).requiresCorrectToolForDrops().sound(SoundType.STONE));
    /**
     * Dark timber also repeats templeWoodProps inline rather than calling the helper.
     */
    public static final DeferredBlock<Block> DARK_TIMBER = BLOCKS.registerSimpleBlock(
            "dark_timber", p -> p.strength(2.0f, 3.0f).sound(SoundType.WOOD));
    // 薄板/面砖
    public static final DeferredBlock<Block> RICE_PAPER_WALL = BLOCKS.registerSimpleBlock(
            "rice_paper_wall", p -> p.strength(0.8f).sound(SoundType.WOOD));
    /**
     * The single-argument strength sets both hardness and resistance to 0.8, and no tool is
     * required.
     */
    public static final DeferredBlock<Block> YIN_YANG_MOSAIC = BLOCKS.registerSimpleBlock(
            "yin_yang_mosaic", p -> p.strength(1.8f, 6.0f).requiresCorrectToolForDrops().sound(SoundType.STONE));
    // 暗色建材
    public static final DeferredBlock<Block> ABYSSAL_SLATE = BLOCKS.registerSimpleBlock(
            "abyssal_slate", ModBlocks::templeStoneProps);
    /**
     * A no-argument method reference matches the Supplier overload, so each block gets a new
     * Properties from the helper.
     */
    public static final DeferredBlock<Block> BLOOD_SCRIPT_BRICKS = BLOCKS.registerSimpleBlock(
            "blood_script_bricks", ModBlocks::templeStoneProps);
    public static final DeferredBlock<Block> SOULWOOD_PLANKS = BLOCKS.registerSimpleBlock(
            "soulwood_planks", ModBlocks::templeWoodProps);
    /**
     * Soulwood and the demonic lattice share templeWoodProps through the same Supplier form.
     */
    public static final DeferredBlock<Block> DEMONIC_LATTICE = BLOCKS.registerSimpleBlock(
            "demonic_lattice", ModBlocks::templeWoodProps);

    // ---- 功能方块 ----
    public static final DeferredBlock<CultivationArrayBlock> CULTIVATION_ARRAY = BLOCKS.registerBlock(
            "cultivation_array", CultivationArrayBlock::new,
            p -> p.strength(1.8f, 6.0f).requiresCorrectToolForDrops()
                    .sound(SoundType.STONE)
                    .lightLevel(s -> s.getValue(CultivationArrayBlock.ACTIVE) ? 10 : 3));

    /**
     * Resistance 1200 makes it hard to destroy by explosion. PushReaction.BLOCK stops pistons from
     * moving it.
     */
    public static final DeferredBlock<SectExchangeBlock> SECT_EXCHANGE = BLOCKS.registerBlock(
            "sect_exchange", SectExchangeBlock::new,
            p -> p.strength(4.0f, 1_200.0f).requiresCorrectToolForDrops()
                    .sound(SoundType.STONE)
                    .pushReaction(PushReaction.BLOCK));

    /**
     * instabreak with noCollision makes the rune walkable and breakable in one hit. Light is 3 for
     * every symbol value except FormationSymbol.EXPERIMENTAL, which gives 0.
     */
    public static final DeferredBlock<FormationRuneBlock> FORMATION_RUNE = BLOCKS.registerBlock(
            "formation_rune", FormationRuneBlock::new,
            p -> p.instabreak().noCollision().noOcclusion()
                    .sound(SoundType.WOOL)
                    .lightLevel(s -> s.getValue(FormationRuneBlock.SYMBOL)
                            == FormationSymbol.EXPERIMENTAL ? 0 : 3));

    /**
     * Hardness 6 keeps it breakable by mining. Resistance 3,600,000, the bedrock value, makes
     * explosions unable to destroy it, and the light is a constant 8.
     */
    public static final DeferredBlock<SevenStoryPagodaBlock> SEVEN_STORY_PAGODA = BLOCKS.registerBlock(
            "seven_story_pagoda", SevenStoryPagodaBlock::new,
            p -> p.strength(6.0f, 3_600_000.0f)
                    .sound(SoundType.METAL)
                    .noOcclusion()
                    .lightLevel(s -> 8)
                    .pushReaction(PushReaction.BLOCK));

    /**
     * Hardness -1 makes it unbreakable by mining, as with bedrock. With the same resistance and
     * PushReaction.BLOCK it also cannot be exploded or pushed, and its light is 10.
     */
    public static final DeferredBlock<PagodaFloorGateBlock> PAGODA_FLOOR_GATE = BLOCKS.registerBlock(
            "pagoda_floor_gate", PagodaFloorGateBlock::new,
            p -> p.strength(-1.0f, 3_600_000.0f)
                    .sound(SoundType.METAL)
                    .noOcclusion()
                    .lightLevel(s -> 10)
                    .pushReaction(PushReaction.BLOCK));

    /**
     * Uses the same unbreakable, unpushable settings as the floor gate, with amethyst sound and
     * light 12.
     */
    public static final DeferredBlock<SmallWorldReturnAnchorBlock> REVERSION_GATE = BLOCKS.registerBlock(
            "reversion_gate", SmallWorldReturnAnchorBlock::new,
            p -> p.strength(-1.0f, 3_600_000.0f)
                    .sound(SoundType.AMETHYST)
                    .noOcclusion()
                    .lightLevel(s -> 12)
                    .pushReaction(PushReaction.BLOCK));

    /**
     * Glows at 10 in every state and otherwise matches the temple stone values.
     */
    public static final DeferredBlock<Block> SPIRIT_SEAL_BLOCK = BLOCKS.registerSimpleBlock(
            "spirit_seal_block", p -> p.strength(1.8f, 6.0f)
                    .requiresCorrectToolForDrops().sound(SoundType.STONE)
                    .lightLevel(s -> 10));

    // ---- 神殿装饰方块 ----
    public static final DeferredBlock<Block> ALTAR_WOOD = BLOCKS.registerSimpleBlock(
            "altar_wood", p -> p.strength(2.0f, 3.0f).sound(SoundType.WOOD));
    /**
     * The inline values equal templeStoneProps.
     */
    public static final DeferredBlock<Block> CLOUD_GOLD_TILES = BLOCKS.registerSimpleBlock(
            "cloud_gold_tiles", p -> p.strength(1.8f, 6.0f).requiresCorrectToolForDrops()
                    .sound(SoundType.STONE));
    /**
     * The lambda ignores the Properties it receives and returns a new one from templePlasterProps.
     */
    public static final DeferredBlock<Block> MOONLIT_PLASTER = BLOCKS.registerSimpleBlock(
            "moonlit_plaster", p -> templePlasterProps());
    /**
     * GlazedTerracottaBlock supplies a horizontal facing chosen at placement. The three reliefs
     * below use the same class with stone properties.
     */
    public static final DeferredBlock<GlazedTerracottaBlock> INK_WASH_MURAL = BLOCKS.registerBlock(
            "ink_wash_mural", GlazedTerracottaBlock::new, ModBlocks::templePlasterProps);
    /**
     * noOcclusion is chained onto a fresh templeWoodProps result, so the shared helper itself
     * stays occluding for the other wood blocks.
     */
    public static final DeferredBlock<LatticePanelBlock> VERMILION_LATTICE_PANEL = BLOCKS.registerBlock(
            "vermilion_lattice_panel", LatticePanelBlock::new,
            () -> templeWoodProps().noOcclusion());
    /**
     * Like moonlit plaster, this discards the passed Properties in favour of a fresh helper
     * result.
     */
    public static final DeferredBlock<Block> LOTUS_COURTYARD_TILES = BLOCKS.registerSimpleBlock(
            "lotus_courtyard_tiles", p -> templeStoneProps());
    public static final DeferredBlock<GlazedTerracottaBlock> TIGER_RELIEF = BLOCKS.registerBlock(
            "tiger_relief", GlazedTerracottaBlock::new, ModBlocks::templeStoneProps);
    public static final DeferredBlock<GlazedTerracottaBlock> CRANE_RELIEF = BLOCKS.registerBlock(
            "crane_relief", GlazedTerracottaBlock::new, ModBlocks::templeStoneProps);
    public static final DeferredBlock<GlazedTerracottaBlock> DRAGON_RELIEF = BLOCKS.registerBlock(
            "dragon_relief", GlazedTerracottaBlock::new, ModBlocks::templeStoneProps);

    /**
     * The lambda calls VERMILION_PLANKS.get() only when the stair is built during registration.
     * This works because the planks were registered on BLOCKS earlier and so are created first; a
     * stair declared ahead of its base block would fail at that get().
     */
    public static final DeferredBlock<StairBlock> VERMILION_STAIRS = BLOCKS.registerBlock(
            "vermilion_stairs", p -> new StairBlock(VERMILION_PLANKS.get().defaultBlockState(), p),
            ModBlocks::templeWoodProps);
    public static final DeferredBlock<SlabBlock> VERMILION_SLAB = BLOCKS.registerBlock(
            "vermilion_slab", SlabBlock::new, ModBlocks::templeWoodProps);
    /**
     * Jade brick stairs copy their base state from JADE_BRICKS, which is declared above so that it
     * is built first.
     */
    public static final DeferredBlock<StairBlock> JADE_BRICK_STAIRS = BLOCKS.registerBlock(
            "jade_brick_stairs", p -> new StairBlock(JADE_BRICKS.get().defaultBlockState(), p),
            ModBlocks::templeStoneProps);
    public static final DeferredBlock<SlabBlock> JADE_BRICK_SLAB = BLOCKS.registerBlock(
            "jade_brick_slab", SlabBlock::new, ModBlocks::templeStoneProps);
    /**
     * The roof stairs depend on TEMPLE_ROOF_TILES already existing when this lambda runs.
     */
    public static final DeferredBlock<StairBlock> TEMPLE_ROOF_STAIRS = BLOCKS.registerBlock(
            "temple_roof_stairs", p -> new StairBlock(TEMPLE_ROOF_TILES.get().defaultBlockState(), p),
            ModBlocks::templeStoneProps);
    public static final DeferredBlock<SlabBlock> TEMPLE_ROOF_SLAB = BLOCKS.registerBlock(
            "temple_roof_slab", SlabBlock::new, ModBlocks::templeStoneProps);
    /**
     * RotatedPillarBlock adds an axis property, so the pillar can lie along any of the three axes.
     */
    public static final DeferredBlock<RotatedPillarBlock> DARK_TIMBER_PILLAR = BLOCKS.registerBlock(
            "dark_timber_pillar", RotatedPillarBlock::new, ModBlocks::templeWoodProps);
    /**
     * The base state comes from DARK_TIMBER, which is registered earlier on the same register.
     */
    public static final DeferredBlock<StairBlock> DARK_TIMBER_STAIRS = BLOCKS.registerBlock(
            "dark_timber_stairs", p -> new StairBlock(DARK_TIMBER.get().defaultBlockState(), p),
            ModBlocks::templeWoodProps);
    public static final DeferredBlock<SlabBlock> DARK_TIMBER_SLAB = BLOCKS.registerBlock(
            "dark_timber_slab", SlabBlock::new, ModBlocks::templeWoodProps);
    /**
     * The wall uses stone properties, so, like the jade bricks, it needs the correct tool to drop.
     */
    public static final DeferredBlock<WallBlock> JADE_BRICK_WALL = BLOCKS.registerBlock(
            "jade_brick_wall", WallBlock::new, ModBlocks::templeStoneProps);
    public static final DeferredBlock<RotatedPillarBlock> TEMPLE_ROOF_RIDGE = BLOCKS.registerBlock(
            "temple_roof_ridge", RotatedPillarBlock::new, ModBlocks::templeStoneProps);
    /**
     * noOcclusion is added for the finial's non-cube shape without changing templeStoneProps.
     */
    public static final DeferredBlock<RoofFinialBlock> TEMPLE_ROOF_FINIAL = BLOCKS.registerBlock(
            "temple_roof_finial", RoofFinialBlock::new,
            () -> templeStoneProps().noOcclusion());

    /**
     * A carpet block with 0.2 strength and wool sound.
     */
    public static final DeferredBlock<CarpetBlock> TRAINING_MAT = BLOCKS.registerBlock(
            "training_mat", CarpetBlock::new,
            () -> BlockBehaviour.Properties.of().strength(0.2f).sound(SoundType.WOOL).noOcclusion());
    public static final DeferredBlock<MeditationCushionBlock> MEDITATION_CUSHION = BLOCKS.registerBlock(
            "meditation_cushion", MeditationCushionBlock::new,
            () -> BlockBehaviour.Properties.of().strength(0.4f).sound(SoundType.WOOL).noOcclusion());
    /**
     * Light 15 is the maximum level and holds in every state.
     */
    public static final DeferredBlock<SpiritLanternBlock> SPIRIT_LANTERN = BLOCKS.registerBlock(
            "spirit_lantern", SpiritLanternBlock::new,
            () -> BlockBehaviour.Properties.of().strength(0.8f).sound(SoundType.LANTERN)
                    .lightLevel(s -> 15).noOcclusion());
    /**
     * Emits a constant light of 4, with stone strength of 1.5 hardness and 3.0 resistance.
     */
    public static final DeferredBlock<IncenseBurnerBlock> SPIRIT_INCENSE_BURNER = BLOCKS.registerBlock(
            "spirit_incense_burner", IncenseBurnerBlock::new,
            () -> BlockBehaviour.Properties.of().strength(1.5f, 3.0f).sound(SoundType.STONE)
                    .lightLevel(s -> 4).noOcclusion());
    /**
     * Needs no tool to drop, and noOcclusion suits its non-cube shape.
     */
    public static final DeferredBlock<TrainingDummyBlock> TRAINING_DUMMY = BLOCKS.registerBlock(
            "training_dummy", TrainingDummyBlock::new,
            () -> BlockBehaviour.Properties.of().strength(1.5f, 2.0f).sound(SoundType.WOOD).noOcclusion());

    // ---- 灵田 ----
    public static final DeferredBlock<Block> SPIRITUAL_SOIL = BLOCKS.registerSimpleBlock(
            "spiritual_soil", p -> p.strength(0.6f).sound(SoundType.GRAVEL).randomTicks());
    /**
     * Both essence ores glow at 4. The deepslate one is again 1.5 harder, 4.5 against 3.0.
     */
    public static final DeferredBlock<Block> SPIRIT_ESSENCE_ORE = BLOCKS.registerSimpleBlock(
            "spirit_essence_ore", ore(3.0f, 3.0f, 4));
    public static final DeferredBlock<Block> DEEPSLATE_SPIRIT_ESSENCE_ORE = BLOCKS.registerSimpleBlock(
            "deepslate_spirit_essence_ore", ore(4.5f, 3.0f, 4));

    public static final DeferredBlock<RotatedPillarBlock> JADEHEART_GINKGO_LOG = BLOCKS.registerBlock(
            "jadeheart_ginkgo_log", RotatedPillarBlock::new, ModBlocks::spiritualLogProps);
    /**
     * The float passed with the properties differs per tree: 0.012 for ginkgo, 0.010 for pine and
     * 0.008 for ironwood.
     */
    public static final DeferredBlock<TintedParticleLeavesBlock> JADEHEART_GINKGO_LEAVES = BLOCKS.registerBlock(
            "jadeheart_ginkgo_leaves", p -> new TintedParticleLeavesBlock(0.012F, p),
            ModBlocks::spiritualLeavesProps);
    /**
     * The grower is created inside the lambda, so the key martialarts:jadeheart_ginkgo is built
     * when the sapling itself is built.
     */
    public static final DeferredBlock<SpiritSaplingBlock> JADEHEART_GINKGO_SAPLING = BLOCKS.registerBlock(
            "jadeheart_ginkgo_sapling",
            p -> new SpiritSaplingBlock(spiritualTreeGrower("jadeheart_ginkgo"), p),
            ModBlocks::spiritualSaplingProps);

    public static final DeferredBlock<RotatedPillarBlock> CLOUDVEIL_PINE_LOG = BLOCKS.registerBlock(
            "cloudveil_pine_log", RotatedPillarBlock::new, ModBlocks::spiritualLogProps);
    public static final DeferredBlock<TintedParticleLeavesBlock> CLOUDVEIL_PINE_LEAVES = BLOCKS.registerBlock(
            "cloudveil_pine_leaves", p -> new TintedParticleLeavesBlock(0.010F, p),
            ModBlocks::spiritualLeavesProps);
    public static final DeferredBlock<SpiritSaplingBlock> CLOUDVEIL_PINE_SAPLING = BLOCKS.registerBlock(
            "cloudveil_pine_sapling",
            p -> new SpiritSaplingBlock(spiritualTreeGrower("cloudveil_pine"), p),
            ModBlocks::spiritualSaplingProps);

    public static final DeferredBlock<RotatedPillarBlock> EMBERBLOOD_IRONWOOD_LOG = BLOCKS.registerBlock(
            "emberblood_ironwood_log", RotatedPillarBlock::new, ModBlocks::spiritualLogProps);
    public static final DeferredBlock<TintedParticleLeavesBlock> EMBERBLOOD_IRONWOOD_LEAVES = BLOCKS.registerBlock(
            "emberblood_ironwood_leaves", p -> new TintedParticleLeavesBlock(0.008F, p),
            ModBlocks::spiritualLeavesProps);
    public static final DeferredBlock<SpiritSaplingBlock> EMBERBLOOD_IRONWOOD_SAPLING = BLOCKS.registerBlock(
            "emberblood_ironwood_sapling",
            p -> new SpiritSaplingBlock(spiritualTreeGrower("emberblood_ironwood"), p),
            ModBlocks::spiritualSaplingProps);

    /**
     * The seed item is looked up only when this supplier is called, not while this field
     * initialises, so ModItems needs no registered item at this point.
     */
    public static final DeferredBlock<SpiritCropBlock> COMMON_RICE = crop("common_rice",
            () -> ModItems.COMMON_RICE_SEEDS.get());
    public static final DeferredBlock<SpiritCropBlock> SPIRIT_RICE = crop("spirit_rice",
            () -> ModItems.SPIRIT_RICE_SEEDS.get());
    public static final DeferredBlock<SpiritCropBlock> HEAVENLY_RICE = crop("heavenly_rice",
            () -> ModItems.HEAVENLY_RICE_SEEDS.get());

    /**
     * Herbs follow the same deferred seed lookup, built through herb() instead of crop().
     */
    public static final DeferredBlock<HerbCropBlock> GINSENG = herb("ginseng",
            () -> ModItems.GINSENG_SEEDS.get());
    public static final DeferredBlock<HerbCropBlock> IRON_BARK_ROOT = herb("iron_bark_root",
            () -> ModItems.IRON_BARK_ROOT_SEEDS.get());
    public static final DeferredBlock<HerbCropBlock> CLOUD_LOTUS = herb("cloud_lotus",
            () -> ModItems.CLOUD_LOTUS_SEEDS.get());
    public static final DeferredBlock<HerbCropBlock> MOONDEW_ORCHID = herb("moondew_orchid",
            () -> ModItems.MOONDEW_ORCHID_SEEDS.get());
    public static final DeferredBlock<HerbCropBlock> EMBERHEART_BLOOM = herb("emberheart_bloom",
            () -> ModItems.EMBERHEART_BLOOM_SEEDS.get());
    public static final DeferredBlock<HerbCropBlock> STARVEIN_FERN = herb("starvein_fern",
            () -> ModItems.STARVEIN_FERN_SEEDS.get());

    // ---- 野外灵火：不可破坏 ----
    public static final DeferredBlock<WildSpiritualFlameBlock> WILD_SPIRITUAL_FLAME = BLOCKS.registerBlock(
            "wild_spiritual_flame",
            WildSpiritualFlameBlock::new,
            () -> BlockBehaviour.Properties.of()
                          .noCollision().noOcclusion().strength(-1.0f, 3_600_000.0f)
                          .lightLevel(s -> 13)
                          .sound(SoundType.AMETHYST_CLUSTER)
                          .pushReaction(PushReaction.BLOCK));

    /**
     * Shared by every crop and herb. randomTicks drives growth, noCollision and instabreak make
     * them walk-through and one-hit, and DESTROY makes pistons break them.
     */
    private static BlockBehaviour.Properties cropProps() {
        return BlockBehaviour.Properties.of().noCollision().randomTicks().instabreak()
                .sound(SoundType.CROP).pushReaction(PushReaction.DESTROY);
    }

    /**
     * Wraps registerBlock for SpiritCropBlock. It hands the seed supplier to the constructor
     * unchanged and takes cropProps through the Supplier overload, so each crop gets its own
     * Properties.
     */
    private static DeferredBlock<SpiritCropBlock> crop(String id,
                                                       Supplier<? extends ItemLike> seed) {
        return BLOCKS.registerBlock(id, p -> new SpiritCropBlock(p, seed), ModBlocks::cropProps);
    }

    /**
     * The same wrapper as crop() but building a HerbCropBlock, with the seed supplier passed
     * through unchanged.
     */
    private static DeferredBlock<HerbCropBlock> herb(String id,
                                                     Supplier<? extends ItemLike> seed) {
        return BLOCKS.registerBlock(id, p -> new HerbCropBlock(p, seed), ModBlocks::cropProps);
    }
}
