/*
 * Registers the mod's items on one NeoForge DeferredRegister tied to the martialarts namespace.
 * Each item is exposed as a public static DeferredItem handle whose get() returns the item once
 * registration has fired. Entries are made in three ways: registerSimpleItem for plain items
 * defined only by their properties, registerItem with a factory for custom item classes, and
 * registerSimpleBlockItem for the placeable forms of ModBlocks entries. Private helpers fix the
 * properties a family shares, so each field states only what differs. Static fields initialise top
 * to bottom, so ITEMS and the tool materials sit above their users, while the factory and
 * properties lambdas run later, during item registration.
 */
package com.jalvilix.martialarts.item;

import com.jalvilix.martialarts.artifact.LegendaryArtifactTypes;
import com.jalvilix.martialarts.artifact.SpiritVesselTier;
import com.jalvilix.martialarts.block.ModBlocks;
import com.jalvilix.martialarts.core.MartialData;
import com.jalvilix.martialarts.entity.ModEntities;
import com.jalvilix.martialarts.worldgen.smallworld.SmallWorldType;

import java.util.function.Supplier;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.HoeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.ShovelItem;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.item.ToolMaterial;
import net.minecraft.world.item.equipment.ArmorMaterial;
import net.minecraft.world.item.equipment.ArmorType;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Holds only static state. The first access to any field loads the class and runs every
 * initializer below in source order, which queues all the entries on ITEMS in a single pass.
 */
public class ModItems {
    /**
     * Must stay the first field, because every initializer below calls a method on it. createItems
     * ties each entry to the martialarts namespace, so the path "sword" becomes the id
     * martialarts:sword. Nothing here reaches the game registry until ITEMS is registered on the
     * mod event bus.
     */
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("martialarts");

    // Basic weapons — vanilla iron tool material
    public static final DeferredItem<Item> SWORD = ITEMS.registerSimpleItem("sword",
            props -> props.sword(ToolMaterial.IRON, 4.0F, -2.4F));
    /**
     * sword() adds the material's attack damage bonus, 2.0 for iron, to the value given. The
     * saber's attack modifier is therefore 3.0 + 2.0 = 5.0 against the sword's 4.0 + 2.0 = 6.0.
     * Against the base rate of 4.0 it swings 4.0 − 2.2 = 1.8 times per second, while the sword
     * swings 1.6 times.
     */
    public static final DeferredItem<Item> SABER = ITEMS.registerSimpleItem("saber",
            props -> props.sword(ToolMaterial.IRON, 3.0F, -2.2F));       // Saber — faster than the sword, lower damage
    /**
     * Worked: 5.0 + 2.0 = 7.0 attack modifier at 4.0 − 2.8 = 1.2 swings per second. Durability and
     * repair items come from the iron material, which all four basic weapons share.
     */
    public static final DeferredItem<Item> SPEAR = ITEMS.registerSimpleItem("spear",
            props -> props.sword(ToolMaterial.IRON, 5.0F, -2.8F));       // Spear — slowest, highest damage
    /**
     * Worked: 2.0 + 2.0 = 4.0 attack modifier at 4.0 − 2.0 = 2.0 swings per second.
     */
    public static final DeferredItem<Item> STAFF = ITEMS.registerSimpleItem("staff",
            props -> props.sword(ToolMaterial.IRON, 2.0F, -2.0F));       // Staff — fastest, lowest damage

    // --- Coin tiers ---
    public static final DeferredItem<Item> COPPER_COIN = ITEMS.registerSimpleItem("copper_coin");
    /**
     * The coin tiers are independent plain items with default properties, so each stacks to 64. No
     * value or exchange rate between the tiers is set at registration.
     */
    public static final DeferredItem<Item> SILVER_COIN =
            ITEMS.registerSimpleItem("silver_coin");
    public static final DeferredItem<Item> GOLD_COIN = ITEMS.registerSimpleItem("gold_coin");
    public static final DeferredItem<Item> PLATINUM_COIN =
            ITEMS.registerSimpleItem("platinum_coin");

    // Technique scroll
    public static final DeferredItem<TechniqueScrollItem> TECHNIQUE_SCROLL =
            ITEMS.registerItem("technique_scroll", TechniqueScrollItem::new,
                    p -> p.stacksTo(16));
    /**
     * Factory entries like this one pass a constructor reference, so NeoForge calls new
     * DemonicScriptureItem(properties) with the stack limit of 1 already applied.
     */
    public static final DeferredItem<DemonicScriptureItem> FORBIDDEN_BLOOD_SCRIPTURE =
            ITEMS.registerItem("forbidden_blood_scripture", DemonicScriptureItem::new,
                    p -> p.stacksTo(1));
    /**
     * Stacks to 16, unlike the single-stack formation tools that follow, so several shards fit in
     * one slot.
     */
    public static final DeferredItem<HeartDemonShardItem> HEART_DEMON_SHARD =
            ITEMS.registerItem("heart_demon_shard", HeartDemonShardItem::new,
                    p -> p.stacksTo(16));
    /**
     * durability(256) gives the brush 256 points of wear before it breaks. It also pins the stack
     * size to 1, which matches the explicit stacksTo(1).
     */
    public static final DeferredItem<FormationBrushItem> FORMATION_BRUSH =
            ITEMS.registerItem("formation_brush", FormationBrushItem::new,
                    p -> p.stacksTo(1).durability(256));
    /**
     * Compass and manual are unstackable but set no durability, so neither of them takes wear
     * damage.
     */
    public static final DeferredItem<FormationCompassItem> FORMATION_COMPASS =
            ITEMS.registerItem("formation_compass", FormationCompassItem::new,
                    p -> p.stacksTo(1));
    public static final DeferredItem<FormationManualItem> FORMATION_MANUAL =
            ITEMS.registerItem("formation_manual", FormationManualItem::new,
                    p -> p.stacksTo(1));
    /**
     * Rubbings stack to 32; this is the only entry in the file with that limit.
     */
    public static final DeferredItem<FormationRubbingItem> FORMATION_RUBBING =
            ITEMS.registerItem("formation_rubbing", FormationRubbingItem::new,
                    p -> p.stacksTo(32));
    /**
     * Registered as a plain Item with default properties, so any role it plays depends on other
     * code checking for this handle.
     */
    public static final DeferredItem<Item> FORMATION_RUNE =
            ITEMS.registerSimpleItem("formation_rune");
    /**
     * Single-stack and, unlike the access seal and sect token below, not fire resistant.
     */
    public static final DeferredItem<PortableArrayDiscItem> PORTABLE_ARRAY_DISC =
            ITEMS.registerItem("portable_array_disc", PortableArrayDiscItem::new,
                    p -> p.stacksTo(1));
    /**
     * The field is named for a seal but built by FormationAccessTokenItem. The id
     * "formation_access_seal" is what data files and commands see. It stacks to 16 and, as a
     * dropped item, survives fire and lava.
     */
    public static final DeferredItem<FormationAccessTokenItem> FORMATION_ACCESS_SEAL =
            ITEMS.registerItem("formation_access_seal", FormationAccessTokenItem::new,
                    p -> p.stacksTo(16).fireResistant());
    /**
     * fireResistant keeps a dropped token from burning up in fire or lava.
     */
    public static final DeferredItem<SectTokenItem> SECT_TOKEN =
            ITEMS.registerItem("sect_token", SectTokenItem::new,
                    p -> p.stacksTo(1).fireResistant());
    /**
     * 96 points of durability, the lowest of the explicit durability() values in this file: the
     * brush has 256, the mender needle 128 and the grafting knife 192.
     */
    public static final DeferredItem<UnravelingNeedleItem> UNRAVELING_NEEDLE =
            ITEMS.registerItem("unraveling_needle", UnravelingNeedleItem::new,
                    p -> p.stacksTo(1).durability(96));
    // --- Legendary artifacts ---
    public static final DeferredItem<SevenStoryPagodaItem> SEVEN_STORY_PAGODA =
            ITEMS.registerItem("seven_story_pagoda",
                    p -> new SevenStoryPagodaItem(ModBlocks.SEVEN_STORY_PAGODA.get(), p),
                    p -> p.stacksTo(1).fireResistant());

    /**
     * The pagoda above is built around ModBlocks.SEVEN_STORY_PAGODA, which is fetched inside its
     * factory, where the block already exists because blocks register before items. This gourd and
     * the artifacts after it pass a LegendaryArtifactTypes constant instead. Each is a single,
     * fire-resistant stack.
     */
    public static final DeferredItem<SwallowingHeavenGourdItem> SWALLOWING_HEAVEN_GOURD =
            ITEMS.registerItem("swallowing_heaven_gourd",
                p -> new SwallowingHeavenGourdItem(LegendaryArtifactTypes.SWALLOWING_HEAVEN_GOURD, p),
                p -> p.stacksTo(1).fireResistant());

    /**
     * Same shape as the gourd: one artifact type constant, one item per slot, fire resistant. The
     * item class supplies the behaviour.
     */
    public static final DeferredItem<MountainRiverImperialSealItem> MOUNTAIN_RIVER_IMPERIAL_SEAL =
            ITEMS.registerItem("mountain_river_imperial_seal",
                p -> new MountainRiverImperialSealItem(LegendaryArtifactTypes.MOUNTAIN_RIVER_IMPERIAL_SEAL, p),
                p -> p.stacksTo(1).fireResistant());

    /**
     * The artifact type constant and the item class share a name here as for every artifact in
     * this group; a new artifact needs both plus a field like this.
     */
    public static final DeferredItem<SamsaraNirvanaLotusItem> SAMSARA_NIRVANA_LOTUS =
            ITEMS.registerItem("samsara_nirvana_lotus",
                p -> new SamsaraNirvanaLotusItem(LegendaryArtifactTypes.SAMSARA_NIRVANA_LOTUS, p),
                p -> p.stacksTo(1).fireResistant());

    public static final DeferredItem<MyriadFormationDiscItem> MYRIAD_FORMATION_DISC =
            ITEMS.registerItem("myriad_formation_disc",
                p -> new MyriadFormationDiscItem(LegendaryArtifactTypes.MYRIAD_FORMATION_DISC, p),
                p -> p.stacksTo(1).fireResistant());

    /**
     * The last artifact that passes a LegendaryArtifactTypes constant. Like the others, it is
     * built inside its factory during item registration.
     */
    public static final DeferredItem<StarfoldMotherCompassItem> STARFOLD_MOTHER_COMPASS =
            ITEMS.registerItem("starfold_mother_compass",
                p -> new StarfoldMotherCompassItem(LegendaryArtifactTypes.STARFOLD_MOTHER_COMPASS, p),
                p -> p.stacksTo(1).fireResistant());

    // --- Small world return talisman ---
    public static final DeferredItem<ReturningStarTalismanItem> RETURNING_STAR_TALISMAN =
            ITEMS.registerItem("returning_star_talisman", ReturningStarTalismanItem::new,
                    p -> p.stacksTo(1).fireResistant());

    // --- Small world keys ---
    public static final DeferredItem<SmallWorldKeyItem> EARTHVEIN_RESONATOR =
            ITEMS.registerItem("earthvein_resonator",
                p -> new SmallWorldKeyItem(SmallWorldType.EARTHVEIN_GROTTO, p),
                p -> p.stacksTo(1).fireResistant());
    /**
     * Every small-world key uses the same SmallWorldKeyItem class, and only the SmallWorldType
     * passed in sets which world type it is bound to. The item ids do not follow the type names;
     * this one carries HUNDRED_HERB_BLESSED_LAND.
     */
    public static final DeferredItem<SmallWorldKeyItem> RAIN_NOURISHED_WORLDSEED =
            ITEMS.registerItem("rain_nourished_worldseed",
                p -> new SmallWorldKeyItem(SmallWorldType.HUNDRED_HERB_BLESSED_LAND, p),
                p -> p.stacksTo(1).fireResistant());
    /**
     * Adding another key only needs a new field with its SmallWorldType; no new class is needed.
     */
    public static final DeferredItem<SmallWorldKeyItem> SWORD_TOMB_TALLY =
            ITEMS.registerItem("sword_tomb_tally",
                p -> new SmallWorldKeyItem(SmallWorldType.SHATTERED_SWORD_DOMAIN, p),
                p -> p.stacksTo(1).fireResistant());

    // --- Backpack ---
    public static final DeferredItem<BackpackItem> BACKPACK =
            ITEMS.registerItem("backpack", BackpackItem::new,
                    p -> p.stacksTo(1));

    // --- The Glutton's Provision Gourd ---
    public static final DeferredItem<ProvisionGourdItem> GLUTTONS_PROVISION_GOURD =
            ITEMS.registerItem("gluttons_provision_gourd", ProvisionGourdItem::new,
                    p -> p.stacksTo(1));

    // --- Martial artist outfits ---
    // Each pair is a top (chestplate slot) and pants or skirt (leggings slot).
    public static final DeferredItem<Item> TRAINING_GI_TOP   = ITEMS.registerSimpleItem("training_gi_top",   p -> p.humanoidArmor(ModArmorMaterials.TRAINING_GI,   ArmorType.CHESTPLATE));
    /**
     * humanoidArmor fills in durability, defense and the equip slot from the material for the
     * given ArmorType. The two halves of a set therefore differ only in that argument.
     */
    public static final DeferredItem<Item> TRAINING_GI_PANTS = ITEMS.registerSimpleItem("training_gi_pants", p -> p.humanoidArmor(ModArmorMaterials.TRAINING_GI,   ArmorType.LEGGINGS));
    /**
     * Both guard pieces share the GUARD_UNIFORM material; the leggings below repeat the call with
     * LEGGINGS.
     */
    public static final DeferredItem<Item> GUARD_TUNIC       = ITEMS.registerSimpleItem("guard_tunic",       p -> p.humanoidArmor(ModArmorMaterials.GUARD_UNIFORM, ArmorType.CHESTPLATE));
    public static final DeferredItem<Item> GUARD_LEGGINGS    = ITEMS.registerSimpleItem("guard_leggings",    p -> p.humanoidArmor(ModArmorMaterials.GUARD_UNIFORM, ArmorType.LEGGINGS));

