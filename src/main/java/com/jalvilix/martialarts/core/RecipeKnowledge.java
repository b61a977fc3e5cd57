/*
 * Defines bundles of recipe knowledge that a player can learn. Each bundle has a copper price, an
 * icon supplier and the recipe paths it unlocks. RecipeGate gathers every path from all constants
 * into its gated set, and knownBy treats a bundle as known only when the player has every one of
 * its paths. Icons are suppliers, so registry items are looked up only when result() is called.
 */
package com.jalvilix.martialarts.core;

import com.jalvilix.martialarts.block.ModBlocks;
import com.jalvilix.martialarts.item.ModItems;

import java.util.Locale;
import java.util.function.Supplier;

import net.minecraft.world.item.Item;

// Learnable recipe knowledge: each entry has a copper price, an icon and the recipe paths it unlocks.
public enum RecipeKnowledge {
    // Weapons and gear
    SWORD(20, () -> ModItems.SWORD.get(), "sword"),
    SABER(20, () -> ModItems.SABER.get(), "saber"),
    SPEAR(25, () -> ModItems.SPEAR.get(), "spear"),
    STAFF(15, () -> ModItems.STAFF.get(), "staff"),
    CLOTHING(35, () -> ModItems.TRAINING_GI_TOP.get(), "training_gi_top", "training_gi_pants", "guard_tunic", "guard_leggings"),
    ROBES(22, () -> ModItems.SILK_ROBE_TOP.get(), "silk_robe_top", "silk_robe_pants"),
    DRESSES_SKIRTS(22, () -> ModItems.SILK_DRESS_TOP.get(), "silk_dress_top", "silk_dress_skirt"),
    BACKPACK(81, () -> ModItems.BACKPACK.get(), "backpack"),
    STORAGE_RINGS(405, () -> ModItems.STORAGE_RING_LOW.get(), "storage_ring_low", "storage_ring_mid", "storage_ring_high"),

    // Spirit forging
    SPIRIT_FORGING(162, () -> ModBlocks.SPIRIT_FORGE.get().asItem(), "spirit_forge", "forge_core"),
    SPIRITUAL_SOIL(54, () -> ModBlocks.SPIRITUAL_SOIL.get().asItem(), "spiritual_soil"),
    /**
     * tier("spiritsteel") expands to the 12 paths from "spiritsteel_sword" through
     * "spiritsteel_hoe".
     */
    SPIRITSTEEL_SMITHING(486, () -> ModItems.SPIRITSTEEL_SWORD.get(), tier("spiritsteel")),
    ASTRAL_SMITHING(1215, () -> ModItems.ASTRAL_SWORD.get(), tier("astral")),
    EMPYREAN_SMITHING(2916, () -> ModItems.EMPYREAN_SWORD.get(), tier("empyrean")),

    // Alchemy
    ALCHEMY(162, () -> ModItems.PILL_FURNACE_ITEM.get(), "pill_furnace"),

    // Formation crafting
    FORMATION_BASICS(81, () -> ModItems.FORMATION_BRUSH.get(), "formation_brush", "formation_compass", "cultivation_array"),
    ARTIFACT_REFINEMENT(243, () -> ModItems.ARTIFICERS_PRIMER.get(), "artificers_primer", "training_puppet_core", "vein_seeker", "refinement_residue_recycling", "formation_access_seal", "unraveling_needle"),
    FORMATION_INSTRUMENTS(729, () -> ModItems.MERIDIAN_SURVEYOR.get(), "meridian_surveyor", "spirit_tether_bell", "cloudstep_formation_pins", "formation_mender_needle");

    /** Recipe paths for one metal tier: the 12 kinds of weapons, armor and tools. */
    private static String[] tier(String prefix) {
        String[] kinds = {"sword", "saber", "spear", "staff", "helmet", "chestplate", "leggings", "boots",
                "pickaxe", "axe", "shovel", "hoe"};
        String[] out = new String[kinds.length];
        // Each path is the prefix, an underscore and the kind, for example "astral" and "boots"
        // give "astral_boots".
        for (int i = 0; i < kinds.length; i++) out[i] = prefix + "_" + kinds[i];
        return out;
    }

    private final String[] recipePaths;
    private final int priceCopper;
    private final Supplier<Item> icon;
    /**
     * The varargs array is stored as given and handed back by recipePaths() without copying.
     */
    RecipeKnowledge(int priceCopper, Supplier<Item> icon, String... recipePaths) {
        this.priceCopper = priceCopper; this.icon = icon; this.recipePaths = recipePaths;
    }

    public String[] recipePaths() { return recipePaths; }
    public int priceCopper() { return priceCopper; }
    public Item result() { return icon.get(); }
    /**
     * Knowledge is all or nothing: missing even one path, such as "storage_ring_high", makes the
     * whole bundle unknown.
     */
    public boolean knownBy(MartialData d) {
        for (String p : recipePaths) if (!d.recipes.contains(p)) return false;
        return true;
    }

    /**
     * Keys are derived from the lowercased constant name, so DRESSES_SKIRTS gives
     * "scholar.martialarts.dresses_skirts". Locale.ROOT keeps the result independent of the server
     * locale.
     */
    public String labelKey() { return "scholar.martialarts." + name().toLowerCase(Locale.ROOT); }
    public String hintKey() { return "recipe.martialarts." + name().toLowerCase(Locale.ROOT) + ".hint"; }
}
