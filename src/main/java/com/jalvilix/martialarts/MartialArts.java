/*
 * Registers the mod's content and hooks with NeoForge when the mod loads. The constructor only
 * attaches deferred registers, game-test classes and listeners to the mod event bus. Tab contents,
 * entity attribute sets, spawn rules and world-generation hooks are filled in later, when the bus
 * fires the matching events. Both creative tabs read item holders from ModItems inside lambdas, so
 * they rely on ModItems.ITEMS being registered on the same bus. Common setup then adds a
 * TerraBlender overworld region and surface rules on the main thread.
 */
package com.jalvilix.martialarts;

import com.jalvilix.martialarts.block.ModBlocks;
import com.jalvilix.martialarts.block.entity.ModBlockEntities;
import com.jalvilix.martialarts.core.ModAttachments;
import com.jalvilix.martialarts.core.ModTicketTypes;
import com.jalvilix.martialarts.entity.ChildEntity;
import com.jalvilix.martialarts.entity.CivilianEntity;
import com.jalvilix.martialarts.entity.CultivationPuppetEntity;
import com.jalvilix.martialarts.entity.CultivatorProtectorEntity;
import com.jalvilix.martialarts.entity.DemonApeEntity;
import com.jalvilix.martialarts.entity.DemonicCultivatorEntity;
import com.jalvilix.martialarts.entity.DemonicMerchantEntity;
import com.jalvilix.martialarts.entity.EvilMartialArtistEntity;
import com.jalvilix.martialarts.entity.GrandmasterEntity;
import com.jalvilix.martialarts.entity.GuardEntity;
import com.jalvilix.martialarts.entity.ImmortalMasterEntity;
import com.jalvilix.martialarts.entity.InkKrakenEntity;
import com.jalvilix.martialarts.entity.KunEntity;
import com.jalvilix.martialarts.entity.MasterEntity;
import com.jalvilix.martialarts.entity.MerchantEntity;
import com.jalvilix.martialarts.entity.ModEntities;
import com.jalvilix.martialarts.entity.MoonJellyEntity;
import com.jalvilix.martialarts.entity.QiStagEntity;
import com.jalvilix.martialarts.entity.ScholarEntity;
import com.jalvilix.martialarts.entity.SpiritBeastEntity;
import com.jalvilix.martialarts.entity.SpiritCraneEntity;
import com.jalvilix.martialarts.entity.SpiritKoiEntity;
import com.jalvilix.martialarts.entity.boss.AzureDragonEntity;
import com.jalvilix.martialarts.entity.boss.BanditWarlordEntity;
import com.jalvilix.martialarts.entity.boss.BlackTortoiseEntity;
import com.jalvilix.martialarts.entity.boss.FloodDragonEntity;
import com.jalvilix.martialarts.entity.boss.JadeSerpentEntity;
import com.jalvilix.martialarts.entity.boss.StoneColossusEntity;
import com.jalvilix.martialarts.entity.boss.VermilionPhoenixEntity;
import com.jalvilix.martialarts.entity.boss.WhiteTigerEntity;
import com.jalvilix.martialarts.entity.wave4.BloodBatEntity;
import com.jalvilix.martialarts.entity.wave4.BoneSerpentEntity;
import com.jalvilix.martialarts.entity.wave4.CinderHoundEntity;
import com.jalvilix.martialarts.entity.wave4.GaleShrikeEntity;
import com.jalvilix.martialarts.entity.wave4.GoldenSpiritToadEntity;
import com.jalvilix.martialarts.entity.wave4.MistRamEntity;
import com.jalvilix.martialarts.entity.wave4.NineTailedFoxEntity;
import com.jalvilix.martialarts.entity.wave4.PixiuEntity;
import com.jalvilix.martialarts.entity.wave4.QilinEntity;
import com.jalvilix.martialarts.entity.wave4.SilkSylphEntity;
import com.jalvilix.martialarts.entity.wave4.StormRocEntity;
import com.jalvilix.martialarts.entity.wave4.TaotieSpawnEntity;
import com.jalvilix.martialarts.entity.wave4.ThunderMothEntity;
import com.jalvilix.martialarts.formation.VoidPassageChunkLoading;
import com.jalvilix.martialarts.gametest.AlchemySystemGameTests;
import com.jalvilix.martialarts.gametest.AlignmentDisguiseGameTests;
import com.jalvilix.martialarts.gametest.BanditFactionGameTests;
import com.jalvilix.martialarts.gametest.BeastTamingGameTests;
import com.jalvilix.martialarts.gametest.BodyHealthGameTests;
import com.jalvilix.martialarts.gametest.CultivationMapGameTests;
import com.jalvilix.martialarts.gametest.CultivationProgressionGameTests;
import com.jalvilix.martialarts.gametest.DemonicRiteGameTests;
import com.jalvilix.martialarts.gametest.GluttonyPathGameTests;
import com.jalvilix.martialarts.gametest.ImmortalTechniqueGameTests;
import com.jalvilix.martialarts.gametest.LargeCombatFormationGameTests;
import com.jalvilix.martialarts.gametest.LegendaryArtifactBalanceGameTests;
import com.jalvilix.martialarts.gametest.LegendaryInheritanceGameTests;
import com.jalvilix.martialarts.gametest.MartialBiomeGameTests;
import com.jalvilix.martialarts.gametest.MerchantEconomyGameTests;
import com.jalvilix.martialarts.gametest.MyriadFormationDiscGameTests;
import com.jalvilix.martialarts.gametest.PlayerFeedbackGameTests;
import com.jalvilix.martialarts.gametest.PlayerLineageGameTests;
import com.jalvilix.martialarts.gametest.PortableArrayDiscGameTests;
import com.jalvilix.martialarts.gametest.PuppetMiningGameTests;
import com.jalvilix.martialarts.gametest.PuppetProfessionGameTests;
import com.jalvilix.martialarts.gametest.QiInspectionGameTests;
import com.jalvilix.martialarts.gametest.QuestBoardGameTests;
import com.jalvilix.martialarts.gametest.SectBoundaryGameTests;
import com.jalvilix.martialarts.gametest.SectGameTests;
import com.jalvilix.martialarts.gametest.SectQuestGameTests;
import com.jalvilix.martialarts.gametest.SmallWorldGameTests;
import com.jalvilix.martialarts.gametest.SpiritBeastExpansionGameTests;
import com.jalvilix.martialarts.gametest.SpiritCropPlacementGameTests;
import com.jalvilix.martialarts.gametest.SpiritKoiVariantGameTests;
import com.jalvilix.martialarts.gametest.SpiritVesselModuleGameTests;
import com.jalvilix.martialarts.gametest.SpiritualForestryGameTests;
import com.jalvilix.martialarts.gametest.StarfoldGameTests;
import com.jalvilix.martialarts.gametest.VeinMasterGameTests;
import com.jalvilix.martialarts.gametest.VillageProtectorGameTests;
import com.jalvilix.martialarts.gametest.WaveFourBeastGameTests;
import com.jalvilix.martialarts.inventory.ModMenus;
import com.jalvilix.martialarts.item.ModItems;
import com.jalvilix.martialarts.network.Payloads;
import com.jalvilix.martialarts.worldgen.ModStructurePlacements;
import com.jalvilix.martialarts.worldgen.ModStructures;
import com.jalvilix.martialarts.worldgen.tree.ModSpiritTreePlacers;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The loader builds this class for the mod whose id is given here, passing in the mod event bus
 * and the container. The id has to match the one declared in the mod's metadata for that lookup to
 * succeed.
 */
@Mod(MartialArts.MODID)
public class MartialArts {
    /**
     * Namespace for every id built in this class. The tab keys become martialarts:martial_arts and
     * martialarts:martial_arts_spawns, and the TerraBlender region becomes
     * martialarts:cultivation_mountains. The surface rules are also filed under this string.
     */
    public static final String MODID = "martialarts";