    /**
     * No rarity is set on any outfit, so they keep the default common rarity, unlike the tiered
     * armor further down.
     */
    public static final DeferredItem<Item> SILK_ROBE_TOP   = ITEMS.registerSimpleItem("silk_robe_top",   p -> p.humanoidArmor(ModArmorMaterials.SILK_ROBE, ArmorType.CHESTPLATE));
    public static final DeferredItem<Item> SILK_ROBE_PANTS = ITEMS.registerSimpleItem("silk_robe_pants", p -> p.humanoidArmor(ModArmorMaterials.SILK_ROBE, ArmorType.LEGGINGS));

    public static final DeferredItem<Item> BANDIT_GARB_TOP   = ITEMS.registerSimpleItem("bandit_garb_top",   p -> p.humanoidArmor(ModArmorMaterials.BANDIT_GARB, ArmorType.CHESTPLATE));
    public static final DeferredItem<Item> BANDIT_GARB_PANTS = ITEMS.registerSimpleItem("bandit_garb_pants", p -> p.humanoidArmor(ModArmorMaterials.BANDIT_GARB, ArmorType.LEGGINGS));

    /**
     * Written out in full; the outfitTop and outfitLegs helpers below produce the same
     * registration in shorter form.
     */
    public static final DeferredItem<Item> MASTER_ROBE_TOP   = ITEMS.registerSimpleItem("master_robe_top",   p -> p.humanoidArmor(ModArmorMaterials.MASTER_ROBE, ArmorType.CHESTPLATE));
    public static final DeferredItem<Item> MASTER_ROBE_PANTS = ITEMS.registerSimpleItem("master_robe_pants", p -> p.humanoidArmor(ModArmorMaterials.MASTER_ROBE, ArmorType.LEGGINGS));

    /**
     * A skirt is still a LEGGINGS piece; calling it top or skirt only changes the id.
     */
    public static final DeferredItem<Item> SILK_DRESS_TOP   = ITEMS.registerSimpleItem("silk_dress_top",   p -> p.humanoidArmor(ModArmorMaterials.SILK_DRESS, ArmorType.CHESTPLATE));
    public static final DeferredItem<Item> SILK_DRESS_SKIRT = ITEMS.registerSimpleItem("silk_dress_skirt", p -> p.humanoidArmor(ModArmorMaterials.SILK_DRESS, ArmorType.LEGGINGS));
    public static final DeferredItem<Item> QIPAO_TOP        = ITEMS.registerSimpleItem("qipao_top",        p -> p.humanoidArmor(ModArmorMaterials.QIPAO, ArmorType.CHESTPLATE));
    public static final DeferredItem<Item> QIPAO_SKIRT      = ITEMS.registerSimpleItem("qipao_skirt",      p -> p.humanoidArmor(ModArmorMaterials.QIPAO, ArmorType.LEGGINGS));
    /**
     * Rogue leathers follow the same two-piece pattern over ROGUE_LEATHERS.
     */
    public static final DeferredItem<Item> ROGUE_LEATHERS_TOP   = ITEMS.registerSimpleItem("rogue_leathers_top",   p -> p.humanoidArmor(ModArmorMaterials.ROGUE_LEATHERS, ArmorType.CHESTPLATE));
    public static final DeferredItem<Item> ROGUE_LEATHERS_PANTS = ITEMS.registerSimpleItem("rogue_leathers_pants", p -> p.humanoidArmor(ModArmorMaterials.ROGUE_LEATHERS, ArmorType.LEGGINGS));

    /**
     * Shadow wraps use SHADOW_WRAPS, a material separate from SHADOW_GARB further down, so the two
     * sets do not share stats through the material.
     */
    public static final DeferredItem<Item> SHADOW_WRAPS_TOP   = ITEMS.registerSimpleItem("shadow_wraps_top",   p -> p.humanoidArmor(ModArmorMaterials.SHADOW_WRAPS, ArmorType.CHESTPLATE));
    public static final DeferredItem<Item> SHADOW_WRAPS_PANTS = ITEMS.registerSimpleItem("shadow_wraps_pants", p -> p.humanoidArmor(ModArmorMaterials.SHADOW_WRAPS, ArmorType.LEGGINGS));

    // --- Outfit sets: one top and one legs piece per material ---
    private static DeferredItem<Item> outfitTop(String name, ArmorMaterial mat) {
        // mat is captured by the lambda and read when NeoForge builds the item during
        // registration, not when this helper is called.
        return ITEMS.registerSimpleItem(name, p -> p.humanoidArmor(mat, ArmorType.CHESTPLATE));
    }

    private static DeferredItem<Item> outfitLegs(String name, ArmorMaterial mat) {
        // The leggings counterpart of outfitTop. Neither helper takes a rarity, so outfit sets
        // stay common.
        return ITEMS.registerSimpleItem(name, p -> p.humanoidArmor(mat, ArmorType.LEGGINGS));
    }

    /**
     * From here each set pairs outfitTop and outfitLegs over one ModArmorMaterials constant. For
     * example, both tiger gi pieces use TIGER_GI and differ only in ArmorType.
     */
    public static final DeferredItem<Item> TIGER_GI_TOP   = outfitTop("tiger_gi_top",   ModArmorMaterials.TIGER_GI);
    public static final DeferredItem<Item> TIGER_GI_PANTS = outfitLegs("tiger_gi_pants", ModArmorMaterials.TIGER_GI);
    public static final DeferredItem<Item> CRANE_ROBE_TOP   = outfitTop("crane_robe_top",   ModArmorMaterials.CRANE_ROBE);
    /**
     * Registered through outfitLegs like the pants, so the skirt occupies the leggings slot.
     */
    public static final DeferredItem<Item> CRANE_ROBE_SKIRT = outfitLegs("crane_robe_skirt", ModArmorMaterials.CRANE_ROBE);
    public static final DeferredItem<Item> DRAGON_ROBE_TOP   = outfitTop("dragon_robe_top",   ModArmorMaterials.DRAGON_ROBE);
    public static final DeferredItem<Item> DRAGON_ROBE_PANTS = outfitLegs("dragon_robe_pants", ModArmorMaterials.DRAGON_ROBE);
    public static final DeferredItem<Item> SERPENT_ROBE_TOP   = outfitTop("serpent_robe_top",   ModArmorMaterials.SERPENT_ROBE);
    public static final DeferredItem<Item> SERPENT_ROBE_PANTS = outfitLegs("serpent_robe_pants", ModArmorMaterials.SERPENT_ROBE);
    public static final DeferredItem<Item> DEMON_SPEAR_GARB_TOP   = outfitTop("demon_spear_garb_top",   ModArmorMaterials.DEMON_SPEAR_GARB);
    public static final DeferredItem<Item> DEMON_SPEAR_GARB_PANTS = outfitLegs("demon_spear_garb_pants", ModArmorMaterials.DEMON_SPEAR_GARB);
    public static final DeferredItem<Item> SHADOW_GARB_TOP   = outfitTop("shadow_garb_top",   ModArmorMaterials.SHADOW_GARB);
    public static final DeferredItem<Item> SHADOW_GARB_PANTS = outfitLegs("shadow_garb_pants", ModArmorMaterials.SHADOW_GARB);
    public static final DeferredItem<Item> PHOENIX_ROBE_TOP   = outfitTop("phoenix_robe_top",   ModArmorMaterials.PHOENIX_ROBE);
    public static final DeferredItem<Item> PHOENIX_ROBE_SKIRT = outfitLegs("phoenix_robe_skirt", ModArmorMaterials.PHOENIX_ROBE);
    public static final DeferredItem<Item> THUNDER_ROBE_TOP   = outfitTop("thunder_robe_top",   ModArmorMaterials.THUNDER_ROBE);
    public static final DeferredItem<Item> THUNDER_ROBE_PANTS = outfitLegs("thunder_robe_pants", ModArmorMaterials.THUNDER_ROBE);
    public static final DeferredItem<Item> BLOOD_DEMON_ROBE_TOP   = outfitTop("blood_demon_robe_top",   ModArmorMaterials.BLOOD_DEMON_ROBE);
    /**
     * The blood demon set ends in a skirt but uses the same leggings helper.
     */
    public static final DeferredItem<Item> BLOOD_DEMON_ROBE_SKIRT = outfitLegs("blood_demon_robe_skirt", ModArmorMaterials.BLOOD_DEMON_ROBE);
    public static final DeferredItem<Item> VOID_ROBE_TOP   = outfitTop("void_robe_top",   ModArmorMaterials.VOID_ROBE);
    /**
     * The last outfit set. A new set needs a material in ModArmorMaterials plus one outfitTop and
     * one outfitLegs call.
     */
    public static final DeferredItem<Item> VOID_ROBE_PANTS = outfitLegs("void_robe_pants", ModArmorMaterials.VOID_ROBE);

    // --- Raw ores and ingots ---
    public static final DeferredItem<Item> RAW_SPIRIT_IRON    = ITEMS.registerSimpleItem("raw_spirit_iron");
    /**
     * Raw forms and ingots are plain items; no smelting link between them is expressed in this
     * class.
     */
    public static final DeferredItem<Item> SPIRIT_IRON_INGOT  = ITEMS.registerSimpleItem("spirit_iron_ingot");
    public static final DeferredItem<Item> RAW_MYTHRIL        = ITEMS.registerSimpleItem("raw_mythril");
    public static final DeferredItem<Item> MYTHRIL_INGOT      = ITEMS.registerSimpleItem("mythril_ingot");
    public static final DeferredItem<Item> RAW_ADAMANTINE     = ITEMS.registerSimpleItem("raw_adamantine");
    public static final DeferredItem<Item> ADAMANTINE_INGOT   = ITEMS.registerSimpleItem("adamantine_ingot");
    public static final DeferredItem<Item> RAW_STAR_STEEL     = ITEMS.registerSimpleItem("raw_star_steel");
    public static final DeferredItem<Item> STAR_STEEL_INGOT   = ITEMS.registerSimpleItem("star_steel_ingot");

    // --- Forge core and alloys ---
    public static final DeferredItem<Item> FORGE_CORE          = ITEMS.registerSimpleItem("forge_core");
    /**
     * The alloy ingots and the forge core are plain items with default properties, so these
     * registrations fix nothing about how they are made or used.
     */
    public static final DeferredItem<Item> SPIRITSTEEL_INGOT   = ITEMS.registerSimpleItem("spiritsteel_ingot");
    public static final DeferredItem<Item> ASTRAL_ALLOY_INGOT  = ITEMS.registerSimpleItem("astral_alloy_ingot");
    public static final DeferredItem<Item> EMPYREAN_ALLOY_INGOT= ITEMS.registerSimpleItem("empyrean_alloy_ingot");

    // --- Spirit Forge ---
    public static final DeferredItem<net.minecraft.world.item.BlockItem> SPIRIT_FORGE_ITEM =
            ITEMS.registerSimpleBlockItem(com.jalvilix.martialarts.block.ModBlocks.SPIRIT_FORGE);

    // --- Flying Sword ---
    public static final DeferredItem<FlyingSwordItem> FLYING_SWORD =
            ITEMS.registerItem("flying_sword", FlyingSwordItem::new,
                    p -> p.stacksTo(1).sword(ToolMaterial.IRON, 5.0F, -2.2F));

    // --- Vessel formation plates, hulls and keel ---
    public static final DeferredItem<Item> BLANK_VESSEL_FORMATION_PLATE =
            ITEMS.registerSimpleItem("blank_vessel_formation_plate",
                    p -> p.stacksTo(16).fireResistant());
    /**
     * VesselComponentItem receives a tooltip translation key and a boolean. The three formation
     * plates pass true and stack to 16, while the cloudheart keel passes false and stacks to 1.
     * The blank plate above is a plain item with no tooltip key.
     */
    public static final DeferredItem<VesselComponentItem> AEGIS_WARD_PLATE =
            ITEMS.registerItem("aegis_ward_plate",
                    p -> new VesselComponentItem(p, "tooltip.martialarts.aegis_ward_plate", true),
                    p -> p.stacksTo(16).fireResistant());
    public static final DeferredItem<VesselComponentItem> SWORD_BATTERY_PLATE =
            ITEMS.registerItem("sword_battery_plate",
                    p -> new VesselComponentItem(p, "tooltip.martialarts.sword_battery_plate", true),
                    p -> p.stacksTo(16).fireResistant());
    public static final DeferredItem<VesselComponentItem> WIND_GUIDANCE_PLATE =
            ITEMS.registerItem("wind_guidance_plate",
                    p -> new VesselComponentItem(p, "tooltip.martialarts.wind_guidance_plate", true),
                    p -> p.stacksTo(16).fireResistant());
    /**
     * The hulls share SpiritVesselItem and differ only in their SpiritVesselTier. Each hull is a
     * single, fire-resistant stack.
     */
    public static final DeferredItem<SpiritVesselItem> GRAND_FLYING_SWORD =
            ITEMS.registerItem("grand_flying_sword", p -> new SpiritVesselItem(SpiritVesselTier.GRAND_SWORD, p),
                    p -> p.stacksTo(1).fireResistant());
    public static final DeferredItem<SpiritVesselItem> SPIRIT_SKIFF_HULL =
            ITEMS.registerItem("spirit_skiff_hull", p -> new SpiritVesselItem(SpiritVesselTier.SPIRIT_SKIFF, p),
                    p -> p.stacksTo(1).fireResistant());
    /**
     * Cloud cutter sits between the skiff and the barge in registration order; registration order
     * does not by itself rank the tiers.
     */
    public static final DeferredItem<SpiritVesselItem> CLOUD_CUTTER_HULL =
            ITEMS.registerItem("cloud_cutter_hull", p -> new SpiritVesselItem(SpiritVesselTier.CLOUD_CUTTER, p),
                    p -> p.stacksTo(1).fireResistant());
    public static final DeferredItem<SpiritVesselItem> HEAVENLY_BARGE_HULL =
            ITEMS.registerItem("heavenly_barge_hull", p -> new SpiritVesselItem(SpiritVesselTier.HEAVENLY_BARGE, p),
                    p -> p.stacksTo(1).fireResistant());
    /**
     * The last of the five hull entries. Adding a tier means a new SpiritVesselTier constant and a
     * field like this one.
     */
    public static final DeferredItem<SpiritVesselItem> CLOUD_PALACE_ARK_HULL =
            ITEMS.registerItem("cloud_palace_ark_hull", p -> new SpiritVesselItem(SpiritVesselTier.CLOUD_PALACE_ARK, p),
                    p -> p.stacksTo(1).fireResistant());
    /**
     * Same class as the plates, but with false for the flag and a stack limit of 1.
     */
    public static final DeferredItem<VesselComponentItem> CLOUDHEART_KEEL =
            ITEMS.registerItem("cloudheart_keel",
                    p -> new VesselComponentItem(p, "tooltip.martialarts.cloudheart_keel", false),
                    p -> p.stacksTo(1).fireResistant());

