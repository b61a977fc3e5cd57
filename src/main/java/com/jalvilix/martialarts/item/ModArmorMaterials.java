/*
 * Defines the mod's armor materials and the keys they point to. The keys are equipment-asset keys
 * for each outfit's worn appearance and item tags listing repair items. Each ArmorMaterial
 * constant sets a durability base, per-piece defense, enchantability, equip sound, toughness and
 * knockback resistance. Cloth sets are written out one by one, while the school sets come from two
 * shared defense tables through the light and heavy helpers. All values are static finals set in
 * declaration order as the class initializes, so each tag, table or asset key must stay above the
 * materials that use it.
 */
package com.jalvilix.martialarts.item;

import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.equipment.ArmorMaterial;
import net.minecraft.world.item.equipment.ArmorType;
import net.minecraft.world.item.equipment.EquipmentAsset;
import net.minecraft.world.item.equipment.EquipmentAssets;

public class ModArmorMaterials {

    // --- Asset keys ---

    public static final ResourceKey<EquipmentAsset> TRAINING_GI_ASSET    = outfitAsset("training_gi");
    public static final ResourceKey<EquipmentAsset> GUARD_UNIFORM_ASSET  = outfitAsset("guard_uniform");
    public static final ResourceKey<EquipmentAsset> SILK_ROBE_ASSET      = outfitAsset("silk_robe");
    public static final ResourceKey<EquipmentAsset> BANDIT_GARB_ASSET    = outfitAsset("bandit_garb");
    public static final ResourceKey<EquipmentAsset> MASTER_ROBE_ASSET    = outfitAsset("master_robe");
    public static final ResourceKey<EquipmentAsset> SILK_DRESS_ASSET     = outfitAsset("silk_dress");
    public static final ResourceKey<EquipmentAsset> QIPAO_ASSET          = outfitAsset("qipao");
    public static final ResourceKey<EquipmentAsset> ROGUE_LEATHERS_ASSET = outfitAsset("rogue_leathers");
    public static final ResourceKey<EquipmentAsset> SHADOW_WRAPS_ASSET   = outfitAsset("shadow_wraps");
    public static final ResourceKey<EquipmentAsset> TIGER_GI_ASSET       = outfitAsset("tiger_gi");
    public static final ResourceKey<EquipmentAsset> CRANE_ROBE_ASSET     = outfitAsset("crane_robe");
    public static final ResourceKey<EquipmentAsset> DRAGON_ROBE_ASSET    = outfitAsset("dragon_robe");
    public static final ResourceKey<EquipmentAsset> SERPENT_ROBE_ASSET   = outfitAsset("serpent_robe");
    public static final ResourceKey<EquipmentAsset> DEMON_SPEAR_GARB_ASSET = outfitAsset("demon_spear_garb");
    public static final ResourceKey<EquipmentAsset> SHADOW_GARB_ASSET    = outfitAsset("shadow_garb");
    public static final ResourceKey<EquipmentAsset> PHOENIX_ROBE_ASSET   = outfitAsset("phoenix_robe");
    public static final ResourceKey<EquipmentAsset> THUNDER_ROBE_ASSET   = outfitAsset("thunder_robe");
    public static final ResourceKey<EquipmentAsset> BLOOD_DEMON_ROBE_ASSET = outfitAsset("blood_demon_robe");
    public static final ResourceKey<EquipmentAsset> VOID_ROBE_ASSET      = outfitAsset("void_robe");
    public static final ResourceKey<EquipmentAsset> SPIRITSTEEL_ARMOR_ASSET = outfitAsset("spiritsteel_armor");
    public static final ResourceKey<EquipmentAsset> ASTRAL_ARMOR_ASSET   = outfitAsset("astral_armor");
    public static final ResourceKey<EquipmentAsset> EMPYREAN_ARMOR_ASSET = outfitAsset("empyrean_armor");

    /**
     * Builds a key under the equipment-asset root in the "martialarts" namespace, so "qipao"
     * becomes martialarts:qipao; the worn appearance is looked up by that identifier.
     */
    private static ResourceKey<EquipmentAsset> outfitAsset(String name) {
        return ResourceKey.create(EquipmentAssets.ROOT_ID, Identifier.fromNamespaceAndPath("martialarts", name));
    }