    /**
     * Holds the two tab entries below until the creative-tab registry event fires. Neither tab
     * exists unless this register is attached to the mod bus, which the constructor does.
     */
    public static final DeferredRegister<CreativeModeTab> CREATIVE_MODE_TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, MODID);

    /**
     * The builder sits inside a supplier, so it runs at registry time rather than at class load.
     * withTabsBefore(COMBAT) places vanilla's combat tab ahead of this tab in the tab order. The
     * title is a translation key, so the shown name comes from the language files. The icon
     * supplier reads ModItems.SWORD only when the tab is drawn, by which time that holder is
     * bound.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> MARTIAL_ARTS_TAB =
            CREATIVE_MODE_TABS.register("martial_arts", () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.martialarts"))
                    .withTabsBefore(CreativeModeTabs.COMBAT)
                    .icon(() -> ModItems.SWORD.get().getDefaultInstance())
                    .displayItems((parameters, output) -> {
                        // Weapons
                        output.accept(ModItems.SWORD.get());
                        // The display lambda runs when the tab's contents are built, not when it
                        // is registered, so every .get() here reads an already-bound holder. The
                        // order of accept calls is the order of slots in the tab, so an insertion
                        // shifts every later item. Accepting the same item twice makes vanilla's
                        // display builder throw, so each item appears once in this list.
                        output.accept(ModItems.SABER.get());
                        output.accept(ModItems.SPEAR.get());
                        output.accept(ModItems.STAFF.get());
                        // Currency
                        output.accept(ModItems.COPPER_COIN.get());
                        // The coins run copper, silver, gold, platinum. That is the only part of
                        // the list that matches its Currency heading.
                        output.accept(ModItems.SILVER_COIN.get());
                        output.accept(ModItems.GOLD_COIN.get());
                        output.accept(ModItems.PLATINUM_COIN.get());
                        // From here down to SWORD_TOMB_TALLY the entries are scrolls, formation
                        // tools, tokens and artifacts that have no heading of their own, so they
                        // sit under Currency in the code.
                        output.accept(ModItems.TECHNIQUE_SCROLL.get());
                        output.accept(ModItems.FORBIDDEN_BLOOD_SCRIPTURE.get());
                        output.accept(ModItems.HEART_DEMON_SHARD.get());
                        output.accept(ModItems.FORMATION_BRUSH.get());
                        output.accept(ModItems.FORMATION_COMPASS.get());
                        output.accept(ModItems.FORMATION_MANUAL.get());
                        output.accept(ModItems.FORMATION_RUBBING.get());
                        output.accept(ModItems.FORMATION_RUNE.get());
                        // PORTABLE_ARRAY_DISC, like MYRIAD_FORMATION_DISC further down, has a
                        // game-test class of matching name that the constructor hands the bus to.
                        output.accept(ModItems.PORTABLE_ARRAY_DISC.get());
                        output.accept(ModItems.FORMATION_ACCESS_SEAL.get());
                        output.accept(ModItems.SECT_TOKEN.get());
                        output.accept(ModItems.UNRAVELING_NEEDLE.get());
                        // The named artifacts from here to SWORD_TOMB_TALLY follow the formation
                        // tools directly, so this tab shows them between formation items and the
                        // backpack.
                        output.accept(ModItems.SEVEN_STORY_PAGODA.get());
                        output.accept(ModItems.SWALLOWING_HEAVEN_GOURD.get());
                        output.accept(ModItems.MOUNTAIN_RIVER_IMPERIAL_SEAL.get());
                        output.accept(ModItems.SAMSARA_NIRVANA_LOTUS.get());
                        output.accept(ModItems.MYRIAD_FORMATION_DISC.get());
                        output.accept(ModItems.STARFOLD_MOTHER_COMPASS.get());
                        output.accept(ModItems.RETURNING_STAR_TALISMAN.get());
                        output.accept(ModItems.EARTHVEIN_RESONATOR.get());
                        output.accept(ModItems.RAIN_NOURISHED_WORLDSEED.get());
                        output.accept(ModItems.SWORD_TOMB_TALLY.get());
                        // Backpack
                        output.accept(ModItems.BACKPACK.get());
                        // The gourd is the second and last entry under the Backpack heading, so
                        // that heading covers two slots.
                        output.accept(ModItems.GLUTTONS_PROVISION_GOURD.get());
                        // Armor
                        output.accept(ModItems.TRAINING_GI_TOP.get());
                        // Each garment is listed as its top followed by its lower piece, which
                        // keeps every pair side by side in the tab. Adding a set as a top and
                        // bottom pair keeps that pattern.
                        output.accept(ModItems.TRAINING_GI_PANTS.get());
                        output.accept(ModItems.GUARD_TUNIC.get());
                        output.accept(ModItems.GUARD_LEGGINGS.get());
                        output.accept(ModItems.SILK_ROBE_TOP.get());
                        output.accept(ModItems.SILK_ROBE_PANTS.get());
                        output.accept(ModItems.BANDIT_GARB_TOP.get());
                        output.accept(ModItems.BANDIT_GARB_PANTS.get());
                        output.accept(ModItems.MASTER_ROBE_TOP.get());
                        output.accept(ModItems.MASTER_ROBE_PANTS.get());
                        // Female
                        output.accept(ModItems.SILK_DRESS_TOP.get());
                        // These two sets end in skirts rather than pants. The crane, phoenix and
                        // blood demon robes further down also end in skirts, but they are grouped
                        // under Thematic instead.
                        output.accept(ModItems.SILK_DRESS_SKIRT.get());
                        output.accept(ModItems.QIPAO_TOP.get());
                        output.accept(ModItems.QIPAO_SKIRT.get());
                        // Thematic
                        output.accept(ModItems.ROGUE_LEATHERS_TOP.get());
                        // Fourteen thematic sets follow, each again a top and its lower piece,
                        // through the void robe.
                        output.accept(ModItems.ROGUE_LEATHERS_PANTS.get());
                        output.accept(ModItems.SHADOW_WRAPS_TOP.get());
                        output.accept(ModItems.SHADOW_WRAPS_PANTS.get());
                        output.accept(ModItems.TIGER_GI_TOP.get());
                        output.accept(ModItems.TIGER_GI_PANTS.get());
                        output.accept(ModItems.CRANE_ROBE_TOP.get());
                        output.accept(ModItems.CRANE_ROBE_SKIRT.get());
                        output.accept(ModItems.DRAGON_ROBE_TOP.get());
                        output.accept(ModItems.DRAGON_ROBE_PANTS.get());
                        output.accept(ModItems.SERPENT_ROBE_TOP.get());
                        output.accept(ModItems.SERPENT_ROBE_PANTS.get());
                        output.accept(ModItems.DEMON_SPEAR_GARB_TOP.get());
                        output.accept(ModItems.DEMON_SPEAR_GARB_PANTS.get());
                        output.accept(ModItems.SHADOW_GARB_TOP.get());
                        output.accept(ModItems.SHADOW_GARB_PANTS.get());
                        output.accept(ModItems.PHOENIX_ROBE_TOP.get());
                        output.accept(ModItems.PHOENIX_ROBE_SKIRT.get());
                        output.accept(ModItems.THUNDER_ROBE_TOP.get());
                        output.accept(ModItems.THUNDER_ROBE_PANTS.get());
                        output.accept(ModItems.BLOOD_DEMON_ROBE_TOP.get());
                        output.accept(ModItems.BLOOD_DEMON_ROBE_SKIRT.get());
                        output.accept(ModItems.VOID_ROBE_TOP.get());
                        output.accept(ModItems.VOID_ROBE_PANTS.get());
                        // Advanced materials
                        output.accept(ModItems.RAW_SPIRIT_IRON.get());
                        // Each raw ore item is followed by its ingot, giving four raw and ingot
                        // pairs before the forge entries.
                        output.accept(ModItems.SPIRIT_IRON_INGOT.get());
                        output.accept(ModItems.RAW_MYTHRIL.get());
                        output.accept(ModItems.MYTHRIL_INGOT.get());
                        output.accept(ModItems.RAW_ADAMANTINE.get());
                        output.accept(ModItems.ADAMANTINE_INGOT.get());
                        output.accept(ModItems.RAW_STAR_STEEL.get());
                        output.accept(ModItems.STAR_STEEL_INGOT.get());
                        // From the forge item onward, the Advanced materials heading also covers
                        // placeable forge items, three alloy ingots, books, flying swords, vessel
                        // plates and hulls, puppet cores and matrices, survey tools, beast items,
                        // storage rings and three full gear tiers. None of these has a heading of
                        // its own.
                        output.accept(ModItems.SPIRIT_FORGE_ITEM.get());
                        output.accept(ModItems.FORGE_CORE.get());
                        // The three alloy ingots name the same three tiers, spiritsteel, astral
                        // and empyrean, that the armor, weapon and tool runs below use in the same
                        // order.
                        output.accept(ModItems.SPIRITSTEEL_INGOT.get());
                        output.accept(ModItems.ASTRAL_ALLOY_INGOT.get());
                        output.accept(ModItems.EMPYREAN_ALLOY_INGOT.get());
                        output.accept(ModItems.ARTIFICERS_PRIMER.get());
                        output.accept(ModItems.ALCHEMISTS_JOURNAL.get());
                        output.accept(ModItems.CULTIVATION_CODEX.get());
                        output.accept(ModItems.FLYING_SWORD.get());
                        // The blank plate comes before the three named plates and the flying
                        // swords. The hulls that follow are listed together with the keel placed
                        // among them.
                        output.accept(ModItems.BLANK_VESSEL_FORMATION_PLATE.get());
                        output.accept(ModItems.AEGIS_WARD_PLATE.get());
                        output.accept(ModItems.SWORD_BATTERY_PLATE.get());
                        output.accept(ModItems.WIND_GUIDANCE_PLATE.get());
                        output.accept(ModItems.GRAND_FLYING_SWORD.get());
                        output.accept(ModItems.SPIRIT_SKIFF_HULL.get());
                        output.accept(ModItems.CLOUD_CUTTER_HULL.get());
                        output.accept(ModItems.HEAVENLY_BARGE_HULL.get());
                        output.accept(ModItems.CLOUDHEART_KEEL.get());
                        output.accept(ModItems.CLOUD_PALACE_ARK_HULL.get());
                        output.accept(ModItems.REFINEMENT_RESIDUE.get());
                        // The training core and the three matrices are next to each other, and the
                        // constructor registers puppet game-test classes for mining and
                        // professions.
                        output.accept(ModItems.TRAINING_PUPPET_CORE.get());
                        output.accept(ModItems.EARTHPULSE_MINING_MATRIX.get());
                        output.accept(ModItems.FIVE_GRAIN_STEWARD_MATRIX.get());
                        output.accept(ModItems.FORMATION_CUSTODIAN_MATRIX.get());
                        output.accept(ModItems.VEIN_SEEKER.get());
                        output.accept(ModItems.MERIDIAN_SURVEYOR.get());
                        output.accept(ModItems.SPIRIT_TETHER_BELL.get());
                        output.accept(ModItems.CLOUDSTEP_FORMATION_PINS.get());
                        output.accept(ModItems.FORMATION_MENDER_NEEDLE.get());
                        output.accept(ModItems.BEAST_TAMER_SEAL.get());
                        output.accept(ModItems.BEAST_BAG.get());
                        output.accept(ModItems.SPATIAL_SHARD.get());
                        // Storage rings run low, mid, high, the same grade words used by the
                        // spirit stones further down.
                        output.accept(ModItems.STORAGE_RING_LOW.get());
                        output.accept(ModItems.STORAGE_RING_MID.get());
                        output.accept(ModItems.STORAGE_RING_HIGH.get());
                        // Gear runs tier by tier within each kind: armor as helmet, chestplate,
                        // leggings, boots; then weapons as sword, saber, spear, staff; then tools
                        // as pickaxe, axe, shovel, hoe. A new tier needs one entry at the end of
                        // each of the three runs to keep that layout.
                        output.accept(ModItems.SPIRITSTEEL_HELMET.get());
                        output.accept(ModItems.SPIRITSTEEL_CHESTPLATE.get());
                        output.accept(ModItems.SPIRITSTEEL_LEGGINGS.get());
                        output.accept(ModItems.SPIRITSTEEL_BOOTS.get());
                        output.accept(ModItems.ASTRAL_HELMET.get());
                        output.accept(ModItems.ASTRAL_CHESTPLATE.get());
                        output.accept(ModItems.ASTRAL_LEGGINGS.get());
                        output.accept(ModItems.ASTRAL_BOOTS.get());
                        output.accept(ModItems.EMPYREAN_HELMET.get());
                        output.accept(ModItems.EMPYREAN_CHESTPLATE.get());
                        output.accept(ModItems.EMPYREAN_LEGGINGS.get());
                        output.accept(ModItems.EMPYREAN_BOOTS.get());
                        // The weapon run repeats the four base weapon types from the top of the
                        // tab, once for each alloy tier.
                        output.accept(ModItems.SPIRITSTEEL_SWORD.get());
                        output.accept(ModItems.SPIRITSTEEL_SABER.get());
                        output.accept(ModItems.SPIRITSTEEL_SPEAR.get());
                        output.accept(ModItems.SPIRITSTEEL_STAFF.get());
                        output.accept(ModItems.ASTRAL_SWORD.get());
                        output.accept(ModItems.ASTRAL_SABER.get());
                        output.accept(ModItems.ASTRAL_SPEAR.get());
                        output.accept(ModItems.ASTRAL_STAFF.get());
                        output.accept(ModItems.EMPYREAN_SWORD.get());
                        output.accept(ModItems.EMPYREAN_SABER.get());
                        output.accept(ModItems.EMPYREAN_SPEAR.get());
                        output.accept(ModItems.EMPYREAN_STAFF.get());
                        // The tool run closes the Advanced materials heading with four tools for
                        // each of the three tiers.
                        output.accept(ModItems.SPIRITSTEEL_PICKAXE.get());
                        output.accept(ModItems.SPIRITSTEEL_AXE.get());
                        output.accept(ModItems.SPIRITSTEEL_SHOVEL.get());
                        output.accept(ModItems.SPIRITSTEEL_HOE.get());
                        output.accept(ModItems.ASTRAL_PICKAXE.get());
                        output.accept(ModItems.ASTRAL_AXE.get());
                        output.accept(ModItems.ASTRAL_SHOVEL.get());
                        output.accept(ModItems.ASTRAL_HOE.get());
                        output.accept(ModItems.EMPYREAN_PICKAXE.get());
                        output.accept(ModItems.EMPYREAN_AXE.get());
                        output.accept(ModItems.EMPYREAN_SHOVEL.get());
                        output.accept(ModItems.EMPYREAN_HOE.get());
                        // Ores & blocks
                        output.accept(ModItems.SPIRIT_IRON_ORE_ITEM.get());
                        // Each of the four metals lists its stone ore, deepslate ore and storage
                        // block in that order. The spatial ore has two ore forms and no block, and
                        // the crystal and stone entries after it are single blocks.
                        output.accept(ModItems.DEEPSLATE_SPIRIT_IRON_ORE_ITEM.get());
                        output.accept(ModItems.SPIRIT_IRON_BLOCK_ITEM.get());
                        output.accept(ModItems.MYTHRIL_ORE_ITEM.get());
                        output.accept(ModItems.DEEPSLATE_MYTHRIL_ORE_ITEM.get());
                        output.accept(ModItems.MYTHRIL_BLOCK_ITEM.get());
                        output.accept(ModItems.ADAMANTINE_ORE_ITEM.get());
                        output.accept(ModItems.DEEPSLATE_ADAMANTINE_ORE_ITEM.get());
                        output.accept(ModItems.ADAMANTINE_BLOCK_ITEM.get());
                        output.accept(ModItems.STAR_STEEL_ORE_ITEM.get());
                        output.accept(ModItems.DEEPSLATE_STAR_STEEL_ORE_ITEM.get());
                        output.accept(ModItems.STAR_STEEL_BLOCK_ITEM.get());
                        output.accept(ModItems.SPATIAL_ORE_ITEM.get());
                        output.accept(ModItems.DEEPSLATE_SPATIAL_ORE_ITEM.get());
                        // CLOUDSTONE and the three crystal blocks have no ore variants, so each is
                        // one slot.
                        output.accept(ModItems.CLOUDSTONE_ITEM.get());
                        output.accept(ModItems.JADE_CRYSTAL_BLOCK_ITEM.get());
                        output.accept(ModItems.FROST_CRYSTAL_BLOCK_ITEM.get());
                        output.accept(ModItems.EMBER_CRYSTAL_BLOCK_ITEM.get());
                        output.accept(ModItems.EMBER_STONE_ITEM.get());
                        // Decorative
                        output.accept(ModItems.VERMILION_PLANKS_ITEM.get());
                        // The vermilion, jade, temple roof and dark timber families each list the
                        // base block first, then its shaped variants such as stairs, slabs, walls
                        // and panels.
                        output.accept(ModItems.CARVED_VERMILION_ITEM.get());
                        output.accept(ModItems.VERMILION_STAIRS_ITEM.get());
                        output.accept(ModItems.VERMILION_SLAB_ITEM.get());
                        output.accept(ModItems.VERMILION_LATTICE_PANEL_ITEM.get());
                        output.accept(ModItems.JADE_BRICKS_ITEM.get());
                        output.accept(ModItems.CARVED_JADE_ITEM.get());
                        output.accept(ModItems.JADE_BRICK_STAIRS_ITEM.get());
                        output.accept(ModItems.JADE_BRICK_SLAB_ITEM.get());
                        output.accept(ModItems.JADE_BRICK_WALL_ITEM.get());
                        output.accept(ModItems.TEMPLE_ROOF_TILES_ITEM.get());
                        output.accept(ModItems.TEMPLE_ROOF_STAIRS_ITEM.get());
                        output.accept(ModItems.TEMPLE_ROOF_SLAB_ITEM.get());
                        output.accept(ModItems.TEMPLE_ROOF_RIDGE_ITEM.get());
                        output.accept(ModItems.TEMPLE_ROOF_FINIAL_ITEM.get());
                        output.accept(ModItems.DARK_TIMBER_ITEM.get());
                        output.accept(ModItems.DARK_TIMBER_PILLAR_ITEM.get());
                        output.accept(ModItems.DARK_TIMBER_STAIRS_ITEM.get());
                        output.accept(ModItems.DARK_TIMBER_SLAB_ITEM.get());
                        output.accept(ModItems.RICE_PAPER_WALL_ITEM.get());
                        // Single decorative blocks follow the families. Each has only one entry,
                        // with no stair or slab form listed.
                        output.accept(ModItems.MOONLIT_PLASTER_ITEM.get());
                        output.accept(ModItems.INK_WASH_MURAL_ITEM.get());
                        output.accept(ModItems.LOTUS_COURTYARD_TILES_ITEM.get());
                        output.accept(ModItems.YIN_YANG_MOSAIC_ITEM.get());
                        output.accept(ModItems.ABYSSAL_SLATE_ITEM.get());
                        output.accept(ModItems.BLOOD_SCRIPT_BRICKS_ITEM.get());
                        output.accept(ModItems.SOULWOOD_PLANKS_ITEM.get());
                        output.accept(ModItems.DEMONIC_LATTICE_ITEM.get());
                        // Blocks named for functions, such as the cultivation array, sect
                        // exchange, spirit seal, lantern, incense burner and training dummy, are
                        // listed under the Decorative heading too.
                        output.accept(ModItems.CULTIVATION_ARRAY_ITEM.get());
                        output.accept(ModItems.SECT_EXCHANGE_ITEM.get());
                        output.accept(ModItems.SPIRIT_SEAL_BLOCK_ITEM.get());
                        output.accept(ModItems.ALTAR_WOOD_ITEM.get());
                        output.accept(ModItems.CLOUD_GOLD_TILES_ITEM.get());
                        output.accept(ModItems.TIGER_RELIEF_ITEM.get());
                        output.accept(ModItems.CRANE_RELIEF_ITEM.get());
                        output.accept(ModItems.DRAGON_RELIEF_ITEM.get());
                        output.accept(ModItems.TRAINING_MAT_ITEM.get());
                        output.accept(ModItems.MEDITATION_CUSHION_ITEM.get());
                        output.accept(ModItems.SPIRIT_LANTERN_ITEM.get());
                        output.accept(ModItems.SPIRIT_INCENSE_BURNER_ITEM.get());
                        output.accept(ModItems.TRAINING_DUMMY_ITEM.get());
                        // Meats
                        output.accept(ModItems.BEAST_MEAT.get());
                        // The first three meats are listed as three raw items followed by three
                        // cooked ones. Every meat from SPIRIT_BOAR_MEAT on is a raw and cooked
                        // pair instead.
                        output.accept(ModItems.SPIRIT_MEAT.get());
                        output.accept(ModItems.PRIMAL_MEAT.get());
                        output.accept(ModItems.COOKED_BEAST_MEAT.get());
                        output.accept(ModItems.COOKED_SPIRIT_MEAT.get());
                        output.accept(ModItems.COOKED_PRIMAL_MEAT.get());
                        // Each named beast meat is a raw and cooked pair, ten pairs in all, ending
                        // with the spirit koi.
                        output.accept(ModItems.SPIRIT_BOAR_MEAT.get());
                        output.accept(ModItems.COOKED_SPIRIT_BOAR_MEAT.get());
                        output.accept(ModItems.DIRE_WOLF_MEAT.get());
                        output.accept(ModItems.COOKED_DIRE_WOLF_MEAT.get());
                        output.accept(ModItems.STONE_BEAST_MEAT.get());
                        output.accept(ModItems.COOKED_STONE_BEAST_MEAT.get());
                        output.accept(ModItems.WHITE_TIGER_MEAT.get());
                        output.accept(ModItems.COOKED_WHITE_TIGER_MEAT.get());
                        output.accept(ModItems.DEMON_APE_MEAT.get());
                        output.accept(ModItems.COOKED_DEMON_APE_MEAT.get());
                        output.accept(ModItems.QI_STAG_VENISON.get());
                        output.accept(ModItems.COOKED_QI_STAG_VENISON.get());
                        output.accept(ModItems.FLOOD_DRAGON_MEAT.get());
                        output.accept(ModItems.COOKED_FLOOD_DRAGON_MEAT.get());
                        output.accept(ModItems.KUN_MEAT.get());
                        output.accept(ModItems.COOKED_KUN_MEAT.get());
                        output.accept(ModItems.INK_KRAKEN_TENTACLE.get());
                        output.accept(ModItems.COOKED_INK_KRAKEN_TENTACLE.get());
                        output.accept(ModItems.RAW_SPIRIT_KOI.get());
                        output.accept(ModItems.COOKED_SPIRIT_KOI.get());
                        // Materials
                        output.accept(ModItems.SPIRIT_BOAR_TUSK.get());
                        // The first fourteen materials are named after the same beasts as the
                        // spawn eggs from SPIRIT_BOAR to SPIRIT_KOI, apart from the earlier
                        // townsfolk, bandits and the jade serpent, warlord and colossus, whose
                        // items appear near the end of the tab.
                        output.accept(ModItems.DIRE_WOLF_FANG.get());
                        output.accept(ModItems.STONE_BEAST_HEARTSTONE.get());
                        output.accept(ModItems.AZURE_DRAGON_SCALE.get());
                        output.accept(ModItems.WHITE_TIGER_CLAW.get());
                        output.accept(ModItems.BLACK_TORTOISE_SHELL_FRAGMENT.get());
                        output.accept(ModItems.SPIRIT_CRANE_FEATHER.get());
                        output.accept(ModItems.DEMON_APE_FANG.get());
                        output.accept(ModItems.QI_STAG_ANTLER.get());
                        output.accept(ModItems.FLOOD_DRAGON_SCALE.get());
                        output.accept(ModItems.KUN_BALEEN.get());
                        output.accept(ModItems.INK_KRAKEN_INK_SAC.get());
                        output.accept(ModItems.MOON_JELLY_GEL.get());
                        output.accept(ModItems.SPIRIT_KOI_SCALE.get());
                        // The thirteen entries from CLOUDWOOL to BLOOD_SHARD line up one to one,
                        // in order, with the thirteen wave4 spawn eggs from MIST_RAM to BLOOD_BAT
                        // in the second tab. Keeping that alignment means adding to both lists at
                        // matching positions.
                        output.accept(ModItems.CLOUDWOOL.get());
                        output.accept(ModItems.STORM_FEATHER.get());
                        output.accept(ModItems.EMBER_ASH.get());
                        output.accept(ModItems.FOX_BEAD.get());
                        output.accept(ModItems.QILIN_SCALE.get());
                        output.accept(ModItems.TREASURE_BUNDLE.get());
                        output.accept(ModItems.TOAD_OIL.get());
                        output.accept(ModItems.TAOTIE_FANG.get());
                        output.accept(ModItems.SERPENT_VERTEBRA.get());
                        output.accept(ModItems.SPIRIT_SILK.get());
                        output.accept(ModItems.GALE_PLUME.get());
                        output.accept(ModItems.THUNDER_DUST.get());
                        output.accept(ModItems.BLOOD_SHARD.get());
                        // SPIRIT_ESSENCE closes the Materials heading. The essence ore items
                        // appear just below, under Spirit Forestry.
                        output.accept(ModItems.SPIRIT_ESSENCE.get());
                        // Spirit Forestry
                        output.accept(ModItems.SPIRITUAL_SOIL_ITEM.get());
                        // After the soil and the two essence ores, each of the three trees is
                        // listed as log, leaves, sapling. The grafting knife, three cuttings and
                        // three cores then repeat the same tree order: ginkgo, pine, ironwood.
                        output.accept(ModItems.SPIRIT_ESSENCE_ORE_ITEM.get());
                        output.accept(ModItems.DEEPSLATE_SPIRIT_ESSENCE_ORE_ITEM.get());
                        output.accept(ModItems.JADEHEART_GINKGO_LOG_ITEM.get());
                        output.accept(ModItems.JADEHEART_GINKGO_LEAVES_ITEM.get());
                        output.accept(ModItems.JADEHEART_GINKGO_SAPLING_ITEM.get());
                        output.accept(ModItems.CLOUDVEIL_PINE_LOG_ITEM.get());
                        output.accept(ModItems.CLOUDVEIL_PINE_LEAVES_ITEM.get());
                        output.accept(ModItems.CLOUDVEIL_PINE_SAPLING_ITEM.get());
                        output.accept(ModItems.EMBERBLOOD_IRONWOOD_LOG_ITEM.get());
                        output.accept(ModItems.EMBERBLOOD_IRONWOOD_LEAVES_ITEM.get());
                        output.accept(ModItems.EMBERBLOOD_IRONWOOD_SAPLING_ITEM.get());
                        output.accept(ModItems.SPIRIT_GRAFTING_KNIFE.get());
                        // Cuttings and cores use the same tree order as the logs above, so the nth
                        // cutting and the nth core belong to the nth tree.
                        output.accept(ModItems.JADEHEART_GINKGO_CUTTING.get());
                        output.accept(ModItems.CLOUDVEIL_PINE_CUTTING.get());
                        output.accept(ModItems.EMBERBLOOD_IRONWOOD_CUTTING.get());
                        output.accept(ModItems.JADEHEART_BINDING_CORE.get());
                        output.accept(ModItems.CLOUDVEIL_RESONANCE_CORE.get());
                        output.accept(ModItems.EMBERBLOOD_SOUL_CORE.get());
                        // Spirit crops
                        output.accept(ModItems.COMMON_RICE_SEEDS.get());
                        // All nine seeds come first, then the harvests in the same crop order.
                        // Each rice gives one grain item. Each of the six herbs gives three items
                        // in young, mature, aged order, so the section holds 9 + 3 + 18 = 30
                        // entries.
                        output.accept(ModItems.SPIRIT_RICE_SEEDS.get());
                        output.accept(ModItems.HEAVENLY_RICE_SEEDS.get());
                        output.accept(ModItems.GINSENG_SEEDS.get());
                        output.accept(ModItems.IRON_BARK_ROOT_SEEDS.get());
                        output.accept(ModItems.CLOUD_LOTUS_SEEDS.get());
                        output.accept(ModItems.MOONDEW_ORCHID_SEEDS.get());
                        output.accept(ModItems.EMBERHEART_BLOOM_SEEDS.get());
                        output.accept(ModItems.STARVEIN_FERN_SEEDS.get());
                        output.accept(ModItems.COMMON_RICE_GRAIN.get());
                        output.accept(ModItems.SPIRIT_RICE_GRAIN.get());
                        output.accept(ModItems.HEAVENLY_RICE_GRAIN.get());
                        // The herb harvests are grouped by crop, with the three ages of one herb
                        // together before the next herb starts.
                        output.accept(ModItems.GINSENG_YOUNG.get());
                        output.accept(ModItems.GINSENG_MATURE.get());
                        output.accept(ModItems.GINSENG_AGED.get());
                        output.accept(ModItems.IRON_BARK_ROOT_YOUNG.get());
                        output.accept(ModItems.IRON_BARK_ROOT_MATURE.get());
                        output.accept(ModItems.IRON_BARK_ROOT_AGED.get());
                        output.accept(ModItems.CLOUD_LOTUS_YOUNG.get());
                        output.accept(ModItems.CLOUD_LOTUS_MATURE.get());
                        output.accept(ModItems.CLOUD_LOTUS_AGED.get());
                        output.accept(ModItems.MOONDEW_ORCHID_YOUNG.get());
                        output.accept(ModItems.MOONDEW_ORCHID_MATURE.get());
                        output.accept(ModItems.MOONDEW_ORCHID_AGED.get());
                        output.accept(ModItems.EMBERHEART_BLOOM_YOUNG.get());
                        output.accept(ModItems.EMBERHEART_BLOOM_MATURE.get());
                        output.accept(ModItems.EMBERHEART_BLOOM_AGED.get());
                        output.accept(ModItems.STARVEIN_FERN_YOUNG.get());
                        output.accept(ModItems.STARVEIN_FERN_MATURE.get());
                        output.accept(ModItems.STARVEIN_FERN_AGED.get());
                        // Pills
                        output.accept(ModItems.PILL_FURNACE_ITEM.get());
                        // The furnace opens the Pills heading, ahead of the fifteen pills that
                        // follow it.
                        output.accept(ModItems.VIGOR_PILL.get());
                        output.accept(ModItems.KI_PILL.get());
                        output.accept(ModItems.HEALING_PILL.get());
                        output.accept(ModItems.IRONBODY_PILL.get());
                        output.accept(ModItems.SWIFTSTEP_PILL.get());
                        output.accept(ModItems.MIND_PILL.get());
                        output.accept(ModItems.BODY_PILL.get());
                        output.accept(ModItems.QI_PILL.get());
                        output.accept(ModItems.ENDURANCE_PILL.get());
                        output.accept(ModItems.ENLIGHTENMENT_PILL.get());
                        output.accept(ModItems.SERPENT_PILL.get());
                        // The last four pills come after the general ones and just before the
                        // flame items, which close out this heading.
                        output.accept(ModItems.QI_GATHERING_PILL.get());
                        output.accept(ModItems.MERIDIAN_RENEWAL_PILL.get());
                        output.accept(ModItems.EARTHFIRE_TEMPERING_PILL.get());
                        output.accept(ModItems.STARVEIN_CIRCULATION_PILL.get());
                        // The empty vessel is followed by three filled flames, so the vessel and
                        // its fills stay next to each other.
                        output.accept(ModItems.EMPTY_FLAME_VESSEL.get());
                        output.accept(ModItems.STILLWATER_MOON_FLAME.get());
                        output.accept(ModItems.EARTHHEART_FLAME.get());
                        output.accept(ModItems.VERMILION_TRIBULATION_FLAME.get());
                        // Spirit Stones
                        output.accept(ModItems.SPIRIT_STONE_LOW.get());
                        // The four stone grades run low, medium, high, top. The ore and
                        // storage-block runs below use the same grade order.
                        output.accept(ModItems.SPIRIT_STONE_MEDIUM.get());
                        output.accept(ModItems.SPIRIT_STONE_HIGH.get());
                        output.accept(ModItems.SPIRIT_STONE_TOP.get());
                        // Low and medium grades list a stone ore and a deepslate ore each. High
                        // and top grades appear only in deepslate form, so the tab shows six ore
                        // entries for four grades.
                        output.accept(ModItems.SPIRIT_STONE_LOW_ORE_ITEM.get());
                        output.accept(ModItems.DEEPSLATE_SPIRIT_STONE_LOW_ORE_ITEM.get());
                        output.accept(ModItems.SPIRIT_STONE_MEDIUM_ORE_ITEM.get());
                        output.accept(ModItems.DEEPSLATE_SPIRIT_STONE_MEDIUM_ORE_ITEM.get());
                        output.accept(ModItems.DEEPSLATE_SPIRIT_STONE_HIGH_ORE_ITEM.get());
                        output.accept(ModItems.DEEPSLATE_SPIRIT_STONE_TOP_ORE_ITEM.get());
                        // One storage block per grade follows, again from low to top.
                        output.accept(ModItems.SPIRIT_STONE_BLOCK_LOW_ITEM.get());
                        output.accept(ModItems.SPIRIT_STONE_BLOCK_MEDIUM_ITEM.get());
                        output.accept(ModItems.SPIRIT_STONE_BLOCK_HIGH_ITEM.get());
                        output.accept(ModItems.SPIRIT_STONE_BLOCK_TOP_ITEM.get());
                        // The last nine entries, from JADE_IDOL to COLOSSUS_PLATE, are not stones
                        // but still fall under the Spirit Stones heading. They include items named
                        // after the jade serpent, bandit warlord and stone colossus, which have
                        // spawn eggs in the second tab.
                        output.accept(ModItems.JADE_IDOL.get());
                        output.accept(ModItems.WAR_HORN.get());
                        output.accept(ModItems.COLOSSUS_CORE.get());
                        output.accept(ModItems.FOUR_SYMBOLS_CHALLENGE_SEAL.get());
                        output.accept(ModItems.JADE_SCALE.get());
                        output.accept(ModItems.PHOENIX_FEATHER.get());
                        output.accept(ModItems.HEART_OF_THE_MOUNTAIN.get());
                        output.accept(ModItems.WARLORDS_SABER.get());
                        output.accept(ModItems.COLOSSUS_PLATE.get());
                    })
                    .build());

    /**
     * Second tab, built lazily in the same way as the first. withTabsAfter(SPAWN_EGGS) puts
     * vanilla's spawn-egg tab after this one, so the mod's eggs show just before it. The icon
     * reads the master egg only when the tab is drawn.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> SPAWN_EGGS_TAB =
            CREATIVE_MODE_TABS.register("martial_arts_spawns", () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.martialarts.spawns"))
                    .withTabsAfter(CreativeModeTabs.SPAWN_EGGS)
                    .icon(() -> ModItems.MASTER_SPAWN_EGG.get().getDefaultInstance())
                    .displayItems((parameters, output) -> {
                        // Every entity type given attributes in registerAttributes has an egg of
                        // matching name here except CULTIVATION_PUPPET, so this list has forty-six
                        // entries against forty-seven attribute entries. Eggs start with the
                        // townsfolk and masters, then hostile humans, then beasts and bosses.
                        output.accept(ModItems.MASTER_SPAWN_EGG.get());
                        output.accept(ModItems.GRANDMASTER_SPAWN_EGG.get());
                        output.accept(ModItems.SCHOLAR_SPAWN_EGG.get());
                        output.accept(ModItems.MERCHANT_SPAWN_EGG.get());
                        output.accept(ModItems.CIVILIAN_SPAWN_EGG.get());
                        output.accept(ModItems.CHILD_SPAWN_EGG.get());
                        output.accept(ModItems.GUARD_SPAWN_EGG.get());
                        // GUARD and GUARD_LEADER are two entity types built from GuardEntity with
                        // different attribute presets, so each needs its own egg.
                        output.accept(ModItems.GUARD_LEADER_SPAWN_EGG.get());
                        output.accept(ModItems.CULTIVATOR_PROTECTOR_SPAWN_EGG.get());
                        // The rogue disciple, bandit leader and bandit grandmaster are three types
                        // sharing EvilMartialArtistEntity. Only the rogue disciple gets a natural
                        // spawn rule in registerSpawnPlacements, so the other two appear here as
                        // eggs without one.
                        output.accept(ModItems.ROGUE_DISCIPLE_SPAWN_EGG.get());
                        output.accept(ModItems.BANDIT_LEADER_SPAWN_EGG.get());
                        output.accept(ModItems.BANDIT_GRANDMASTER_SPAWN_EGG.get());
                        output.accept(ModItems.DEMONIC_CULTIVATOR_SPAWN_EGG.get());
                        output.accept(ModItems.DEMONIC_MERCHANT_SPAWN_EGG.get());
                        // These three beasts all come from SpiritBeastEntity, with separate
                        // attribute presets and spawn checks per type.
                        output.accept(ModItems.SPIRIT_BOAR_SPAWN_EGG.get());
                        output.accept(ModItems.DIRE_WOLF_SPAWN_EGG.get());
                        output.accept(ModItems.STONE_BEAST_SPAWN_EGG.get());
                        // The jade serpent and the eggs through BLACK_TORTOISE are built by
                        // classes in the boss package. Of these, only the jade serpent has a
                        // natural spawn rule registered below.
                        output.accept(ModItems.JADE_SERPENT_SPAWN_EGG.get());
                        output.accept(ModItems.BANDIT_WARLORD_SPAWN_EGG.get());
                        output.accept(ModItems.STONE_COLOSSUS_SPAWN_EGG.get());
                        output.accept(ModItems.AZURE_DRAGON_SPAWN_EGG.get());
                        output.accept(ModItems.VERMILION_PHOENIX_SPAWN_EGG.get());
                        output.accept(ModItems.WHITE_TIGER_SPAWN_EGG.get());
                        output.accept(ModItems.BLACK_TORTOISE_SPAWN_EGG.get());
                        // The crane, ape, stag and flood dragon are ground or water beasts with
                        // their own checkNaturalSpawn predicates, and the flood dragon is the one
                        // boss-package type among them.
                        output.accept(ModItems.SPIRIT_CRANE_SPAWN_EGG.get());
                        output.accept(ModItems.DEMON_APE_SPAWN_EGG.get());
                        output.accept(ModItems.QI_STAG_SPAWN_EGG.get());
                        output.accept(ModItems.FLOOD_DRAGON_SPAWN_EGG.get());
                        // The five eggs from KUN to SPIRIT_KOI are the types that
                        // registerSpawnPlacements gives IN_WATER placement, together with the
                        // flood dragon above.
                        output.accept(ModItems.KUN_SPAWN_EGG.get());
                        output.accept(ModItems.INK_KRAKEN_SPAWN_EGG.get());
                        output.accept(ModItems.MOON_JELLY_SPAWN_EGG.get());
                        output.accept(ModItems.SPIRIT_KOI_SPAWN_EGG.get());
                        // The wave4 eggs follow from here to BLOOD_BAT, in the same order the
                        // wave4 placements are registered below.
                        output.accept(ModItems.MIST_RAM_SPAWN_EGG.get());
                        output.accept(ModItems.STORM_ROC_SPAWN_EGG.get());
                        output.accept(ModItems.CINDER_HOUND_SPAWN_EGG.get());
                        output.accept(ModItems.NINE_TAILED_FOX_SPAWN_EGG.get());
                        output.accept(ModItems.QILIN_SPAWN_EGG.get());
                        output.accept(ModItems.PIXIU_SPAWN_EGG.get());
                        // The egg and entity type are named GOLDEN_TOAD, while the entity class is
                        // GoldenSpiritToadEntity.
                        output.accept(ModItems.GOLDEN_TOAD_SPAWN_EGG.get());
                        // The doubled word follows from the entity type being named TAOTIE_SPAWN,
                        // with SPAWN_EGG appended to it.
                        output.accept(ModItems.TAOTIE_SPAWN_SPAWN_EGG.get());
                        output.accept(ModItems.BONE_SERPENT_SPAWN_EGG.get());
                        output.accept(ModItems.SILK_SYLPH_SPAWN_EGG.get());
                        output.accept(ModItems.GALE_SHRIKE_SPAWN_EGG.get());
                        output.accept(ModItems.THUNDER_MOTH_SPAWN_EGG.get());
                        output.accept(ModItems.BLOOD_BAT_SPAWN_EGG.get());
                        // IMMORTAL_MASTER is last in this tab, although its attribute entry comes
                        // second to last, just before the puppet.
                        output.accept(ModItems.IMMORTAL_MASTER_SPAWN_EGG.get());
                    })
                    .build());

    /**
     * Runs once when the loader builds the mod. Each DeferredRegister.register call subscribes
     * that register to the bus, so its entries are created when the matching registry event fires.
     * Leaving one out leaves its holders unbound, and reading them, as the tab lambdas and
     * registerAttributes do with .get(), then fails.
     */
    public MartialArts(IEventBus modEventBus, ModContainer modContainer) {
        ModBlocks.BLOCKS.register(modEventBus);
        ModItems.ITEMS.register(modEventBus);
        // Without this line both tabs above stay unregistered and never show in the creative menu.
        CREATIVE_MODE_TABS.register(modEventBus);
        // Attachment types must be registered before any code attaches data of those types to game
        // objects.
        ModAttachments.ATTACHMENTS.register(modEventBus);
        ModEntities.ENTITIES.register(modEventBus);
        ModMenus.MENUS.register(modEventBus);
        ModBlockEntities.BLOCK_ENTITIES.register(modEventBus);
        // Ticket types, tree placer types, structure placements and structure types are registries
        // too. Data that names them by id can only resolve them once these registers are on the
        // bus.
        ModTicketTypes.TICKET_TYPES.register(modEventBus);
        ModSpiritTreePlacers.TRUNK_PLACERS.register(modEventBus);
        ModSpiritTreePlacers.FOLIAGE_PLACERS.register(modEventBus);
        ModStructurePlacements.PLACEMENTS.register(modEventBus);
        ModStructures.STRUCTURE_TYPES.register(modEventBus);
        // Each game-test class gets the same mod bus, and what it adds is decided inside its own
        // register method. The listeners below are added after these calls, but all of them are
        // attached before any lifecycle event fires.
        SpiritCropPlacementGameTests.register(modEventBus);
        PuppetMiningGameTests.register(modEventBus);
        PuppetProfessionGameTests.register(modEventBus);
        LargeCombatFormationGameTests.register(modEventBus);
        StarfoldGameTests.register(modEventBus);
        PortableArrayDiscGameTests.register(modEventBus);
        MyriadFormationDiscGameTests.register(modEventBus);
        SmallWorldGameTests.register(modEventBus);
        PlayerFeedbackGameTests.register(modEventBus);
        MerchantEconomyGameTests.register(modEventBus);
        LegendaryInheritanceGameTests.register(modEventBus);
        LegendaryArtifactBalanceGameTests.register(modEventBus);
        SpiritVesselModuleGameTests.register(modEventBus);
        VeinMasterGameTests.register(modEventBus);
        DemonicRiteGameTests.register(modEventBus);
        SectGameTests.register(modEventBus);
        SectBoundaryGameTests.register(modEventBus);
        SectQuestGameTests.register(modEventBus);
        SpiritBeastExpansionGameTests.register(modEventBus);
        WaveFourBeastGameTests.register(modEventBus);
        MartialBiomeGameTests.register(modEventBus);
        BanditFactionGameTests.register(modEventBus);
        BodyHealthGameTests.register(modEventBus);
        ImmortalTechniqueGameTests.register(modEventBus);
        QiInspectionGameTests.register(modEventBus);
        CultivationMapGameTests.register(modEventBus);
        AlchemySystemGameTests.register(modEventBus);
        BeastTamingGameTests.register(modEventBus);
        SpiritKoiVariantGameTests.register(modEventBus);
        QuestBoardGameTests.register(modEventBus);
        AlignmentDisguiseGameTests.register(modEventBus);
        GluttonyPathGameTests.register(modEventBus);
        PlayerLineageGameTests.register(modEventBus);
        CultivationProgressionGameTests.register(modEventBus);
        VillageProtectorGameTests.register(modEventBus);
        SpiritualForestryGameTests.register(modEventBus);
        // addListener with a method reference picks the event type from the method's single
        // parameter. Payloads::register and VoidPassageChunkLoading::register therefore run when
        // their own parameter's event fires on the mod bus.
        modEventBus.addListener(Payloads::register);
        modEventBus.addListener(VoidPassageChunkLoading::register);
        // The next three listeners are instance methods bound to this object, so they run on the
        // same instance the loader created.
        modEventBus.addListener(this::registerAttributes);
        modEventBus.addListener(this::registerSpawnPlacements);
        modEventBus.addListener(this::commonSetup);
    }

    /**
     * Handles the common setup event, which the loader can dispatch to mods in parallel. That is
     * why the TerraBlender calls are deferred rather than run directly.
     */
    private void commonSetup(final net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent event) {
        // enqueueWork queues the lambda to run on the main thread after the parallel phase.
        // TerraBlender's shared region list and rule table are then changed by one thread at a
        // time.
        event.enqueueWork(() -> {
            // The region id is martialarts:cultivation_mountains. How the region weights or places
            // biomes is decided in MartialRegion.
            terrablender.api.Regions.register(new com.jalvilix.martialarts.worldgen.MartialRegion(Identifier.fromNamespaceAndPath(MODID, "cultivation_mountains")));
            // Adds one overworld rule set keyed by the mod id. MartialSurfaceRules.rules() is
            // built once, here at setup.
            terrablender.api.SurfaceRuleManager.addSurfaceRules(
                    terrablender.api.SurfaceRuleManager.RuleCategory.OVERWORLD,
                    MODID,
                    com.jalvilix.martialarts.worldgen.MartialSurfaceRules.rules());
        });
    }

    /**
     * Gives each living entity type its attribute set. build() turns each preset builder into the
     * finished supplier. Several types share a class but take different presets:
     * EvilMartialArtistEntity supplies disciple, leader and grandmaster sets, GuardEntity supplies
     * guard and leader sets, and SpiritBeastEntity supplies boar, wolf and stone beast sets. So
     * the entity type, not the class, decides which preset applies.
     */
    private void registerAttributes(EntityAttributeCreationEvent event) {
        event.put(ModEntities.MASTER.get(), MasterEntity.createAttributes().build());
        // The rogue disciple and the bandit leader share a class but take separate presets, and
        // the grandmaster preset follows a few lines down.
        event.put(ModEntities.ROGUE_DISCIPLE.get(), EvilMartialArtistEntity.createDiscipleAttributes().build());
        event.put(ModEntities.BANDIT_LEADER.get(), EvilMartialArtistEntity.createLeaderAttributes().build());
        event.put(ModEntities.CIVILIAN.get(), CivilianEntity.createAttributes().build());
        // The two guard types take guard and leader presets from GuardEntity's separate factory
        // methods.
        event.put(ModEntities.GUARD.get(), GuardEntity.createGuardAttributes().build());
        event.put(ModEntities.GUARD_LEADER.get(), GuardEntity.createLeaderAttributes().build());
        event.put(ModEntities.CULTIVATOR_PROTECTOR.get(), CultivatorProtectorEntity.createAttributes().build());
        event.put(ModEntities.BANDIT_GRANDMASTER.get(), EvilMartialArtistEntity.createGrandmasterAttributes().build());
        event.put(ModEntities.GRANDMASTER.get(), GrandmasterEntity.createAttributes().build());
        event.put(ModEntities.SCHOLAR.get(), ScholarEntity.createAttributes().build());
        event.put(ModEntities.MERCHANT.get(), MerchantEntity.createAttributes().build());
        event.put(ModEntities.DEMONIC_CULTIVATOR.get(), DemonicCultivatorEntity.createAttributes().build());
        event.put(ModEntities.DEMONIC_MERCHANT.get(), DemonicMerchantEntity.createAttributes().build());
        event.put(ModEntities.CHILD.get(), ChildEntity.createAttributes().build());
        // The boar, wolf and stone beast share SpiritBeastEntity and differ only in the preset
        // chosen here and in their spawn checks.
        event.put(ModEntities.SPIRIT_BOAR.get(), SpiritBeastEntity.boarAttributes().build());
        event.put(ModEntities.DIRE_WOLF.get(), SpiritBeastEntity.wolfAttributes().build());
        event.put(ModEntities.STONE_BEAST.get(), SpiritBeastEntity.stoneBeastAttributes().build());
        // The boss types from here through BLACK_TORTOISE each use their own class's
        // createAttributes.
        event.put(ModEntities.JADE_SERPENT.get(), JadeSerpentEntity.createAttributes().build());
        event.put(ModEntities.BANDIT_WARLORD.get(), BanditWarlordEntity.createAttributes().build());
        event.put(ModEntities.STONE_COLOSSUS.get(), StoneColossusEntity.createAttributes().build());
        event.put(ModEntities.AZURE_DRAGON.get(), AzureDragonEntity.createAttributes().build());
        event.put(ModEntities.VERMILION_PHOENIX.get(), VermilionPhoenixEntity.createAttributes().build());
        event.put(ModEntities.WHITE_TIGER.get(), WhiteTigerEntity.createAttributes().build());
        event.put(ModEntities.BLACK_TORTOISE.get(), BlackTortoiseEntity.createAttributes().build());
        event.put(ModEntities.SPIRIT_CRANE.get(), SpiritCraneEntity.createAttributes().build());
        event.put(ModEntities.DEMON_APE.get(), DemonApeEntity.createAttributes().build());
        event.put(ModEntities.QI_STAG.get(), QiStagEntity.createAttributes().build());
        event.put(ModEntities.FLOOD_DRAGON.get(), FloodDragonEntity.createAttributes().build());
        event.put(ModEntities.KUN.get(), KunEntity.createAttributes().build());
        event.put(ModEntities.INK_KRAKEN.get(), InkKrakenEntity.createAttributes().build());
        event.put(ModEntities.MOON_JELLY.get(), MoonJellyEntity.createAttributes().build());
        event.put(ModEntities.SPIRIT_KOI.get(), SpiritKoiEntity.createAttributes().build());
        // The wave4 types from MIST_RAM to BLOOD_BAT each take their own class's createAttributes,
        // in the same order as their spawn eggs.
        event.put(ModEntities.MIST_RAM.get(), MistRamEntity.createAttributes().build());
        event.put(ModEntities.STORM_ROC.get(), StormRocEntity.createAttributes().build());
        event.put(ModEntities.CINDER_HOUND.get(), CinderHoundEntity.createAttributes().build());
        event.put(ModEntities.NINE_TAILED_FOX.get(), NineTailedFoxEntity.createAttributes().build());
        event.put(ModEntities.QILIN.get(), QilinEntity.createAttributes().build());
        event.put(ModEntities.PIXIU.get(), PixiuEntity.createAttributes().build());
        event.put(ModEntities.GOLDEN_TOAD.get(), GoldenSpiritToadEntity.createAttributes().build());
        event.put(ModEntities.TAOTIE_SPAWN.get(), TaotieSpawnEntity.createAttributes().build());
        event.put(ModEntities.BONE_SERPENT.get(), BoneSerpentEntity.createAttributes().build());
        event.put(ModEntities.SILK_SYLPH.get(), SilkSylphEntity.createAttributes().build());
        event.put(ModEntities.GALE_SHRIKE.get(), GaleShrikeEntity.createAttributes().build());
        event.put(ModEntities.THUNDER_MOTH.get(), ThunderMothEntity.createAttributes().build());
        event.put(ModEntities.BLOOD_BAT.get(), BloodBatEntity.createAttributes().build());
        event.put(ModEntities.IMMORTAL_MASTER.get(), ImmortalMasterEntity.createAttributes().build());
        // The puppet is the only type here with no spawn egg in the second tab.
        event.put(ModEntities.CULTIVATION_PUPPET.get(), CultivationPuppetEntity.createAttributes().build());
    }

    /**
     * Sets natural spawn rules for the listed types. Each call gives a placement type, the
     * heightmap used to find the surface when mobs are placed during chunk generation, and a
     * predicate. Operation.AND combines the predicate with any already registered for the type, so
     * both must pass. Types left out here, such as MASTER, BANDIT_LEADER or AZURE_DRAGON, get no
     * placement from this method.
     */
    private void registerSpawnPlacements(RegisterSpawnPlacementsEvent event) {
        // Evil martial artists use the vanilla monster spawn rules
        event.register(ModEntities.ROGUE_DISCIPLE.get(),
                SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                Monster::checkMonsterSpawnRules,
                RegisterSpawnPlacementsEvent.Operation.AND);
        // The boar and the wolf share SpiritBeastEntity::checkSurfaceSpawn. ON_GROUND needs a
        // solid block under the spawn spot.
        event.register(ModEntities.SPIRIT_BOAR.get(),
                SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                SpiritBeastEntity::checkSurfaceSpawn,
                RegisterSpawnPlacementsEvent.Operation.AND);
        // Same surface predicate as the boar, so any change to checkSurfaceSpawn affects both
        // types.
        event.register(ModEntities.DIRE_WOLF.get(),
                SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                SpiritBeastEntity::checkSurfaceSpawn,
                RegisterSpawnPlacementsEvent.Operation.AND);
        // The stone beast keeps the surface heightmap, but its predicate is checkDeepSpawn, so the
        // depth condition lives in that predicate rather than in the placement settings.
        event.register(ModEntities.STONE_BEAST.get(),
                SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                SpiritBeastEntity::checkDeepSpawn,
                RegisterSpawnPlacementsEvent.Operation.AND);
        // The jade serpent is the one boss-package type given a natural spawn rule on ground. The
        // flood dragon below is the other boss with a rule, and it spawns in water.
        event.register(ModEntities.JADE_SERPENT.get(), SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                com.jalvilix.martialarts.entity.boss.JadeSerpentEntity::checkNaturalSpawn,
                RegisterSpawnPlacementsEvent.Operation.AND);
        // The crane, ape and stag each use their own class's checkNaturalSpawn with ON_GROUND
        // placement.
        event.register(ModEntities.SPIRIT_CRANE.get(), SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                com.jalvilix.martialarts.entity.SpiritCraneEntity::checkNaturalSpawn,
                RegisterSpawnPlacementsEvent.Operation.AND);
        // The ape's own predicate decides where it may spawn, on top of the solid-ground check.
        event.register(ModEntities.DEMON_APE.get(), SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                com.jalvilix.martialarts.entity.DemonApeEntity::checkNaturalSpawn,
                RegisterSpawnPlacementsEvent.Operation.AND);
        // The stag follows the same ON_GROUND pattern as the crane and ape.
        event.register(ModEntities.QI_STAG.get(), SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                com.jalvilix.martialarts.entity.QiStagEntity::checkNaturalSpawn,
                RegisterSpawnPlacementsEvent.Operation.AND);
        // IN_WATER requires water at the spawn position. It is used for the five aquatic types
        // from here to SPIRIT_KOI.
        event.register(ModEntities.FLOOD_DRAGON.get(), SpawnPlacementTypes.IN_WATER,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                com.jalvilix.martialarts.entity.boss.FloodDragonEntity::checkNaturalSpawn,
                RegisterSpawnPlacementsEvent.Operation.AND);
        // The kun uses the same water placement, and the conditions past that are left to
        // KunEntity::checkNaturalSpawn.
        event.register(ModEntities.KUN.get(), SpawnPlacementTypes.IN_WATER,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                com.jalvilix.martialarts.entity.KunEntity::checkNaturalSpawn,
                RegisterSpawnPlacementsEvent.Operation.AND);
        // The ink kraken's spawn check likewise comes from its own class.
        event.register(ModEntities.INK_KRAKEN.get(), SpawnPlacementTypes.IN_WATER,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                com.jalvilix.martialarts.entity.InkKrakenEntity::checkNaturalSpawn,
                RegisterSpawnPlacementsEvent.Operation.AND);
        // The moon jelly is water-placed as well, with its class predicate combined by AND.
        event.register(ModEntities.MOON_JELLY.get(), SpawnPlacementTypes.IN_WATER,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                com.jalvilix.martialarts.entity.MoonJellyEntity::checkNaturalSpawn,
                RegisterSpawnPlacementsEvent.Operation.AND);
        // The spirit koi is the last water type, and its SpiritKoiEntity predicate decides the
        // rest.
        event.register(ModEntities.SPIRIT_KOI.get(), SpawnPlacementTypes.IN_WATER,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                com.jalvilix.martialarts.entity.SpiritKoiEntity::checkNaturalSpawn,
                RegisterSpawnPlacementsEvent.Operation.AND);
        // Wave4 ground types use ON_GROUND, and the flyers among them use NO_RESTRICTIONS. The
        // order follows the wave4 spawn eggs.
        event.register(ModEntities.MIST_RAM.get(), SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                com.jalvilix.martialarts.entity.wave4.MistRamEntity::checkNaturalSpawn,
                RegisterSpawnPlacementsEvent.Operation.AND);
        // NO_RESTRICTIONS makes the placement check always pass, leaving the predicate, together
        // with the usual collision checks, to decide. It is used for the storm roc, gale shrike,
        // thunder moth and blood bat.
        event.register(ModEntities.STORM_ROC.get(), SpawnPlacementTypes.NO_RESTRICTIONS,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                com.jalvilix.martialarts.entity.wave4.StormRocEntity::checkNaturalSpawn,
                RegisterSpawnPlacementsEvent.Operation.AND);
        // The cinder hound is back to ON_GROUND, as are all the wave4 types through SILK_SYLPH.
        event.register(ModEntities.CINDER_HOUND.get(), SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                com.jalvilix.martialarts.entity.wave4.CinderHoundEntity::checkNaturalSpawn,
                RegisterSpawnPlacementsEvent.Operation.AND);
        // The fox, qilin, pixiu and golden toad each rely on their own class predicate for
        // anything beyond ground placement.
        event.register(ModEntities.NINE_TAILED_FOX.get(), SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                com.jalvilix.martialarts.entity.wave4.NineTailedFoxEntity::checkNaturalSpawn,
                RegisterSpawnPlacementsEvent.Operation.AND);
        event.register(ModEntities.QILIN.get(), SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                com.jalvilix.martialarts.entity.wave4.QilinEntity::checkNaturalSpawn,
                RegisterSpawnPlacementsEvent.Operation.AND);
        event.register(ModEntities.PIXIU.get(), SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                com.jalvilix.martialarts.entity.wave4.PixiuEntity::checkNaturalSpawn,
                RegisterSpawnPlacementsEvent.Operation.AND);
        // The toad's predicate comes from GoldenSpiritToadEntity, although the entity type is
        // named GOLDEN_TOAD.
        event.register(ModEntities.GOLDEN_TOAD.get(), SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                com.jalvilix.martialarts.entity.wave4.GoldenSpiritToadEntity::checkNaturalSpawn,
                RegisterSpawnPlacementsEvent.Operation.AND);
        // Ground placement for the taotie type, checked by TaotieSpawnEntity::checkNaturalSpawn.
        event.register(ModEntities.TAOTIE_SPAWN.get(), SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                com.jalvilix.martialarts.entity.wave4.TaotieSpawnEntity::checkNaturalSpawn,
                RegisterSpawnPlacementsEvent.Operation.AND);
        // The bone serpent spawns on ground, with its own predicate.
        event.register(ModEntities.BONE_SERPENT.get(), SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                com.jalvilix.martialarts.entity.wave4.BoneSerpentEntity::checkNaturalSpawn,
                RegisterSpawnPlacementsEvent.Operation.AND);
        // The silk sylph is the last wave4 type with ON_GROUND placement.
        event.register(ModEntities.SILK_SYLPH.get(), SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                com.jalvilix.martialarts.entity.wave4.SilkSylphEntity::checkNaturalSpawn,
                RegisterSpawnPlacementsEvent.Operation.AND);
        // The gale shrike gets no placement restriction, the same as the storm roc.
        event.register(ModEntities.GALE_SHRIKE.get(), SpawnPlacementTypes.NO_RESTRICTIONS,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                com.jalvilix.martialarts.entity.wave4.GaleShrikeEntity::checkNaturalSpawn,
                RegisterSpawnPlacementsEvent.Operation.AND);
        // The thunder moth also passes placement anywhere and relies on its predicate.
        event.register(ModEntities.THUNDER_MOTH.get(), SpawnPlacementTypes.NO_RESTRICTIONS,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                com.jalvilix.martialarts.entity.wave4.ThunderMothEntity::checkNaturalSpawn,
                RegisterSpawnPlacementsEvent.Operation.AND);
        // The blood bat is the last unrestricted type. Its ThunderMoth-style setup means only
        // BloodBatEntity::checkNaturalSpawn, combined by AND with any existing rule, limits where
        // it appears.
        event.register(ModEntities.BLOOD_BAT.get(), SpawnPlacementTypes.NO_RESTRICTIONS,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                com.jalvilix.martialarts.entity.wave4.BloodBatEntity::checkNaturalSpawn,
                RegisterSpawnPlacementsEvent.Operation.AND);
    }
}