    // --- Refinement residue and teaching tomes ---
    public static final DeferredItem<Item> REFINEMENT_RESIDUE =
            ITEMS.registerSimpleItem("refinement_residue");
    /**
     * The teaching tomes are unstackable and keep their behaviour in their own classes; the
     * refinement residue above is a plain item.
     */
    public static final DeferredItem<ArtificersPrimerItem> ARTIFICERS_PRIMER =
            ITEMS.registerItem("artificers_primer", ArtificersPrimerItem::new, p -> p.stacksTo(1));
    /**
     * Same registration shape as the primer: the constructor reference and a stack of 1.
     */
    public static final DeferredItem<AlchemistsJournalItem> ALCHEMISTS_JOURNAL =
            ITEMS.registerItem("alchemists_journal", AlchemistsJournalItem::new, p -> p.stacksTo(1));
    // Guide book
    public static final DeferredItem<GuideBookItem> CULTIVATION_CODEX =
            ITEMS.registerItem("cultivation_codex",
                    p -> new GuideBookItem(p, "cultivation_codex"), p -> p.stacksTo(1));

    // --- Puppet core and matrices ---
    public static final DeferredItem<TrainingPuppetCoreItem> TRAINING_PUPPET_CORE =
            ITEMS.registerItem("training_puppet_core", TrainingPuppetCoreItem::new, p -> p.stacksTo(1));
    /**
     * The mining matrix has its own class. The two profession matrices below share
     * PuppetProfessionMatrixItem and are told apart by a Profession constant.
     */
    public static final DeferredItem<EarthpulseMiningMatrixItem> EARTHPULSE_MINING_MATRIX =
            ITEMS.registerItem("earthpulse_mining_matrix", EarthpulseMiningMatrixItem::new, p -> p.stacksTo(1));
    /**
     * Passes FIVE_GRAIN_STEWARD to the shared class. The custodian matrix below differs only in
     * that constant and its id.
     */
    public static final DeferredItem<PuppetProfessionMatrixItem> FIVE_GRAIN_STEWARD_MATRIX =
            ITEMS.registerItem("five_grain_steward_matrix",
                    p -> new PuppetProfessionMatrixItem(p, PuppetProfessionMatrixItem.Profession.FIVE_GRAIN_STEWARD),
                    p -> p.stacksTo(1));
    public static final DeferredItem<PuppetProfessionMatrixItem> FORMATION_CUSTODIAN_MATRIX =
            ITEMS.registerItem("formation_custodian_matrix",
                    p -> new PuppetProfessionMatrixItem(p, PuppetProfessionMatrixItem.Profession.FORMATION_CUSTODIAN),
                    p -> p.stacksTo(1));

    // --- Instruments ---
    public static final DeferredItem<VeinSeekerItem> VEIN_SEEKER =
            ITEMS.registerItem("vein_seeker", VeinSeekerItem::new, p -> p.stacksTo(1));
    /**
     * Every instrument in this group is unstackable; only the mender needle at the end also takes
     * durability.
     */
    public static final DeferredItem<CultivatorSectAtlasItem> CULTIVATOR_SECT_ATLAS =
            ITEMS.registerItem("cultivator_sect_atlas", CultivatorSectAtlasItem::new, p -> p.stacksTo(1));
    public static final DeferredItem<MeridianSurveyorItem> MERIDIAN_SURVEYOR =
            ITEMS.registerItem("meridian_surveyor", MeridianSurveyorItem::new, p -> p.stacksTo(1));
    public static final DeferredItem<SpiritTetherBellItem> SPIRIT_TETHER_BELL =
            ITEMS.registerItem("spirit_tether_bell", SpiritTetherBellItem::new, p -> p.stacksTo(1));
    public static final DeferredItem<CloudstepFormationPinsItem> CLOUDSTEP_FORMATION_PINS =
            ITEMS.registerItem("cloudstep_formation_pins", CloudstepFormationPinsItem::new, p -> p.stacksTo(1));
    /**
     * 128 durability, between the unraveling needle's 96 and the grafting knife's 192.
     */
    public static final DeferredItem<FormationMenderNeedleItem> FORMATION_MENDER_NEEDLE =
            ITEMS.registerItem("formation_mender_needle", FormationMenderNeedleItem::new, p -> p.stacksTo(1).durability(128));

    // --- Beast taming ---
    public static final DeferredItem<BeastTamerSealItem> BEAST_TAMER_SEAL =
            ITEMS.registerItem("beast_tamer_seal", BeastTamerSealItem::new, p -> p.stacksTo(1));
    /**
     * Both beast-taming items are unstackable; their behaviour sits in BeastTamerSealItem and
     * BeastBagItem.
     */
    public static final DeferredItem<BeastBagItem> BEAST_BAG =
            ITEMS.registerItem("beast_bag", BeastBagItem::new, p -> p.stacksTo(1));

    // --- Spiritsteel armor ---
    public static final DeferredItem<Item> SPIRITSTEEL_HELMET     = armor("spiritsteel_helmet",     ModArmorMaterials.SPIRITSTEEL_ARMOR, ArmorType.HELMET,     Rarity.COMMON);
    /**
     * armor() is declared further down. A static method may be called before its declaration, and
     * the only state it needs, ITEMS, is already set.
     */
    public static final DeferredItem<Item> SPIRITSTEEL_CHESTPLATE = armor("spiritsteel_chestplate", ModArmorMaterials.SPIRITSTEEL_ARMOR, ArmorType.CHESTPLATE, Rarity.COMMON);
    public static final DeferredItem<Item> SPIRITSTEEL_LEGGINGS   = armor("spiritsteel_leggings",   ModArmorMaterials.SPIRITSTEEL_ARMOR, ArmorType.LEGGINGS,   Rarity.COMMON);
    public static final DeferredItem<Item> SPIRITSTEEL_BOOTS      = armor("spiritsteel_boots",      ModArmorMaterials.SPIRITSTEEL_ARMOR, ArmorType.BOOTS,      Rarity.COMMON);

    // --- Astral armor ---
    public static final DeferredItem<Item> ASTRAL_HELMET     = armor("astral_helmet",     ModArmorMaterials.ASTRAL_ARMOR, ArmorType.HELMET,     Rarity.UNCOMMON);
    /**
     * Astral pieces are UNCOMMON and use ASTRAL_ARMOR; rarity only changes the colour of the item
     * name.
     */
    public static final DeferredItem<Item> ASTRAL_CHESTPLATE = armor("astral_chestplate", ModArmorMaterials.ASTRAL_ARMOR, ArmorType.CHESTPLATE, Rarity.UNCOMMON);
    public static final DeferredItem<Item> ASTRAL_LEGGINGS   = armor("astral_leggings",   ModArmorMaterials.ASTRAL_ARMOR, ArmorType.LEGGINGS,   Rarity.UNCOMMON);
    public static final DeferredItem<Item> ASTRAL_BOOTS      = armor("astral_boots",      ModArmorMaterials.ASTRAL_ARMOR, ArmorType.BOOTS,      Rarity.UNCOMMON);

    // --- Empyrean armor ---
    public static final DeferredItem<Item> EMPYREAN_HELMET     = armor("empyrean_helmet",     ModArmorMaterials.EMPYREAN_ARMOR, ArmorType.HELMET,     Rarity.RARE);
    /**
     * Empyrean pieces are RARE. The set has the same layout as spiritsteel and astral: one helmet,
     * chestplate, leggings and boots each.
     */
    public static final DeferredItem<Item> EMPYREAN_CHESTPLATE = armor("empyrean_chestplate", ModArmorMaterials.EMPYREAN_ARMOR, ArmorType.CHESTPLATE, Rarity.RARE);
    public static final DeferredItem<Item> EMPYREAN_LEGGINGS   = armor("empyrean_leggings",   ModArmorMaterials.EMPYREAN_ARMOR, ArmorType.LEGGINGS,   Rarity.RARE);
    public static final DeferredItem<Item> EMPYREAN_BOOTS      = armor("empyrean_boots",      ModArmorMaterials.EMPYREAN_ARMOR, ArmorType.BOOTS,      Rarity.RARE);

    /**
     * Applies rarity before the armor components. The order does not matter, because each call
     * sets a separate part of the properties.
     */
    private static DeferredItem<Item> armor(String name, ArmorMaterial mat, ArmorType type, Rarity rarity) {
        return ITEMS.registerSimpleItem(name, p -> p.rarity(rarity).humanoidArmor(mat, type));
    }

    // --- Tool materials ---
    private static final ToolMaterial SPIRITSTEEL_TOOL = new ToolMaterial(
            BlockTags.INCORRECT_FOR_DIAMOND_TOOL, 2000, 10.0f, 8.0f, 18,
            ModArmorMaterials.REPAIRS_SPIRITSTEEL);

    /**
     * ToolMaterial arguments run: tag of blocks it cannot harvest, durability, mining speed,
     * attack damage bonus, enchantability, repair items tag. Spiritsteel above uses the diamond
     * tag, so it harvests what diamond does. Astral uses the netherite tag and raises durability
     * from 2000 to 4800 and mining speed from 10.0 to 16.0. The weapon fields below read these
     * constants directly, so the constants must stay declared above them.
     */
    private static final ToolMaterial ASTRAL_TOOL = new ToolMaterial(
            BlockTags.INCORRECT_FOR_NETHERITE_TOOL, 4800, 16.0f, 16.0f, 24,
            ModArmorMaterials.REPAIRS_ASTRAL);

    /**
     * Empyrean more than doubles astral's durability (10000 against 4800), mines at 24.0 and adds
     * 28.0 damage. The Warlord relic material below has 6000 durability but the highest bonus,
     * 32.0. With the saber's 6.0 that gives a 38.0 attack modifier at 4.0 − 1.9 = 2.1 swings per
     * second.
     */
    private static final ToolMaterial EMPYREAN_TOOL = new ToolMaterial(
            BlockTags.INCORRECT_FOR_NETHERITE_TOOL, 10000, 24.0f, 28.0f, 32,
            ModArmorMaterials.REPAIRS_EMPYREAN);

    /** Tool material of the Warlord's Saber; repaired with the astral repair items. */
    private static final ToolMaterial WARLORD_RELIC_TOOL = new ToolMaterial(
            BlockTags.INCORRECT_FOR_NETHERITE_TOOL, 6000, 18.0f, 32.0f, 30,
            ModArmorMaterials.REPAIRS_ASTRAL);

    /**
     * weapon() adds the material bonus to dmg: 8.0 + 3.0 = 11.0 attack modifier at 4.0 − 2.4 = 1.6
     * swings per second. Each weapon shape keeps the same offsets in every tier, 1.0 below the
     * basic iron weapons, so the tier's material alone sets the damage difference.
     */
    public static final DeferredItem<Item> SPIRITSTEEL_SWORD = weapon("spiritsteel_sword", SPIRITSTEEL_TOOL, 3.0f, -2.4f, Rarity.COMMON);
    /**
     * Saber: 8.0 + 2.0 = 10.0 at 1.8 swings per second.
     */
    public static final DeferredItem<Item> SPIRITSTEEL_SABER = weapon("spiritsteel_saber", SPIRITSTEEL_TOOL, 2.0f, -2.2f, Rarity.COMMON);
    /**
     * Spear: 8.0 + 4.0 = 12.0 at 1.2 swings per second.
     */
    public static final DeferredItem<Item> SPIRITSTEEL_SPEAR = weapon("spiritsteel_spear", SPIRITSTEEL_TOOL, 4.0f, -2.8f, Rarity.COMMON);
    /**
     * Staff: 8.0 + 1.0 = 9.0 at 2.0 swings per second.
     */
    public static final DeferredItem<Item> SPIRITSTEEL_STAFF = weapon("spiritsteel_staff", SPIRITSTEEL_TOOL, 1.0f, -2.0f, Rarity.COMMON);

    /**
     * Astral sword: 16.0 + 3.0 = 19.0 attack modifier; attack speeds match the spiritsteel shapes.
     */
    public static final DeferredItem<Item> ASTRAL_SWORD = weapon("astral_sword", ASTRAL_TOOL, 3.0f, -2.4f, Rarity.UNCOMMON);
    public static final DeferredItem<Item> ASTRAL_SABER = weapon("astral_saber", ASTRAL_TOOL, 2.0f, -2.2f, Rarity.UNCOMMON);
    /**
     * Astral spear: 16.0 + 4.0 = 20.0, the highest in its tier.
     */
    public static final DeferredItem<Item> ASTRAL_SPEAR = weapon("astral_spear", ASTRAL_TOOL, 4.0f, -2.8f, Rarity.UNCOMMON);
    public static final DeferredItem<Item> ASTRAL_STAFF = weapon("astral_staff", ASTRAL_TOOL, 1.0f, -2.0f, Rarity.UNCOMMON);