    // --- Repair-material tags ---

    public static final TagKey<Item> REPAIRS_CLOTH =
            TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("martialarts", "repairs_cloth_armor"));

    // --- Cloth armor sets, repaired with cloth ---

    public static final ArmorMaterial SILK_ROBE = new ArmorMaterial(
            8,
            Map.of(ArmorType.BOOTS, 1, ArmorType.LEGGINGS, 2, ArmorType.CHESTPLATE, 3,
                    ArmorType.HELMET, 1, ArmorType.BODY, 3),
            20, SoundEvents.ARMOR_EQUIP_LEATHER, 0, 0,
            REPAIRS_CLOTH, SILK_ROBE_ASSET);

    /**
     * Arguments run: durability base, defense per ArmorType, enchantability, equip sound,
     * toughness, knockback resistance, repair tag, asset key. The game scales the base per piece,
     * e.g. 10 × 16 = 160 for a chestplate. This set has the silk robe's defense with base 10
     * instead of 8 and enchantability 15 instead of 20.
     */
    public static final ArmorMaterial TRAINING_GI = new ArmorMaterial(
            10,
            Map.of(ArmorType.BOOTS, 1, ArmorType.LEGGINGS, 2, ArmorType.CHESTPLATE, 3,
                    ArmorType.HELMET, 1, ArmorType.BODY, 3),
            15, SoundEvents.ARMOR_EQUIP_LEATHER, 0, 0,
            REPAIRS_CLOTH, TRAINING_GI_ASSET);

    /**
     * The four humanoid pieces total 1+2+2+1 = 6 defense, below every other cloth set except the
     * shadow wraps.
     */
    public static final ArmorMaterial BANDIT_GARB = new ArmorMaterial(
            10,
            Map.of(ArmorType.BOOTS, 1, ArmorType.LEGGINGS, 2, ArmorType.CHESTPLATE, 2,
                    ArmorType.HELMET, 1, ArmorType.BODY, 2),
            12, SoundEvents.ARMOR_EQUIP_LEATHER, 0, 0,
            REPAIRS_CLOTH, BANDIT_GARB_ASSET);

    /**
     * The only cloth set with the iron equip sound; it adds 0.5 toughness and 2+4+5+2 = 13 defense
     * while still repairing with cloth.
     */
    public static final ArmorMaterial GUARD_UNIFORM = new ArmorMaterial(
            14,
            Map.of(ArmorType.BOOTS, 2, ArmorType.LEGGINGS, 4, ArmorType.CHESTPLATE, 5,
                    ArmorType.HELMET, 2, ArmorType.BODY, 5),
            10, SoundEvents.ARMOR_EQUIP_IRON, 0.5F, 0,
            REPAIRS_CLOTH, GUARD_UNIFORM_ASSET);

    public static final ArmorMaterial ROGUE_LEATHERS = new ArmorMaterial(
            11,
            Map.of(ArmorType.BOOTS, 1, ArmorType.LEGGINGS, 2, ArmorType.CHESTPLATE, 3,
                    ArmorType.HELMET, 1, ArmorType.BODY, 3),
            12, SoundEvents.ARMOR_EQUIP_LEATHER, 0, 0,
            REPAIRS_CLOTH, ROGUE_LEATHERS_ASSET);

    /**
     * The lowest cloth defense, 1+1+2+1 = 5 points.
     */
    public static final ArmorMaterial SHADOW_WRAPS = new ArmorMaterial(
            9,
            Map.of(ArmorType.BOOTS, 1, ArmorType.LEGGINGS, 1, ArmorType.CHESTPLATE, 2,
                    ArmorType.HELMET, 1, ArmorType.BODY, 2),
            14, SoundEvents.ARMOR_EQUIP_LEATHER, 0, 0,
            REPAIRS_CLOTH, SHADOW_WRAPS_ASSET);

    /**
     * Every argument matches SILK_ROBE except the asset key, so the two differ only in appearance.
     */
    public static final ArmorMaterial SILK_DRESS = new ArmorMaterial(
            8,
            Map.of(ArmorType.BOOTS, 1, ArmorType.LEGGINGS, 2, ArmorType.CHESTPLATE, 3,
                    ArmorType.HELMET, 1, ArmorType.BODY, 3),
            20, SoundEvents.ARMOR_EQUIP_LEATHER, 0, 0,
            REPAIRS_CLOTH, SILK_DRESS_ASSET);

    /**
     * Gives 2+3+4+2 = 11 defense and 0.5 toughness.
     */
    public static final ArmorMaterial QIPAO = new ArmorMaterial(
            14,
            Map.of(ArmorType.BOOTS, 2, ArmorType.LEGGINGS, 3, ArmorType.CHESTPLATE, 4,
                    ArmorType.HELMET, 2, ArmorType.BODY, 4),
            16, SoundEvents.ARMOR_EQUIP_LEATHER, 0.5F, 0,
            REPAIRS_CLOTH, QIPAO_ASSET);

    /**
     * The strongest cloth set, with durability base 22, 2+5+7+3 = 17 defense over four pieces and
     * toughness 1.0.
     */
    public static final ArmorMaterial MASTER_ROBE = new ArmorMaterial(
            22,
            Map.of(ArmorType.BOOTS, 2, ArmorType.LEGGINGS, 5, ArmorType.CHESTPLATE, 7,
                    ArmorType.HELMET, 3, ArmorType.BODY, 7),
            18, SoundEvents.ARMOR_EQUIP_LEATHER, 1.0F, 0,
            REPAIRS_CLOTH, MASTER_ROBE_ASSET);

    // --- School sets built from shared light and heavy defense tables ---

    private static final Map<ArmorType, Integer> LIGHT_DEFENSE = Map.of(
            ArmorType.BOOTS, 1, ArmorType.LEGGINGS, 2, ArmorType.CHESTPLATE, 4,
            ArmorType.HELMET, 1, ArmorType.BODY, 4);

    /**
     * The heavy table gives 2+6+7+3 = 18 defense per humanoid set, against 1+2+4+1 = 8 for the
     * light table above. Both are Map.of maps, which cannot be modified, and one instance serves
     * each set built from it.
     */
    private static final Map<ArmorType, Integer> HEAVY_DEFENSE = Map.of(
            ArmorType.BOOTS, 2, ArmorType.LEGGINGS, 6, ArmorType.CHESTPLATE, 7,
            ArmorType.HELMET, 3, ArmorType.BODY, 7);

    /**
     * Each light school set gets base 12, enchantability 15, the leather sound, no toughness or
     * knockback resistance and cloth repair; only the asset key differs, so editing this call
     * changes all six light sets.
     */
    private static ArmorMaterial light(ResourceKey<EquipmentAsset> asset) {
        return new ArmorMaterial(12, LIGHT_DEFENSE, 15, SoundEvents.ARMOR_EQUIP_LEATHER, 0, 0,
                REPAIRS_CLOTH, asset);
    }

    /**
     * Doubles the light durability base to 24, adds 1.0 toughness and raises enchantability to 16
     * for the four heavy sets below.
     */
    private static ArmorMaterial heavy(ResourceKey<EquipmentAsset> asset) {
        return new ArmorMaterial(24, HEAVY_DEFENSE, 16, SoundEvents.ARMOR_EQUIP_LEATHER, 1.0F, 0,
                REPAIRS_CLOTH, asset);
    }

    /**
     * These calls need LIGHT_DEFENSE, HEAVY_DEFENSE and REPAIRS_CLOTH already set; moved above
     * them, they would pass null to ArmorMaterial during class initialization.
     */
    public static final ArmorMaterial TIGER_GI      = light(TIGER_GI_ASSET);
    public static final ArmorMaterial CRANE_ROBE    = light(CRANE_ROBE_ASSET);
    public static final ArmorMaterial DRAGON_ROBE   = light(DRAGON_ROBE_ASSET);
    public static final ArmorMaterial SERPENT_ROBE  = light(SERPENT_ROBE_ASSET);
    public static final ArmorMaterial DEMON_SPEAR_GARB = light(DEMON_SPEAR_GARB_ASSET);
    public static final ArmorMaterial SHADOW_GARB   = light(SHADOW_GARB_ASSET);
    public static final ArmorMaterial PHOENIX_ROBE  = heavy(PHOENIX_ROBE_ASSET);
    public static final ArmorMaterial THUNDER_ROBE  = heavy(THUNDER_ROBE_ASSET);
    public static final ArmorMaterial BLOOD_DEMON_ROBE = heavy(BLOOD_DEMON_ROBE_ASSET);
    public static final ArmorMaterial VOID_ROBE     = heavy(VOID_ROBE_ASSET);

    // --- Spiritsteel, astral and empyrean armor ---

    public static final TagKey<Item> REPAIRS_SPIRITSTEEL =
            TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("martialarts", "repairs_spiritsteel"));
    /**
     * Each high tier has its own tag, so it can list repair items separately from the others.
     */
    public static final TagKey<Item> REPAIRS_ASTRAL =
            TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("martialarts", "repairs_astral"));
    public static final TagKey<Item> REPAIRS_EMPYREAN =
            TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("martialarts", "repairs_empyrean"));

    /**
     * Spiritsteel gives 3+6+8+3 = 20 defense, 2.5 toughness and 0.05 knockback resistance per
     * piece, adding to 0.2 over four pieces.
     */
    public static final ArmorMaterial SPIRITSTEEL_ARMOR = new ArmorMaterial(
            60, Map.of(ArmorType.BOOTS, 3, ArmorType.LEGGINGS, 6, ArmorType.CHESTPLATE, 8,
                    ArmorType.HELMET, 3, ArmorType.BODY, 8),
            15, SoundEvents.ARMOR_EQUIP_IRON, 2.5F, 0.05F, REPAIRS_SPIRITSTEEL, SPIRITSTEEL_ARMOR_ASSET);

    /**
     * Astral gives 4+7+10+4 = 25 defense; at 0.125 knockback resistance per piece, four pieces sum
     * to 0.5.
     */
    public static final ArmorMaterial ASTRAL_ARMOR = new ArmorMaterial(
            105, Map.of(ArmorType.BOOTS, 4, ArmorType.LEGGINGS, 7, ArmorType.CHESTPLATE, 10,
                    ArmorType.HELMET, 4, ArmorType.BODY, 10),
            18, SoundEvents.ARMOR_EQUIP_DIAMOND, 4.0F, 0.125F, REPAIRS_ASTRAL, ASTRAL_ARMOR_ASSET);

    /**
     * Empyrean gives 5+8+12+5 = 30 defense with the netherite sound; at 0.25 per piece, four
     * pieces reach 1.0 knockback resistance.
     */
    public static final ArmorMaterial EMPYREAN_ARMOR = new ArmorMaterial(
            180, Map.of(ArmorType.BOOTS, 5, ArmorType.LEGGINGS, 8, ArmorType.CHESTPLATE, 12,
                    ArmorType.HELMET, 5, ArmorType.BODY, 12),
            26, SoundEvents.ARMOR_EQUIP_NETHERITE, 5.0F, 0.25F, REPAIRS_EMPYREAN, EMPYREAN_ARMOR_ASSET);

    // --- Colossus plate ---

    public static final ResourceKey<EquipmentAsset> COLOSSUS_PLATE_ASSET = outfitAsset("colossus_plate");

    /**
     * Reuses the empyrean defense, toughness, knockback resistance and repair tag unchanged. It
     * differs only in a durability base of 225 against 180 and in its own asset key, which must
     * stay declared above this line.
     */
    public static final ArmorMaterial COLOSSUS = new ArmorMaterial(
            225, Map.of(ArmorType.BOOTS, 5, ArmorType.LEGGINGS, 8, ArmorType.CHESTPLATE, 12,
                    ArmorType.HELMET, 5, ArmorType.BODY, 12),
            26, SoundEvents.ARMOR_EQUIP_NETHERITE, 5.0F, 0.25F, REPAIRS_EMPYREAN, COLOSSUS_PLATE_ASSET);
}