    /**
     * Empyrean sword: 28.0 + 3.0 = 31.0; the empyrean spear reaches 28.0 + 4.0 = 32.0.
     */
    public static final DeferredItem<Item> EMPYREAN_SWORD = weapon("empyrean_sword", EMPYREAN_TOOL, 3.0f, -2.4f, Rarity.RARE);
    public static final DeferredItem<Item> EMPYREAN_SABER = weapon("empyrean_saber", EMPYREAN_TOOL, 2.0f, -2.2f, Rarity.RARE);
    public static final DeferredItem<Item> EMPYREAN_SPEAR = weapon("empyrean_spear", EMPYREAN_TOOL, 4.0f, -2.8f, Rarity.RARE);
    public static final DeferredItem<Item> EMPYREAN_STAFF = weapon("empyrean_staff", EMPYREAN_TOOL, 1.0f, -2.0f, Rarity.RARE);

    /**
     * Same order as armor(): rarity first, then the sword components built from mat, dmg and
     * speed.
     */
    private static DeferredItem<Item> weapon(String name, ToolMaterial mat, float dmg, float speed, Rarity rarity) {
        return ITEMS.registerSimpleItem(name, p -> p.rarity(rarity).sword(mat, dmg, speed));
    }

    // --- Beast drops ---
    public static final DeferredItem<Item> CLOUDWOOL    = ITEMS.registerSimpleItem("cloudwool",     p -> p.stacksTo(64));
    /**
     * Rarer drops stack to 16 and carry a rarity, while common drops such as cloudwool keep a
     * stack of 64 with no rarity.
     */
    public static final DeferredItem<Item> STORM_FEATHER= ITEMS.registerSimpleItem("storm_feather", p -> p.stacksTo(16).rarity(Rarity.UNCOMMON));
    public static final DeferredItem<Item> EMBER_ASH    = ITEMS.registerSimpleItem("ember_ash",     p -> p.stacksTo(64));
    public static final DeferredItem<Item> FOX_BEAD      = ITEMS.registerSimpleItem("fox_bead",      p -> p.stacksTo(16).rarity(Rarity.RARE));
    /**
     * The only beast drop in this group that is also fire resistant.
     */
    public static final DeferredItem<Item> QILIN_SCALE    = ITEMS.registerSimpleItem("qilin_scale",    p -> p.stacksTo(16).rarity(Rarity.RARE).fireResistant());
    /**
     * TreasureBundleItem has its own class; a bundle stacks to 16 with UNCOMMON rarity.
     */
    public static final DeferredItem<TreasureBundleItem> TREASURE_BUNDLE =
            ITEMS.registerItem("treasure_bundle", TreasureBundleItem::new,
                    p -> p.stacksTo(16).rarity(Rarity.UNCOMMON));
    /**
     * The drops from here to the end of the group stack to 64, except the taotie fang, which
     * stacks to 16 and is UNCOMMON.
     */
    public static final DeferredItem<Item> TOAD_OIL       = ITEMS.registerSimpleItem("toad_oil",       p -> p.stacksTo(64));
    public static final DeferredItem<Item> TAOTIE_FANG    = ITEMS.registerSimpleItem("taotie_fang",    p -> p.stacksTo(16).rarity(Rarity.UNCOMMON));
    public static final DeferredItem<Item> SERPENT_VERTEBRA = ITEMS.registerSimpleItem("serpent_vertebra", p -> p.stacksTo(64));
    public static final DeferredItem<Item> SPIRIT_SILK      = ITEMS.registerSimpleItem("spirit_silk",      p -> p.stacksTo(64));
    public static final DeferredItem<Item> GALE_PLUME       = ITEMS.registerSimpleItem("gale_plume",       p -> p.stacksTo(64));
    public static final DeferredItem<Item> THUNDER_DUST     = ITEMS.registerSimpleItem("thunder_dust",     p -> p.stacksTo(64));
    public static final DeferredItem<Item> BLOOD_SHARD      = ITEMS.registerSimpleItem("blood_shard",      p -> p.stacksTo(64));

    // --- Rare materials ---
    public static final DeferredItem<Item> JADE_SCALE         = ITEMS.registerSimpleItem("jade_scale",         p -> p.stacksTo(16));
    /**
     * Stacks to 16 but, unlike the phoenix feather below, sets no rarity or fire resistance.
     */
    public static final DeferredItem<Item> HEART_OF_THE_MOUNTAIN = ITEMS.registerSimpleItem("heart_of_the_mountain", p -> p.stacksTo(16));
    /**
     * PhoenixFeatherItem: RARE, stacks of 16, fire resistant.
     */
    public static final DeferredItem<PhoenixFeatherItem> PHOENIX_FEATHER =
            ITEMS.registerItem("phoenix_feather", PhoenixFeatherItem::new,
                    p -> p.stacksTo(16).rarity(Rarity.RARE).fireResistant());

    // --- Boss weapon and armor ---
    public static final DeferredItem<Item> WARLORDS_SABER      = weapon("warlords_saber",      WARLORD_RELIC_TOOL,  6.0f, -1.9f, Rarity.RARE);
    /**
     * The only colossus armor piece, a chestplate. It is also the only armor registered here with
     * EPIC rarity.
     */
    public static final DeferredItem<Item> COLOSSUS_PLATE = armor("colossus_plate", ModArmorMaterials.COLOSSUS, ArmorType.CHESTPLATE, Rarity.EPIC);

    // Boss summon items
    public static final DeferredItem<BossSummonItem> JADE_IDOL =
            ITEMS.registerItem("jade_idol", p -> new BossSummonItem(p, () -> ModEntities.JADE_SERPENT.get(),
                    null, 0, () -> SoundEvents.ENDER_DRAGON_GROWL), p -> p.stacksTo(4));
    /**
     * The war horn is the only summon given a second entity supplier and a non-zero count, 2; the
     * idol and the core pass null and 0. Entity types and sounds go in as suppliers, so the
     * constructor receives lookups that resolve only when BossSummonItem calls them.
     */
    public static final DeferredItem<BossSummonItem> WAR_HORN =
            ITEMS.registerItem("war_horn", p -> new BossSummonItem(p, () -> ModEntities.BANDIT_WARLORD.get(),
                    () -> ModEntities.ROGUE_DISCIPLE.get(), 2, () -> SoundEvents.RAVAGER_ROAR), p -> p.stacksTo(4));
    /**
     * Uses the same growl supplier as the jade idol. Each summon item stacks to 4.
     */
    public static final DeferredItem<BossSummonItem> COLOSSUS_CORE =
            ITEMS.registerItem("colossus_core", p -> new BossSummonItem(p, () -> ModEntities.STONE_COLOSSUS.get(),
                    null, 0, () -> SoundEvents.ENDER_DRAGON_GROWL), p -> p.stacksTo(4));

    // --- Four Symbols Challenge Seal ---
    public static final DeferredItem<FourSymbolsChallengeSealItem> FOUR_SYMBOLS_CHALLENGE_SEAL =
            ITEMS.registerItem("four_symbols_challenge_seal", FourSymbolsChallengeSealItem::new,
                    p -> p.stacksTo(1).fireResistant());

    // --- Tools ---
    public static final DeferredItem<Item> SPIRITSTEEL_PICKAXE = ITEMS.registerSimpleItem("spiritsteel_pickaxe",
            p -> p.rarity(Rarity.COMMON).pickaxe(SPIRITSTEEL_TOOL, 1.0f, -2.8f));
    /**
     * Axes, shovels and hoes use their vanilla classes, which add stripping, path-making and
     * tilling. Pickaxes need no class and are set up through pickaxe() on the properties. Rarity
     * is applied to p before it reaches the constructor. Worked: 5.0 + 8.0 = 13.0 attack modifier
     * at 4.0 − 3.0 = 1.0 swing per second.
     */
    public static final DeferredItem<Item> SPIRITSTEEL_AXE = ITEMS.registerItem("spiritsteel_axe",
            p -> new AxeItem(SPIRITSTEEL_TOOL, 5.0f, -3.0f, p.rarity(Rarity.COMMON)));
    /**
     * Shovel: 1.5 + 8.0 = 9.5 attack modifier at 1.0 swing per second.
     */
    public static final DeferredItem<Item> SPIRITSTEEL_SHOVEL = ITEMS.registerItem("spiritsteel_shovel",
            p -> new ShovelItem(SPIRITSTEEL_TOOL, 1.5f, -3.0f, p.rarity(Rarity.COMMON)));
    /**
     * A speed of 0.0 leaves the base rate of 4.0 swings per second, and the attack modifier is
     * just the material bonus, 8.0.
     */
    public static final DeferredItem<Item> SPIRITSTEEL_HOE = ITEMS.registerItem("spiritsteel_hoe",
            p -> new HoeItem(SPIRITSTEEL_TOOL, 0.0f, 0.0f, p.rarity(Rarity.COMMON)));

    /**
     * Astral pickaxe: 1.0 + 16.0 = 17.0 at 4.0 − 2.8 = 1.2 swings per second.
     */
    public static final DeferredItem<Item> ASTRAL_PICKAXE = ITEMS.registerSimpleItem("astral_pickaxe",
            p -> p.rarity(Rarity.UNCOMMON).pickaxe(ASTRAL_TOOL, 1.0f, -2.8f));
    /**
     * Astral axe: 5.0 + 16.0 = 21.0 at 1.0 swing per second.
     */
    public static final DeferredItem<Item> ASTRAL_AXE = ITEMS.registerItem("astral_axe",
            p -> new AxeItem(ASTRAL_TOOL, 5.0f, -3.0f, p.rarity(Rarity.UNCOMMON)));
    /**
     * Astral shovel: 1.5 + 16.0 = 17.5.
     */
    public static final DeferredItem<Item> ASTRAL_SHOVEL = ITEMS.registerItem("astral_shovel",
            p -> new ShovelItem(ASTRAL_TOOL, 1.5f, -3.0f, p.rarity(Rarity.UNCOMMON)));
    /**
     * Astral hoe: 16.0 from the material bonus alone, at 4.0 swings per second.
     */
    public static final DeferredItem<Item> ASTRAL_HOE = ITEMS.registerItem("astral_hoe",
            p -> new HoeItem(ASTRAL_TOOL, 0.0f, 0.0f, p.rarity(Rarity.UNCOMMON)));

    /**
     * Empyrean pickaxe: 1.0 + 28.0 = 29.0.
     */
    public static final DeferredItem<Item> EMPYREAN_PICKAXE = ITEMS.registerSimpleItem("empyrean_pickaxe",
            p -> p.rarity(Rarity.RARE).pickaxe(EMPYREAN_TOOL, 1.0f, -2.8f));
    /**
     * Empyrean axe: 5.0 + 28.0 = 33.0, the highest attack modifier among the tools.
     */
    public static final DeferredItem<Item> EMPYREAN_AXE = ITEMS.registerItem("empyrean_axe",
            p -> new AxeItem(EMPYREAN_TOOL, 5.0f, -3.0f, p.rarity(Rarity.RARE)));
    /**
     * Empyrean shovel: 1.5 + 28.0 = 29.5.
     */
    public static final DeferredItem<Item> EMPYREAN_SHOVEL = ITEMS.registerItem("empyrean_shovel",
            p -> new ShovelItem(EMPYREAN_TOOL, 1.5f, -3.0f, p.rarity(Rarity.RARE)));
    /**
     * Empyrean hoe: 28.0 from the material alone.
     */
    public static final DeferredItem<Item> EMPYREAN_HOE = ITEMS.registerItem("empyrean_hoe",
            p -> new HoeItem(EMPYREAN_TOOL, 0.0f, 0.0f, p.rarity(Rarity.RARE)));

    // --- Spatial ore and storage rings ---
    public static final DeferredItem<Item> SPATIAL_SHARD = ITEMS.registerSimpleItem("spatial_shard");
    /**
     * registerSimpleBlockItem names the item after the block's own id and uses default properties,
     * so using the item places that block.
     */
    public static final DeferredItem<net.minecraft.world.item.BlockItem> SPATIAL_ORE_ITEM =
            ITEMS.registerSimpleBlockItem(com.jalvilix.martialarts.block.ModBlocks.SPATIAL_ORE);
    public static final DeferredItem<net.minecraft.world.item.BlockItem> DEEPSLATE_SPATIAL_ORE_ITEM =
            ITEMS.registerSimpleBlockItem(com.jalvilix.martialarts.block.ModBlocks.DEEPSLATE_SPATIAL_ORE);
    // Storage rings
    public static final DeferredItem<com.jalvilix.martialarts.item.StorageRingItem> STORAGE_RING_LOW =
            ITEMS.registerItem("storage_ring_low", p -> new com.jalvilix.martialarts.item.StorageRingItem(p, 27), p -> p.stacksTo(1));
    /**
     * The integer passed to StorageRingItem doubles at each tier: 27 for low, 54 for mid and 108
     * for high.
     */
    public static final DeferredItem<com.jalvilix.martialarts.item.StorageRingItem> STORAGE_RING_MID =
            ITEMS.registerItem("storage_ring_mid", p -> new com.jalvilix.martialarts.item.StorageRingItem(p, 54), p -> p.stacksTo(1));
    public static final DeferredItem<com.jalvilix.martialarts.item.StorageRingItem> STORAGE_RING_HIGH =
            ITEMS.registerItem("storage_ring_high", p -> new com.jalvilix.martialarts.item.StorageRingItem(p, 108), p -> p.stacksTo(1));

    // --- Spawn eggs ---
    private static DeferredItem<SpawnEggItem> egg(String name, Supplier<? extends EntityType<?>> type) {
        // type.get() is called inside the properties lambda, so the entity type is looked up only
        // when the egg is built during registration. If it were called outside the lambda, the
        // type would have to resolve while this class loads.
        return ITEMS.registerItem(name, SpawnEggItem::new, p -> p.spawnEgg(type.get()));
    }
    /**
     * Each egg passes its ModEntities holder unresolved, and egg() resolves it. Every egg id is
     * the entity name followed by _spawn_egg.
     */
    public static final DeferredItem<SpawnEggItem> MASTER_SPAWN_EGG                  = egg("master_spawn_egg",                  ModEntities.MASTER);
    public static final DeferredItem<SpawnEggItem> GRANDMASTER_SPAWN_EGG              = egg("grandmaster_spawn_egg",              ModEntities.GRANDMASTER);
    public static final DeferredItem<SpawnEggItem> SCHOLAR_SPAWN_EGG                  = egg("scholar_spawn_egg",                  ModEntities.SCHOLAR);
    public static final DeferredItem<SpawnEggItem> MERCHANT_SPAWN_EGG                 = egg("merchant_spawn_egg",                 ModEntities.MERCHANT);
    public static final DeferredItem<SpawnEggItem> DEMONIC_CULTIVATOR_SPAWN_EGG      = egg("demonic_cultivator_spawn_egg",       ModEntities.DEMONIC_CULTIVATOR);
    public static final DeferredItem<SpawnEggItem> DEMONIC_MERCHANT_SPAWN_EGG        = egg("demonic_merchant_spawn_egg",         ModEntities.DEMONIC_MERCHANT);
    public static final DeferredItem<SpawnEggItem> CIVILIAN_SPAWN_EGG                = egg("civilian_spawn_egg",                 ModEntities.CIVILIAN);
    public static final DeferredItem<SpawnEggItem> CHILD_SPAWN_EGG                   = egg("child_spawn_egg",                    ModEntities.CHILD);
    public static final DeferredItem<SpawnEggItem> GUARD_SPAWN_EGG                   = egg("guard_spawn_egg",                    ModEntities.GUARD);
    public static final DeferredItem<SpawnEggItem> GUARD_LEADER_SPAWN_EGG            = egg("guard_leader_spawn_egg",             ModEntities.GUARD_LEADER);
    public static final DeferredItem<SpawnEggItem> CULTIVATOR_PROTECTOR_SPAWN_EGG   = egg("cultivator_protector_spawn_egg",    ModEntities.CULTIVATOR_PROTECTOR);
    public static final DeferredItem<SpawnEggItem> ROGUE_DISCIPLE_SPAWN_EGG          = egg("rogue_disciple_spawn_egg",           ModEntities.ROGUE_DISCIPLE);
    public static final DeferredItem<SpawnEggItem> BANDIT_LEADER_SPAWN_EGG           = egg("bandit_leader_spawn_egg",            ModEntities.BANDIT_LEADER);
    public static final DeferredItem<SpawnEggItem> BANDIT_GRANDMASTER_SPAWN_EGG      = egg("bandit_grandmaster_spawn_egg",       ModEntities.BANDIT_GRANDMASTER);
    public static final DeferredItem<SpawnEggItem> SPIRIT_BOAR_SPAWN_EGG             = egg("spirit_boar_spawn_egg",              ModEntities.SPIRIT_BOAR);
    public static final DeferredItem<SpawnEggItem> DIRE_WOLF_SPAWN_EGG               = egg("dire_wolf_spawn_egg",                ModEntities.DIRE_WOLF);
    public static final DeferredItem<SpawnEggItem> STONE_BEAST_SPAWN_EGG             = egg("stone_beast_spawn_egg",              ModEntities.STONE_BEAST);
    /**
     * The jade serpent is also the boss of the jade idol summon above.
     */
    public static final DeferredItem<SpawnEggItem> JADE_SERPENT_SPAWN_EGG            = egg("jade_serpent_spawn_egg",             ModEntities.JADE_SERPENT);
    public static final DeferredItem<SpawnEggItem> BANDIT_WARLORD_SPAWN_EGG          = egg("bandit_warlord_spawn_egg",           ModEntities.BANDIT_WARLORD);
    public static final DeferredItem<SpawnEggItem> STONE_COLOSSUS_SPAWN_EGG          = egg("stone_colossus_spawn_egg",           ModEntities.STONE_COLOSSUS);

    // --- Guardian beasts and other creatures ---
    public static final DeferredItem<SpawnEggItem> AZURE_DRAGON_SPAWN_EGG           = egg("azure_dragon_spawn_egg",          ModEntities.AZURE_DRAGON);
    public static final DeferredItem<SpawnEggItem> VERMILION_PHOENIX_SPAWN_EGG      = egg("vermilion_phoenix_spawn_egg",     ModEntities.VERMILION_PHOENIX);
    public static final DeferredItem<SpawnEggItem> WHITE_TIGER_SPAWN_EGG            = egg("white_tiger_spawn_egg",           ModEntities.WHITE_TIGER);
    public static final DeferredItem<SpawnEggItem> BLACK_TORTOISE_SPAWN_EGG         = egg("black_tortoise_spawn_egg",        ModEntities.BLACK_TORTOISE);
    public static final DeferredItem<SpawnEggItem> SPIRIT_CRANE_SPAWN_EGG           = egg("spirit_crane_spawn_egg",          ModEntities.SPIRIT_CRANE);
    public static final DeferredItem<SpawnEggItem> DEMON_APE_SPAWN_EGG              = egg("demon_ape_spawn_egg",             ModEntities.DEMON_APE);
    public static final DeferredItem<SpawnEggItem> QI_STAG_SPAWN_EGG                = egg("qi_stag_spawn_egg",               ModEntities.QI_STAG);
    public static final DeferredItem<SpawnEggItem> FLOOD_DRAGON_SPAWN_EGG           = egg("flood_dragon_spawn_egg",          ModEntities.FLOOD_DRAGON);
    public static final DeferredItem<SpawnEggItem> KUN_SPAWN_EGG                    = egg("kun_spawn_egg",                   ModEntities.KUN);
    public static final DeferredItem<SpawnEggItem> INK_KRAKEN_SPAWN_EGG             = egg("ink_kraken_spawn_egg",            ModEntities.INK_KRAKEN);
    public static final DeferredItem<SpawnEggItem> MOON_JELLY_SPAWN_EGG             = egg("moon_jelly_spawn_egg",            ModEntities.MOON_JELLY);
    public static final DeferredItem<SpawnEggItem> SPIRIT_KOI_SPAWN_EGG             = egg("spirit_koi_spawn_egg",            ModEntities.SPIRIT_KOI);
    public static final DeferredItem<SpawnEggItem> MIST_RAM_SPAWN_EGG               = egg("mist_ram_spawn_egg",              ModEntities.MIST_RAM);
    public static final DeferredItem<SpawnEggItem> STORM_ROC_SPAWN_EGG              = egg("storm_roc_spawn_egg",             ModEntities.STORM_ROC);
    public static final DeferredItem<SpawnEggItem> CINDER_HOUND_SPAWN_EGG           = egg("cinder_hound_spawn_egg",          ModEntities.CINDER_HOUND);
    public static final DeferredItem<SpawnEggItem> NINE_TAILED_FOX_SPAWN_EGG        = egg("nine_tailed_fox_spawn_egg",       ModEntities.NINE_TAILED_FOX);
    public static final DeferredItem<SpawnEggItem> QILIN_SPAWN_EGG                  = egg("qilin_spawn_egg",                 ModEntities.QILIN);
    public static final DeferredItem<SpawnEggItem> PIXIU_SPAWN_EGG                  = egg("pixiu_spawn_egg",                 ModEntities.PIXIU);
    public static final DeferredItem<SpawnEggItem> GOLDEN_TOAD_SPAWN_EGG            = egg("golden_toad_spawn_egg",           ModEntities.GOLDEN_TOAD);
    public static final DeferredItem<SpawnEggItem> TAOTIE_SPAWN_SPAWN_EGG           = egg("taotie_spawn_spawn_egg",          ModEntities.TAOTIE_SPAWN);
    public static final DeferredItem<SpawnEggItem> BONE_SERPENT_SPAWN_EGG           = egg("bone_serpent_spawn_egg",          ModEntities.BONE_SERPENT);
    public static final DeferredItem<SpawnEggItem> SILK_SYLPH_SPAWN_EGG             = egg("silk_sylph_spawn_egg",            ModEntities.SILK_SYLPH);
    public static final DeferredItem<SpawnEggItem> GALE_SHRIKE_SPAWN_EGG            = egg("gale_shrike_spawn_egg",           ModEntities.GALE_SHRIKE);
    public static final DeferredItem<SpawnEggItem> THUNDER_MOTH_SPAWN_EGG           = egg("thunder_moth_spawn_egg",          ModEntities.THUNDER_MOTH);
    public static final DeferredItem<SpawnEggItem> BLOOD_BAT_SPAWN_EGG              = egg("blood_bat_spawn_egg",             ModEntities.BLOOD_BAT);
    public static final DeferredItem<SpawnEggItem> IMMORTAL_MASTER_SPAWN_EGG        = egg("immortal_master_spawn_egg",       ModEntities.IMMORTAL_MASTER);

    // --- Beast meats by tier, raw and cooked ---
    public static final DeferredItem<BeastMeatItem> BEAST_MEAT          = ITEMS.registerItem("beast_meat",          p -> new BeastMeatItem(p, 1), p -> p.stacksTo(16).food(BeastMeatItem.food(1)));
    /**
     * Tier 2 is passed both to the constructor and to BeastMeatItem.food. speciesMeat below keeps
     * that pairing inside one argument list.
     */
    public static final DeferredItem<BeastMeatItem> SPIRIT_MEAT         = ITEMS.registerItem("spirit_meat",         p -> new BeastMeatItem(p, 2), p -> p.stacksTo(16).food(BeastMeatItem.food(2)));
    public static final DeferredItem<BeastMeatItem> PRIMAL_MEAT         = ITEMS.registerItem("primal_meat",         p -> new BeastMeatItem(p, 3), p -> p.stacksTo(16).food(BeastMeatItem.food(3)));
    /**
     * Cooked variants call the three-argument constructor with true and take cookedFood(tier)
     * instead of food(tier).
     */
    public static final DeferredItem<BeastMeatItem> COOKED_BEAST_MEAT   = ITEMS.registerItem("cooked_beast_meat",   p -> new BeastMeatItem(p, 1, true), p -> p.stacksTo(16).food(BeastMeatItem.cookedFood(1)));
    public static final DeferredItem<BeastMeatItem> COOKED_SPIRIT_MEAT  = ITEMS.registerItem("cooked_spirit_meat",  p -> new BeastMeatItem(p, 2, true), p -> p.stacksTo(16).food(BeastMeatItem.cookedFood(2)));
    public static final DeferredItem<BeastMeatItem> COOKED_PRIMAL_MEAT  = ITEMS.registerItem("cooked_primal_meat",  p -> new BeastMeatItem(p, 3, true), p -> p.stacksTo(16).food(BeastMeatItem.cookedFood(3)));

    // --- Species meats — same tier food values as the tier meats ---
    private static DeferredItem<BeastMeatItem> speciesMeat(String name, int tier, boolean cooked) {
        // cooked sets both the constructor flag and the choice of food builder, so the two cannot
        // drift apart. For example, speciesMeat("kun_meat", 3, false) builds BeastMeatItem(p, 3,
        // false) with food(3), and the cooked call uses cookedFood(3).
        return ITEMS.registerItem(name, p -> new BeastMeatItem(p, tier, cooked),
                p -> p.stacksTo(16).food(cooked ? BeastMeatItem.cookedFood(tier) : BeastMeatItem.food(tier)));
    }
    /**
     * Spirit boar and qi stag are tier 1, dire wolf and ink kraken are tier 2, and the other
     * species are tier 3. Each raw and cooked pair shares its tier.
     */
    public static final DeferredItem<BeastMeatItem> SPIRIT_BOAR_MEAT        = speciesMeat("spirit_boar_meat",  1, false);
    public static final DeferredItem<BeastMeatItem> COOKED_SPIRIT_BOAR_MEAT = speciesMeat("cooked_spirit_boar_meat",  1, true);
    public static final DeferredItem<BeastMeatItem> DIRE_WOLF_MEAT          = speciesMeat("dire_wolf_meat",    2, false);
    public static final DeferredItem<BeastMeatItem> COOKED_DIRE_WOLF_MEAT   = speciesMeat("cooked_dire_wolf_meat",    2, true);
    public static final DeferredItem<BeastMeatItem> STONE_BEAST_MEAT        = speciesMeat("stone_beast_meat",  3, false);
    public static final DeferredItem<BeastMeatItem> COOKED_STONE_BEAST_MEAT = speciesMeat("cooked_stone_beast_meat",  3, true);
    public static final DeferredItem<BeastMeatItem> WHITE_TIGER_MEAT        = speciesMeat("white_tiger_meat",  3, false);
    public static final DeferredItem<BeastMeatItem> COOKED_WHITE_TIGER_MEAT = speciesMeat("cooked_white_tiger_meat",  3, true);
    public static final DeferredItem<BeastMeatItem> DEMON_APE_MEAT          = speciesMeat("demon_ape_meat",    3, false);
    public static final DeferredItem<BeastMeatItem> COOKED_DEMON_APE_MEAT   = speciesMeat("cooked_demon_ape_meat",    3, true);
    public static final DeferredItem<BeastMeatItem> QI_STAG_VENISON         = speciesMeat("qi_stag_venison",   1, false);
    public static final DeferredItem<BeastMeatItem> COOKED_QI_STAG_VENISON  = speciesMeat("cooked_qi_stag_venison",   1, true);
    public static final DeferredItem<BeastMeatItem> FLOOD_DRAGON_MEAT       = speciesMeat("flood_dragon_meat", 3, false);
    public static final DeferredItem<BeastMeatItem> COOKED_FLOOD_DRAGON_MEAT = speciesMeat("cooked_flood_dragon_meat", 3, true);
    public static final DeferredItem<BeastMeatItem> KUN_MEAT                = speciesMeat("kun_meat",          3, false);
    public static final DeferredItem<BeastMeatItem> COOKED_KUN_MEAT         = speciesMeat("cooked_kun_meat",          3, true);
    public static final DeferredItem<BeastMeatItem> INK_KRAKEN_TENTACLE     = speciesMeat("ink_kraken_tentacle", 2, false);
    public static final DeferredItem<BeastMeatItem> COOKED_INK_KRAKEN_TENTACLE = speciesMeat("cooked_ink_kraken_tentacle", 2, true);
    // Spirit koi — plain food, not a beast meat
    public static final DeferredItem<Item> RAW_SPIRIT_KOI    = ITEMS.registerSimpleItem("raw_spirit_koi",    p -> p.stacksTo(16).food(new FoodProperties.Builder().nutrition(2).saturationModifier(0.25f).build()));
    /**
     * FoodProperties.Builder turns nutrition times modifier times 2 into saturation. Cooked koi
     * restores 5 food and 5 × 0.6 × 2 = 6.0 saturation; raw koi restores 2 food and 2 × 0.25 × 2 =
     * 1.0. As plain Items, they have no tier.
     */
    public static final DeferredItem<Item> COOKED_SPIRIT_KOI = ITEMS.registerSimpleItem("cooked_spirit_koi", p -> p.stacksTo(16).food(new FoodProperties.Builder().nutrition(5).saturationModifier(0.6f).build()));

    // --- Beast materials ---
    public static final DeferredItem<Item> SPIRIT_BOAR_TUSK  = ITEMS.registerSimpleItem("spirit_boar_tusk");
    /**
     * Basic beast parts with default properties stack to 64; the heartstone below is limited to 16
     * and is UNCOMMON.
     */
    public static final DeferredItem<Item> DIRE_WOLF_FANG    = ITEMS.registerSimpleItem("dire_wolf_fang");
    public static final DeferredItem<Item> STONE_BEAST_HEARTSTONE = ITEMS.registerSimpleItem("stone_beast_heartstone", p -> p.stacksTo(16).rarity(Rarity.UNCOMMON));
    // Guardian materials
    public static final DeferredItem<Item> AZURE_DRAGON_SCALE            = ITEMS.registerSimpleItem("azure_dragon_scale",            p -> p.stacksTo(16).rarity(Rarity.RARE));
    /**
     * The three guardian materials, scale, claw and shell fragment, are each RARE and stack to 16.
     */
    public static final DeferredItem<Item> WHITE_TIGER_CLAW              = ITEMS.registerSimpleItem("white_tiger_claw",              p -> p.stacksTo(16).rarity(Rarity.RARE));
    public static final DeferredItem<Item> BLACK_TORTOISE_SHELL_FRAGMENT = ITEMS.registerSimpleItem("black_tortoise_shell_fragment", p -> p.stacksTo(16).rarity(Rarity.RARE));
    /**
     * Feather, fang, ink sac, gel and koi scale keep default properties. Antler, flood dragon
     * scale and baleen stack to 16, and the last two are UNCOMMON.
     */
    public static final DeferredItem<Item> SPIRIT_CRANE_FEATHER = ITEMS.registerSimpleItem("spirit_crane_feather");
    public static final DeferredItem<Item> DEMON_APE_FANG       = ITEMS.registerSimpleItem("demon_ape_fang");
    public static final DeferredItem<Item> QI_STAG_ANTLER       = ITEMS.registerSimpleItem("qi_stag_antler", p -> p.stacksTo(16));
    public static final DeferredItem<Item> FLOOD_DRAGON_SCALE   = ITEMS.registerSimpleItem("flood_dragon_scale", p -> p.stacksTo(16).rarity(Rarity.UNCOMMON));
    public static final DeferredItem<Item> KUN_BALEEN           = ITEMS.registerSimpleItem("kun_baleen", p -> p.stacksTo(16).rarity(Rarity.UNCOMMON));
    public static final DeferredItem<Item> INK_KRAKEN_INK_SAC   = ITEMS.registerSimpleItem("ink_kraken_ink_sac");
    public static final DeferredItem<Item> MOON_JELLY_GEL       = ITEMS.registerSimpleItem("moon_jelly_gel");
    public static final DeferredItem<Item> SPIRIT_KOI_SCALE     = ITEMS.registerSimpleItem("spirit_koi_scale");

    // Spirit iron ore and block
    public static final DeferredItem<net.minecraft.world.item.BlockItem> SPIRIT_IRON_ORE_ITEM =
            ITEMS.registerSimpleBlockItem(com.jalvilix.martialarts.block.ModBlocks.SPIRIT_IRON_ORE);
    /**
     * Each metal has an ore, a deepslate ore and a storage block, all registered as simple block
     * items that share their blocks' ids.
     */
    public static final DeferredItem<net.minecraft.world.item.BlockItem> DEEPSLATE_SPIRIT_IRON_ORE_ITEM =
            ITEMS.registerSimpleBlockItem(com.jalvilix.martialarts.block.ModBlocks.DEEPSLATE_SPIRIT_IRON_ORE);
    public static final DeferredItem<net.minecraft.world.item.BlockItem> SPIRIT_IRON_BLOCK_ITEM =
            ITEMS.registerSimpleBlockItem(com.jalvilix.martialarts.block.ModBlocks.SPIRIT_IRON_BLOCK);

    // Mythril ore and block
    public static final DeferredItem<net.minecraft.world.item.BlockItem> MYTHRIL_ORE_ITEM =
            ITEMS.registerSimpleBlockItem(com.jalvilix.martialarts.block.ModBlocks.MYTHRIL_ORE);
    public static final DeferredItem<net.minecraft.world.item.BlockItem> DEEPSLATE_MYTHRIL_ORE_ITEM =
            ITEMS.registerSimpleBlockItem(com.jalvilix.martialarts.block.ModBlocks.DEEPSLATE_MYTHRIL_ORE);
    public static final DeferredItem<net.minecraft.world.item.BlockItem> MYTHRIL_BLOCK_ITEM =
            ITEMS.registerSimpleBlockItem(com.jalvilix.martialarts.block.ModBlocks.MYTHRIL_BLOCK);

    // Adamantine ore and block
    public static final DeferredItem<net.minecraft.world.item.BlockItem> ADAMANTINE_ORE_ITEM =
            ITEMS.registerSimpleBlockItem(com.jalvilix.martialarts.block.ModBlocks.ADAMANTINE_ORE);
    public static final DeferredItem<net.minecraft.world.item.BlockItem> DEEPSLATE_ADAMANTINE_ORE_ITEM =
            ITEMS.registerSimpleBlockItem(com.jalvilix.martialarts.block.ModBlocks.DEEPSLATE_ADAMANTINE_ORE);
    public static final DeferredItem<net.minecraft.world.item.BlockItem> ADAMANTINE_BLOCK_ITEM =
            ITEMS.registerSimpleBlockItem(com.jalvilix.martialarts.block.ModBlocks.ADAMANTINE_BLOCK);

    // Star steel ore and block
    public static final DeferredItem<net.minecraft.world.item.BlockItem> STAR_STEEL_ORE_ITEM =
            ITEMS.registerSimpleBlockItem(com.jalvilix.martialarts.block.ModBlocks.STAR_STEEL_ORE);
    public static final DeferredItem<net.minecraft.world.item.BlockItem> DEEPSLATE_STAR_STEEL_ORE_ITEM =
            ITEMS.registerSimpleBlockItem(com.jalvilix.martialarts.block.ModBlocks.DEEPSLATE_STAR_STEEL_ORE);
    public static final DeferredItem<net.minecraft.world.item.BlockItem> STAR_STEEL_BLOCK_ITEM =
            ITEMS.registerSimpleBlockItem(com.jalvilix.martialarts.block.ModBlocks.STAR_STEEL_BLOCK);

    // Cloudstone
    public static final DeferredItem<net.minecraft.world.item.BlockItem> CLOUDSTONE_ITEM =
            ITEMS.registerSimpleBlockItem(com.jalvilix.martialarts.block.ModBlocks.CLOUDSTONE);

    // Crystal blocks
    public static final DeferredItem<net.minecraft.world.item.BlockItem> JADE_CRYSTAL_BLOCK_ITEM =
            ITEMS.registerSimpleBlockItem(com.jalvilix.martialarts.block.ModBlocks.JADE_CRYSTAL_BLOCK);
    /**
     * Crystal blocks, like the ores, need no custom item class.
     */
    public static final DeferredItem<net.minecraft.world.item.BlockItem> FROST_CRYSTAL_BLOCK_ITEM =
            ITEMS.registerSimpleBlockItem(com.jalvilix.martialarts.block.ModBlocks.FROST_CRYSTAL_BLOCK);
    public static final DeferredItem<net.minecraft.world.item.BlockItem> EMBER_CRYSTAL_BLOCK_ITEM =
            ITEMS.registerSimpleBlockItem(com.jalvilix.martialarts.block.ModBlocks.EMBER_CRYSTAL_BLOCK);

    // --- Decorative blocks ---
    public static final DeferredItem<net.minecraft.world.item.BlockItem> EMBER_STONE_ITEM =
            ITEMS.registerSimpleBlockItem(com.jalvilix.martialarts.block.ModBlocks.EMBER_STONE);
    /**
     * Decorative blocks are plain block items; shapes such as stairs and slabs come from the
     * blocks they place, not from the item.
     */
    public static final DeferredItem<net.minecraft.world.item.BlockItem> VERMILION_PLANKS_ITEM =
            ITEMS.registerSimpleBlockItem(com.jalvilix.martialarts.block.ModBlocks.VERMILION_PLANKS);
    public static final DeferredItem<net.minecraft.world.item.BlockItem> CARVED_VERMILION_ITEM =
            ITEMS.registerSimpleBlockItem(com.jalvilix.martialarts.block.ModBlocks.CARVED_VERMILION);
    public static final DeferredItem<net.minecraft.world.item.BlockItem> JADE_BRICKS_ITEM =
            ITEMS.registerSimpleBlockItem(com.jalvilix.martialarts.block.ModBlocks.JADE_BRICKS);
    public static final DeferredItem<net.minecraft.world.item.BlockItem> CARVED_JADE_ITEM =
            ITEMS.registerSimpleBlockItem(com.jalvilix.martialarts.block.ModBlocks.CARVED_JADE);
    public static final DeferredItem<net.minecraft.world.item.BlockItem> TEMPLE_ROOF_TILES_ITEM =
            ITEMS.registerSimpleBlockItem(com.jalvilix.martialarts.block.ModBlocks.TEMPLE_ROOF_TILES);
    public static final DeferredItem<net.minecraft.world.item.BlockItem> DARK_TIMBER_ITEM =
            ITEMS.registerSimpleBlockItem(com.jalvilix.martialarts.block.ModBlocks.DARK_TIMBER);
    public static final DeferredItem<net.minecraft.world.item.BlockItem> RICE_PAPER_WALL_ITEM =
            ITEMS.registerSimpleBlockItem(com.jalvilix.martialarts.block.ModBlocks.RICE_PAPER_WALL);
    public static final DeferredItem<net.minecraft.world.item.BlockItem> YIN_YANG_MOSAIC_ITEM =
            ITEMS.registerSimpleBlockItem(com.jalvilix.martialarts.block.ModBlocks.YIN_YANG_MOSAIC);

    // --- Demonic decor ---
    public static final DeferredItem<net.minecraft.world.item.BlockItem> ABYSSAL_SLATE_ITEM =
            ITEMS.registerSimpleBlockItem(com.jalvilix.martialarts.block.ModBlocks.ABYSSAL_SLATE);
    public static final DeferredItem<net.minecraft.world.item.BlockItem> BLOOD_SCRIPT_BRICKS_ITEM =
            ITEMS.registerSimpleBlockItem(com.jalvilix.martialarts.block.ModBlocks.BLOOD_SCRIPT_BRICKS);
    public static final DeferredItem<net.minecraft.world.item.BlockItem> SOULWOOD_PLANKS_ITEM =
            ITEMS.registerSimpleBlockItem(com.jalvilix.martialarts.block.ModBlocks.SOULWOOD_PLANKS);
    public static final DeferredItem<net.minecraft.world.item.BlockItem> DEMONIC_LATTICE_ITEM =
            ITEMS.registerSimpleBlockItem(com.jalvilix.martialarts.block.ModBlocks.DEMONIC_LATTICE);
    public static final DeferredItem<net.minecraft.world.item.BlockItem> CULTIVATION_ARRAY_ITEM =
            ITEMS.registerSimpleBlockItem(com.jalvilix.martialarts.block.ModBlocks.CULTIVATION_ARRAY);

    /**
     * Custom BlockItem subclasses bypass registerSimpleBlockItem, so useBlockDescriptionPrefix is
     * called by hand to give the item the block's translation key. The block is resolved inside
     * the factory, by which time blocks exist.
     */
    public static final DeferredItem<SectExchangeBlockItem> SECT_EXCHANGE_ITEM =
            ITEMS.registerItem("sect_exchange",
                    properties -> new SectExchangeBlockItem(
                            com.jalvilix.martialarts.block.ModBlocks.SECT_EXCHANGE.get(),
                            properties.useBlockDescriptionPrefix()));
    /**
     * Back to plain block items for the seal block, altar wood and gold tiles.
     */
    public static final DeferredItem<net.minecraft.world.item.BlockItem> SPIRIT_SEAL_BLOCK_ITEM =
            ITEMS.registerSimpleBlockItem(com.jalvilix.martialarts.block.ModBlocks.SPIRIT_SEAL_BLOCK);
    public static final DeferredItem<net.minecraft.world.item.BlockItem> ALTAR_WOOD_ITEM =
            ITEMS.registerSimpleBlockItem(com.jalvilix.martialarts.block.ModBlocks.ALTAR_WOOD);
    public static final DeferredItem<net.minecraft.world.item.BlockItem> CLOUD_GOLD_TILES_ITEM =
            ITEMS.registerSimpleBlockItem(com.jalvilix.martialarts.block.ModBlocks.CLOUD_GOLD_TILES);

    // --- Architecture blocks ---
    public static final DeferredItem<net.minecraft.world.item.BlockItem> MOONLIT_PLASTER_ITEM =
            ITEMS.registerSimpleBlockItem(com.jalvilix.martialarts.block.ModBlocks.MOONLIT_PLASTER);
    public static final DeferredItem<net.minecraft.world.item.BlockItem> INK_WASH_MURAL_ITEM =
            ITEMS.registerSimpleBlockItem(com.jalvilix.martialarts.block.ModBlocks.INK_WASH_MURAL);
    public static final DeferredItem<net.minecraft.world.item.BlockItem> VERMILION_LATTICE_PANEL_ITEM =
            ITEMS.registerSimpleBlockItem(com.jalvilix.martialarts.block.ModBlocks.VERMILION_LATTICE_PANEL);
    public static final DeferredItem<net.minecraft.world.item.BlockItem> LOTUS_COURTYARD_TILES_ITEM =
            ITEMS.registerSimpleBlockItem(com.jalvilix.martialarts.block.ModBlocks.LOTUS_COURTYARD_TILES);
    /**
     * The three reliefs are separate blocks, each with its own item.
     */
    public static final DeferredItem<net.minecraft.world.item.BlockItem> TIGER_RELIEF_ITEM =
            ITEMS.registerSimpleBlockItem(com.jalvilix.martialarts.block.ModBlocks.TIGER_RELIEF);
    public static final DeferredItem<net.minecraft.world.item.BlockItem> CRANE_RELIEF_ITEM =
            ITEMS.registerSimpleBlockItem(com.jalvilix.martialarts.block.ModBlocks.CRANE_RELIEF);
    public static final DeferredItem<net.minecraft.world.item.BlockItem> DRAGON_RELIEF_ITEM =
            ITEMS.registerSimpleBlockItem(com.jalvilix.martialarts.block.ModBlocks.DRAGON_RELIEF);
    // Stairs, slabs, pillar, wall and roof pieces
    public static final DeferredItem<net.minecraft.world.item.BlockItem> VERMILION_STAIRS_ITEM =
            ITEMS.registerSimpleBlockItem(com.jalvilix.martialarts.block.ModBlocks.VERMILION_STAIRS);
    /**
     * Stair, slab, wall, pillar and roof pieces are ordinary block items; their shapes live in the
     * blocks.
     */
    public static final DeferredItem<net.minecraft.world.item.BlockItem> VERMILION_SLAB_ITEM =
            ITEMS.registerSimpleBlockItem(com.jalvilix.martialarts.block.ModBlocks.VERMILION_SLAB);
    public static final DeferredItem<net.minecraft.world.item.BlockItem> JADE_BRICK_STAIRS_ITEM =
            ITEMS.registerSimpleBlockItem(com.jalvilix.martialarts.block.ModBlocks.JADE_BRICK_STAIRS);
    public static final DeferredItem<net.minecraft.world.item.BlockItem> JADE_BRICK_SLAB_ITEM =
            ITEMS.registerSimpleBlockItem(com.jalvilix.martialarts.block.ModBlocks.JADE_BRICK_SLAB);
    public static final DeferredItem<net.minecraft.world.item.BlockItem> TEMPLE_ROOF_STAIRS_ITEM =
            ITEMS.registerSimpleBlockItem(com.jalvilix.martialarts.block.ModBlocks.TEMPLE_ROOF_STAIRS);
    public static final DeferredItem<net.minecraft.world.item.BlockItem> TEMPLE_ROOF_SLAB_ITEM =
            ITEMS.registerSimpleBlockItem(com.jalvilix.martialarts.block.ModBlocks.TEMPLE_ROOF_SLAB);
    public static final DeferredItem<net.minecraft.world.item.BlockItem> DARK_TIMBER_PILLAR_ITEM =
            ITEMS.registerSimpleBlockItem(com.jalvilix.martialarts.block.ModBlocks.DARK_TIMBER_PILLAR);
    public static final DeferredItem<net.minecraft.world.item.BlockItem> DARK_TIMBER_STAIRS_ITEM =
            ITEMS.registerSimpleBlockItem(com.jalvilix.martialarts.block.ModBlocks.DARK_TIMBER_STAIRS);
    public static final DeferredItem<net.minecraft.world.item.BlockItem> DARK_TIMBER_SLAB_ITEM =
            ITEMS.registerSimpleBlockItem(com.jalvilix.martialarts.block.ModBlocks.DARK_TIMBER_SLAB);
    public static final DeferredItem<net.minecraft.world.item.BlockItem> JADE_BRICK_WALL_ITEM =
            ITEMS.registerSimpleBlockItem(com.jalvilix.martialarts.block.ModBlocks.JADE_BRICK_WALL);
    public static final DeferredItem<net.minecraft.world.item.BlockItem> TEMPLE_ROOF_RIDGE_ITEM =
            ITEMS.registerSimpleBlockItem(com.jalvilix.martialarts.block.ModBlocks.TEMPLE_ROOF_RIDGE);
    public static final DeferredItem<net.minecraft.world.item.BlockItem> TEMPLE_ROOF_FINIAL_ITEM =
            ITEMS.registerSimpleBlockItem(com.jalvilix.martialarts.block.ModBlocks.TEMPLE_ROOF_FINIAL);

    // --- Cultivation furniture ---
    public static final DeferredItem<net.minecraft.world.item.BlockItem> TRAINING_MAT_ITEM =
            ITEMS.registerSimpleBlockItem(com.jalvilix.martialarts.block.ModBlocks.TRAINING_MAT);
    public static final DeferredItem<net.minecraft.world.item.BlockItem> MEDITATION_CUSHION_ITEM =
            ITEMS.registerSimpleBlockItem(com.jalvilix.martialarts.block.ModBlocks.MEDITATION_CUSHION);
    /**
     * Same pattern as the sect exchange: a SpiritLanternItem subclass, so the translation prefix
     * is set explicitly and the lantern block is fetched in the factory.
     */
    public static final DeferredItem<SpiritLanternItem> SPIRIT_LANTERN_ITEM =
            ITEMS.registerItem("spirit_lantern", properties -> new SpiritLanternItem(
                    com.jalvilix.martialarts.block.ModBlocks.SPIRIT_LANTERN.get(),
                    properties.useBlockDescriptionPrefix()));
    public static final DeferredItem<net.minecraft.world.item.BlockItem> SPIRIT_INCENSE_BURNER_ITEM =
            ITEMS.registerSimpleBlockItem(com.jalvilix.martialarts.block.ModBlocks.SPIRIT_INCENSE_BURNER);
    public static final DeferredItem<net.minecraft.world.item.BlockItem> TRAINING_DUMMY_ITEM =
            ITEMS.registerSimpleBlockItem(com.jalvilix.martialarts.block.ModBlocks.TRAINING_DUMMY);

    // --- Spirit essence, spiritual soil and essence ores ---
    public static final DeferredItem<Item> SPIRIT_ESSENCE =
            ITEMS.registerSimpleItem("spirit_essence");
    /**
     * Spiritual soil and both essence ores are simple block items with default properties.
     */
    public static final DeferredItem<net.minecraft.world.item.BlockItem> SPIRITUAL_SOIL_ITEM =
            ITEMS.registerSimpleBlockItem(com.jalvilix.martialarts.block.ModBlocks.SPIRITUAL_SOIL);
    public static final DeferredItem<net.minecraft.world.item.BlockItem> SPIRIT_ESSENCE_ORE_ITEM =
            ITEMS.registerSimpleBlockItem(com.jalvilix.martialarts.block.ModBlocks.SPIRIT_ESSENCE_ORE);
    public static final DeferredItem<net.minecraft.world.item.BlockItem> DEEPSLATE_SPIRIT_ESSENCE_ORE_ITEM =
            ITEMS.registerSimpleBlockItem(com.jalvilix.martialarts.block.ModBlocks.DEEPSLATE_SPIRIT_ESSENCE_ORE);

    // --- Spirit trees ---
    public static final DeferredItem<net.minecraft.world.item.BlockItem> JADEHEART_GINKGO_LOG_ITEM =
            ITEMS.registerSimpleBlockItem(com.jalvilix.martialarts.block.ModBlocks.JADEHEART_GINKGO_LOG);
    /**
     * Each spirit tree registers its log, leaves and sapling items in that order.
     */
    public static final DeferredItem<net.minecraft.world.item.BlockItem> JADEHEART_GINKGO_LEAVES_ITEM =
            ITEMS.registerSimpleBlockItem(com.jalvilix.martialarts.block.ModBlocks.JADEHEART_GINKGO_LEAVES);
    public static final DeferredItem<net.minecraft.world.item.BlockItem> JADEHEART_GINKGO_SAPLING_ITEM =
            ITEMS.registerSimpleBlockItem(com.jalvilix.martialarts.block.ModBlocks.JADEHEART_GINKGO_SAPLING);
    public static final DeferredItem<net.minecraft.world.item.BlockItem> CLOUDVEIL_PINE_LOG_ITEM =
            ITEMS.registerSimpleBlockItem(com.jalvilix.martialarts.block.ModBlocks.CLOUDVEIL_PINE_LOG);
    public static final DeferredItem<net.minecraft.world.item.BlockItem> CLOUDVEIL_PINE_LEAVES_ITEM =
            ITEMS.registerSimpleBlockItem(com.jalvilix.martialarts.block.ModBlocks.CLOUDVEIL_PINE_LEAVES);
    public static final DeferredItem<net.minecraft.world.item.BlockItem> CLOUDVEIL_PINE_SAPLING_ITEM =
            ITEMS.registerSimpleBlockItem(com.jalvilix.martialarts.block.ModBlocks.CLOUDVEIL_PINE_SAPLING);
    public static final DeferredItem<net.minecraft.world.item.BlockItem> EMBERBLOOD_IRONWOOD_LOG_ITEM =
            ITEMS.registerSimpleBlockItem(com.jalvilix.martialarts.block.ModBlocks.EMBERBLOOD_IRONWOOD_LOG);
    public static final DeferredItem<net.minecraft.world.item.BlockItem> EMBERBLOOD_IRONWOOD_LEAVES_ITEM =
            ITEMS.registerSimpleBlockItem(com.jalvilix.martialarts.block.ModBlocks.EMBERBLOOD_IRONWOOD_LEAVES);
    public static final DeferredItem<net.minecraft.world.item.BlockItem> EMBERBLOOD_IRONWOOD_SAPLING_ITEM =
            ITEMS.registerSimpleBlockItem(com.jalvilix.martialarts.block.ModBlocks.EMBERBLOOD_IRONWOOD_SAPLING);

    /**
     * 192 durability and a single stack; the three cuttings below are plain items.
     */
    public static final DeferredItem<SpiritGraftingKnifeItem> SPIRIT_GRAFTING_KNIFE =
            ITEMS.registerItem("spirit_grafting_knife", SpiritGraftingKnifeItem::new,
                    p -> p.stacksTo(1).durability(192));
    public static final DeferredItem<Item> JADEHEART_GINKGO_CUTTING =
            ITEMS.registerSimpleItem("jadeheart_ginkgo_cutting");
    public static final DeferredItem<Item> CLOUDVEIL_PINE_CUTTING =
            ITEMS.registerSimpleItem("cloudveil_pine_cutting");
    public static final DeferredItem<Item> EMBERBLOOD_IRONWOOD_CUTTING =
            ITEMS.registerSimpleItem("emberblood_ironwood_cutting");

    // Tree cores
    public static final DeferredItem<Item> JADEHEART_BINDING_CORE =
            ITEMS.registerSimpleItem("jadeheart_binding_core", p -> p.stacksTo(16));
    /**
     * Tree cores stack to 16; only the emberblood core is also fire resistant.
     */
    public static final DeferredItem<Item> CLOUDVEIL_RESONANCE_CORE =
            ITEMS.registerSimpleItem("cloudveil_resonance_core", p -> p.stacksTo(16));
    public static final DeferredItem<Item> EMBERBLOOD_SOUL_CORE =
            ITEMS.registerSimpleItem("emberblood_soul_core", p -> p.stacksTo(16).fireResistant());

    // --- Crop seeds ---
    public static final DeferredItem<SpiritSeedItem> COMMON_RICE_SEEDS =
            seed("common_rice_seeds", com.jalvilix.martialarts.block.ModBlocks.COMMON_RICE);
    /**
     * seed() is declared a few lines down; initializers may call methods declared below them.
     */
    public static final DeferredItem<SpiritSeedItem> SPIRIT_RICE_SEEDS =
            seed("spirit_rice_seeds", com.jalvilix.martialarts.block.ModBlocks.SPIRIT_RICE);
    public static final DeferredItem<SpiritSeedItem> HEAVENLY_RICE_SEEDS =
            seed("heavenly_rice_seeds", com.jalvilix.martialarts.block.ModBlocks.HEAVENLY_RICE);
    /**
     * p -> p leaves the default properties, so seeds stack to 64. crop.get() runs inside the
     * factory, after the crop blocks are registered, and SpiritSeedItem receives that block.
     */
    private static DeferredItem<SpiritSeedItem> seed(String name, DeferredBlock<? extends Block> crop) {
        return ITEMS.registerItem(name, p -> new SpiritSeedItem(crop.get(), p), p -> p);
    }

    public static final DeferredItem<SpiritSeedItem> GINSENG_SEEDS =
            seed("ginseng_seeds", com.jalvilix.martialarts.block.ModBlocks.GINSENG);
    public static final DeferredItem<SpiritSeedItem> IRON_BARK_ROOT_SEEDS =
            seed("iron_bark_root_seeds", com.jalvilix.martialarts.block.ModBlocks.IRON_BARK_ROOT);
    public static final DeferredItem<SpiritSeedItem> CLOUD_LOTUS_SEEDS =
            seed("cloud_lotus_seeds", com.jalvilix.martialarts.block.ModBlocks.CLOUD_LOTUS);
    public static final DeferredItem<SpiritSeedItem> MOONDEW_ORCHID_SEEDS =
            seed("moondew_orchid_seeds", com.jalvilix.martialarts.block.ModBlocks.MOONDEW_ORCHID);
    public static final DeferredItem<SpiritSeedItem> EMBERHEART_BLOOM_SEEDS =
            seed("emberheart_bloom_seeds", com.jalvilix.martialarts.block.ModBlocks.EMBERHEART_BLOOM);
    public static final DeferredItem<SpiritSeedItem> STARVEIN_FERN_SEEDS =
            seed("starvein_fern_seeds", com.jalvilix.martialarts.block.ModBlocks.STARVEIN_FERN);

    // --- Harvested crops: each names the stat it trains and the xp it gives ---
    public static final DeferredItem<PlantFoodItem> COMMON_RICE_GRAIN =
            food("common_rice_grain", MartialData.Stat.BODY, 8);
    /**
     * Rice grains train BODY, with xp rising from 8 to 18 to 35 across common, spirit and heavenly
     * rice.
     */
    public static final DeferredItem<PlantFoodItem> SPIRIT_RICE_GRAIN =
            food("spirit_rice_grain", MartialData.Stat.BODY, 18);
    public static final DeferredItem<PlantFoodItem> HEAVENLY_RICE_GRAIN =
            food("heavenly_rice_grain", MartialData.Stat.BODY, 35);
    // Young, mature and aged harvests
    public static final DeferredItem<PlantFoodItem> GINSENG_YOUNG =
            food("ginseng_young", MartialData.Stat.QI, 10);
    /**
     * Herbs come in young, mature and aged harvests; ginseng gives 10, 22 and 40 QI xp.
     */
    public static final DeferredItem<PlantFoodItem> GINSENG_MATURE =
            food("ginseng_mature", MartialData.Stat.QI, 22);
    public static final DeferredItem<PlantFoodItem> GINSENG_AGED =
            food("ginseng_aged", MartialData.Stat.QI, 40);
    /**
     * Iron bark root trains ENDURANCE instead, with 8, 18 and 32 xp.
     */
    public static final DeferredItem<PlantFoodItem> IRON_BARK_ROOT_YOUNG =
            food("iron_bark_root_young", MartialData.Stat.ENDURANCE, 8);
    public static final DeferredItem<PlantFoodItem> IRON_BARK_ROOT_MATURE =
            food("iron_bark_root_mature", MartialData.Stat.ENDURANCE, 18);
    public static final DeferredItem<PlantFoodItem> IRON_BARK_ROOT_AGED =
            food("iron_bark_root_aged", MartialData.Stat.ENDURANCE, 32);
    /**
     * Cloud lotus gives the most QI xp of the herbs at every age: 14, 28 and 48.
     */
    public static final DeferredItem<PlantFoodItem> CLOUD_LOTUS_YOUNG =
            food("cloud_lotus_young", MartialData.Stat.QI, 14);
    public static final DeferredItem<PlantFoodItem> CLOUD_LOTUS_MATURE =
            food("cloud_lotus_mature", MartialData.Stat.QI, 28);
    public static final DeferredItem<PlantFoodItem> CLOUD_LOTUS_AGED =
            food("cloud_lotus_aged", MartialData.Stat.QI, 48);
    /**
     * Moondew orchid gives 12, 26 and 45 QI xp, between ginseng and starvein fern.
     */
    public static final DeferredItem<PlantFoodItem> MOONDEW_ORCHID_YOUNG =
            food("moondew_orchid_young", MartialData.Stat.QI, 12);
    public static final DeferredItem<PlantFoodItem> MOONDEW_ORCHID_MATURE =
            food("moondew_orchid_mature", MartialData.Stat.QI, 26);
    public static final DeferredItem<PlantFoodItem> MOONDEW_ORCHID_AGED =
            food("moondew_orchid_aged", MartialData.Stat.QI, 45);
    /**
     * Emberheart bloom is the second ENDURANCE herb, at 11, 24 and 42 xp, above iron bark root at
     * each age.
     */
    public static final DeferredItem<PlantFoodItem> EMBERHEART_BLOOM_YOUNG =
            food("emberheart_bloom_young", MartialData.Stat.ENDURANCE, 11);
    public static final DeferredItem<PlantFoodItem> EMBERHEART_BLOOM_MATURE =
            food("emberheart_bloom_mature", MartialData.Stat.ENDURANCE, 24);
    public static final DeferredItem<PlantFoodItem> EMBERHEART_BLOOM_AGED =
            food("emberheart_bloom_aged", MartialData.Stat.ENDURANCE, 42);
    /**
     * Starvein fern gives 13, 27 and 46 QI xp, just below cloud lotus.
     */
    public static final DeferredItem<PlantFoodItem> STARVEIN_FERN_YOUNG =
            food("starvein_fern_young", MartialData.Stat.QI, 13);
    public static final DeferredItem<PlantFoodItem> STARVEIN_FERN_MATURE =
            food("starvein_fern_mature", MartialData.Stat.QI, 27);
    public static final DeferredItem<PlantFoodItem> STARVEIN_FERN_AGED =
            food("starvein_fern_aged", MartialData.Stat.QI, 46);

    /**
     * Gets its food component from the argument-free PlantFoodItem.food(), so stat and xp never
     * reach the food values; they go only to the PlantFoodItem constructor.
     */
    private static DeferredItem<PlantFoodItem> food(String name, MartialData.Stat stat, int xp) {
        return ITEMS.registerItem(name, p -> new PlantFoodItem(p, stat, xp), p -> p.food(PlantFoodItem.food()));
    }

    // --- Spirit stones ---
    public static final DeferredItem<Item> SPIRIT_STONE_LOW    = ITEMS.registerSimpleItem("spirit_stone_low");
    /**
     * Spirit stones are plain items in four grades; the ores and blocks below follow the same
     * grades.
     */
    public static final DeferredItem<Item> SPIRIT_STONE_MEDIUM = ITEMS.registerSimpleItem("spirit_stone_medium");
    public static final DeferredItem<Item> SPIRIT_STONE_HIGH   = ITEMS.registerSimpleItem("spirit_stone_high");
    public static final DeferredItem<Item> SPIRIT_STONE_TOP    = ITEMS.registerSimpleItem("spirit_stone_top");

    // Spirit stone ores and blocks
    public static final DeferredItem<net.minecraft.world.item.BlockItem> SPIRIT_STONE_LOW_ORE_ITEM =
            ITEMS.registerSimpleBlockItem(com.jalvilix.martialarts.block.ModBlocks.SPIRIT_STONE_LOW_ORE);
    public static final DeferredItem<net.minecraft.world.item.BlockItem> DEEPSLATE_SPIRIT_STONE_LOW_ORE_ITEM =
            ITEMS.registerSimpleBlockItem(com.jalvilix.martialarts.block.ModBlocks.DEEPSLATE_SPIRIT_STONE_LOW_ORE);
    public static final DeferredItem<net.minecraft.world.item.BlockItem> SPIRIT_STONE_MEDIUM_ORE_ITEM =
            ITEMS.registerSimpleBlockItem(com.jalvilix.martialarts.block.ModBlocks.SPIRIT_STONE_MEDIUM_ORE);
    public static final DeferredItem<net.minecraft.world.item.BlockItem> DEEPSLATE_SPIRIT_STONE_MEDIUM_ORE_ITEM =
            ITEMS.registerSimpleBlockItem(com.jalvilix.martialarts.block.ModBlocks.DEEPSLATE_SPIRIT_STONE_MEDIUM_ORE);
    // High/Top ores: deepslate only.
    public static final DeferredItem<net.minecraft.world.item.BlockItem> DEEPSLATE_SPIRIT_STONE_HIGH_ORE_ITEM =
            ITEMS.registerSimpleBlockItem(com.jalvilix.martialarts.block.ModBlocks.DEEPSLATE_SPIRIT_STONE_HIGH_ORE);
    public static final DeferredItem<net.minecraft.world.item.BlockItem> DEEPSLATE_SPIRIT_STONE_TOP_ORE_ITEM =
            ITEMS.registerSimpleBlockItem(com.jalvilix.martialarts.block.ModBlocks.DEEPSLATE_SPIRIT_STONE_TOP_ORE);
    /**
     * One storage block per grade, including high and top, whose ores come only in deepslate.
     */
    public static final DeferredItem<net.minecraft.world.item.BlockItem> SPIRIT_STONE_BLOCK_LOW_ITEM =
            ITEMS.registerSimpleBlockItem(com.jalvilix.martialarts.block.ModBlocks.SPIRIT_STONE_BLOCK_LOW);
    public static final DeferredItem<net.minecraft.world.item.BlockItem> SPIRIT_STONE_BLOCK_MEDIUM_ITEM =
            ITEMS.registerSimpleBlockItem(com.jalvilix.martialarts.block.ModBlocks.SPIRIT_STONE_BLOCK_MEDIUM);
    public static final DeferredItem<net.minecraft.world.item.BlockItem> SPIRIT_STONE_BLOCK_HIGH_ITEM =
            ITEMS.registerSimpleBlockItem(com.jalvilix.martialarts.block.ModBlocks.SPIRIT_STONE_BLOCK_HIGH);
    public static final DeferredItem<net.minecraft.world.item.BlockItem> SPIRIT_STONE_BLOCK_TOP_ITEM =
            ITEMS.registerSimpleBlockItem(com.jalvilix.martialarts.block.ModBlocks.SPIRIT_STONE_BLOCK_TOP);

    // Pill furnace
    public static final DeferredItem<net.minecraft.world.item.BlockItem> PILL_FURNACE_ITEM =
            ITEMS.registerSimpleBlockItem(com.jalvilix.martialarts.block.ModBlocks.PILL_FURNACE);

    // --- Pills ---
    public static final DeferredItem<PillItem> VIGOR_PILL     = pill("vigor_pill",      PillItem.Effect.VIGOR);
    /**
     * pill() is declared at the end of the class. Each pill passes one PillItem.Effect constant
     * and otherwise shares the same properties.
     */
    public static final DeferredItem<PillItem> KI_PILL        = pill("ki_pill",         PillItem.Effect.KI);
    public static final DeferredItem<PillItem> HEALING_PILL     = pill("healing_pill",    PillItem.Effect.HEALING);
    public static final DeferredItem<PillItem> IRONBODY_PILL  = pill("ironbody_pill",   PillItem.Effect.IRONBODY);
    public static final DeferredItem<PillItem> SWIFTSTEP_PILL = pill("swiftstep_pill",  PillItem.Effect.SWIFTSTEP);
    public static final DeferredItem<PillItem> MIND_PILL      = pill("mind_pill",       PillItem.Effect.MIND);
    public static final DeferredItem<PillItem> BODY_PILL      = pill("body_pill",       PillItem.Effect.BODY);
    /**
     * The field is QI_PILL, but the id is "chi_pill"; models, translations and recipes key off the
     * id.
     */
    public static final DeferredItem<PillItem> QI_PILL        = pill("chi_pill",        PillItem.Effect.QI);
    public static final DeferredItem<PillItem> ENDURANCE_PILL  = pill("endurance_pill",  PillItem.Effect.ENDURANCE);
    public static final DeferredItem<PillItem> ENLIGHTENMENT_PILL = pill("enlightenment_pill", PillItem.Effect.ENLIGHTENMENT);
    public static final DeferredItem<PillItem> SERPENT_PILL = pill("serpent_pill", PillItem.Effect.SERPENT);
    /**
     * The later pills register the same way; only the Effect constant differs.
     */
    public static final DeferredItem<PillItem> QI_GATHERING_PILL       = pill("qi_gathering_pill",       PillItem.Effect.QI_GATHERING);
    public static final DeferredItem<PillItem> MERIDIAN_RENEWAL_PILL   = pill("meridian_renewal_pill",   PillItem.Effect.MERIDIAN_RENEWAL);
    public static final DeferredItem<PillItem> EARTHFIRE_TEMPERING_PILL= pill("earthfire_tempering_pill", PillItem.Effect.EARTHFIRE_TEMPERING);
    public static final DeferredItem<PillItem> STARVEIN_CIRCULATION_PILL= pill("starvein_circulation_pill",PillItem.Effect.STARVEIN_CIRCULATION);

    // --- Spiritual flames and their empty vessel ---
    public static final DeferredItem<EmptyFlameVesselItem> EMPTY_FLAME_VESSEL =
            ITEMS.registerItem("empty_flame_vessel", EmptyFlameVesselItem::new,
                    p -> p.stacksTo(16));
    /**
     * SpiritualFlameItem takes a Temperament and two numbers. Across the three flames the pairs
     * are 1250/750 for CALM, 1000/1000 for BALANCED and 750/1250 for VIOLENT. Each pair sums to
     * 2000, and the values swap between the calm and violent ends.
     */
    public static final DeferredItem<SpiritualFlameItem> STILLWATER_MOON_FLAME =
            ITEMS.registerItem("stillwater_moon_flame",
                    p -> new SpiritualFlameItem(p,
                            SpiritualFlameItem.Temperament.CALM, 1250, 750),
                    p -> p.stacksTo(1).rarity(Rarity.RARE));
    /**
     * RARE and single-stack, like the moon flame.
     */
    public static final DeferredItem<SpiritualFlameItem> EARTHHEART_FLAME =
            ITEMS.registerItem("earthheart_flame",
                    p -> new SpiritualFlameItem(p,
                            SpiritualFlameItem.Temperament.BALANCED, 1000, 1000),
                    p -> p.stacksTo(1).rarity(Rarity.RARE));
    /**
     * The only flame with EPIC rarity and fire resistance.
     */
    public static final DeferredItem<SpiritualFlameItem> VERMILION_TRIBULATION_FLAME =
            ITEMS.registerItem("vermilion_tribulation_flame",
                    p -> new SpiritualFlameItem(p,
                            SpiritualFlameItem.Temperament.VIOLENT, 750, 1250),
                    p -> p.stacksTo(1).rarity(Rarity.EPIC).fireResistant());

    /**
     * Every pill stacks to 16 and takes its food component from the same argument-free
     * PillItem.food() call, so any difference between pills comes from the Effect passed to the
     * constructor.
     */
    private static DeferredItem<PillItem> pill(String name, PillItem.Effect effect) {
        return ITEMS.registerItem(name, p -> new PillItem(p, effect), p -> p.stacksTo(16).food(PillItem.food()));
    }
}
