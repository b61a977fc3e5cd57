/*
 * Defines the merchant's trade entries. Each entry pairs an item supplier with a stack count, a
 * copper price, a daily stock, a stock chance and which side buys. The shorter constructors fill
 * in defaults and pass down to the eight-argument one: stock chance 1.0, PLAYER_BUYS, and no tag
 * or label key. Items are looked up through suppliers when stack() or item() is called, not when
 * the enum is built. The four tagged orders use their tag to decide which stacks accept() matches,
 * while stack() and item() still return the single supplied item.
 */
package com.jalvilix.martialarts.core;

import com.jalvilix.martialarts.item.ModItems;

import java.util.function.Supplier;

import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Trade catalog of merchant offers and orders with their prices and daily stock. */
public enum MerchantCatalog {
    /**
     * Four-argument entries are item, count, priceCopper and dailyStock, with stock chance 1.0 and
     * PLAYER_BUYS. For example, SPEAR gives one spear for 50 copper, with a daily stock of 1.
     */
    SWORD(ModItems.SWORD::get, 1, 45, 1), SABER(ModItems.SABER::get, 1, 45, 1), SPEAR(ModItems.SPEAR::get, 1, 50, 1), STAFF(ModItems.STAFF::get, 1, 35, 1),
    TECHNIQUE_SCROLL(ModItems.TECHNIQUE_SCROLL::get, 1, 30, 2),
    BREAD(() -> Items.BREAD, 4, 8, 4), TRAINING_GI_TOP(ModItems.TRAINING_GI_TOP::get, 1, 25, 1), TRAINING_GI_PANTS(ModItems.TRAINING_GI_PANTS::get, 1, 20, 1), IRON_INGOT(() -> Items.IRON_INGOT, 2, 10, 3),
    SILK_ROBE_TOP(ModItems.SILK_ROBE_TOP::get, 1, 30, 1), SILK_ROBE_PANTS(ModItems.SILK_ROBE_PANTS::get, 1, 25, 1),
    BANDIT_GARB_TOP(ModItems.BANDIT_GARB_TOP::get, 1, 45, 1), BANDIT_GARB_PANTS(ModItems.BANDIT_GARB_PANTS::get, 1, 38, 1),
    MASTER_ROBE_TOP(ModItems.MASTER_ROBE_TOP::get, 1, 130, 1), MASTER_ROBE_PANTS(ModItems.MASTER_ROBE_PANTS::get, 1, 105, 1),
    SILK_DRESS_TOP(ModItems.SILK_DRESS_TOP::get, 1, 32, 1), SILK_DRESS_SKIRT(ModItems.SILK_DRESS_SKIRT::get, 1, 26, 1),
    QIPAO_TOP(ModItems.QIPAO_TOP::get, 1, 60, 1), QIPAO_SKIRT(ModItems.QIPAO_SKIRT::get, 1, 48, 1),
    /**
     * The fifth value is the stock chance, stored as given; STORAGE_RING_LOW has the lowest in the
     * catalog at 0.07, against an 800 copper price.
     */
    STORAGE_RING_LOW(ModItems.STORAGE_RING_LOW::get, 1, 800, 1, 0.07f), HEALING_PILL(ModItems.HEALING_PILL::get, 1, 36, 2),
    COMMON_RICE_SEEDS(ModItems.COMMON_RICE_SEEDS::get, 4, 12, 2, 0.85f), SPIRIT_RICE_SEEDS(ModItems.SPIRIT_RICE_SEEDS::get, 2, 27, 1, 0.45f),
    HEAVENLY_RICE_SEEDS(ModItems.HEAVENLY_RICE_SEEDS::get, 1, 54, 1, 0.12f), GINSENG_SEEDS(ModItems.GINSENG_SEEDS::get, 2, 18, 1, 0.55f),
    IRON_BARK_ROOT_SEEDS(ModItems.IRON_BARK_ROOT_SEEDS::get, 2, 27, 1, 0.35f), CLOUD_LOTUS_SEEDS(ModItems.CLOUD_LOTUS_SEEDS::get, 1, 45, 1, 0.18f),

    // Items the merchant buys from the player.
    BUY_COMMON_RICE(ModItems.COMMON_RICE_GRAIN::get, 16, 18, 3, 0.9f, TradeSide.MERCHANT_BUYS),
    BUY_SPIRIT_RICE(ModItems.SPIRIT_RICE_GRAIN::get, 8, 27, 2, 0.55f, TradeSide.MERCHANT_BUYS),
    BUY_HEAVENLY_RICE(ModItems.HEAVENLY_RICE_GRAIN::get, 4, 45, 1, 0.18f, TradeSide.MERCHANT_BUYS),
    BUY_LOW_SPIRIT_STONES(ModItems.SPIRIT_STONE_LOW::get, 4, 18, 2, 0.55f, TradeSide.MERCHANT_BUYS),
    BUY_MEDIUM_SPIRIT_STONE(ModItems.SPIRIT_STONE_MEDIUM::get, 1, 45, 1, 0.22f, TradeSide.MERCHANT_BUYS),
    BUY_MATURE_GINSENG(ModItems.GINSENG_MATURE::get, 4, 18, 2, 0.6f, TradeSide.MERCHANT_BUYS),
    BUY_MATURE_IRON_ROOT(ModItems.IRON_BARK_ROOT_MATURE::get, 3, 27, 1, 0.4f, TradeSide.MERCHANT_BUYS),
    BUY_MATURE_CLOUD_LOTUS(ModItems.CLOUD_LOTUS_MATURE::get, 2, 45, 1, 0.2f, TradeSide.MERCHANT_BUYS),
    BUY_SPIRITSTEEL(ModItems.SPIRITSTEEL_INGOT::get, 2, 54, 1, 0.5f, TradeSide.MERCHANT_BUYS),
    BUY_ASTRAL_ALLOY(ModItems.ASTRAL_ALLOY_INGOT::get, 1, 72, 1, 0.3f, TradeSide.MERCHANT_BUYS),
    BUY_EMPYREAN_ALLOY(ModItems.EMPYREAN_ALLOY_INGOT::get, 1, 108, 1, 0.1f, TradeSide.MERCHANT_BUYS),

    // Travel supplies.
    TRAVEL_TORCHES(() -> Items.TORCH, 16, 12, 2), CAMP_COAL(() -> Items.COAL, 8, 15, 2, 0.9f),
    PAPER_BUNDLE(() -> Items.PAPER, 8, 12, 2, 0.75f), LEATHER_BUNDLE(() -> Items.LEATHER, 4, 18, 2, 0.65f),
    COOKED_BOAR_RATIONS(ModItems.COOKED_SPIRIT_BOAR_MEAT::get, 2, 18, 2, 0.6f),

    // Building material bundles.
    VERMILION_LUMBER_BUNDLE(ModItems.VERMILION_PLANKS_ITEM::get, 16, 27, 1, 0.55f),
    RICE_PAPER_BUNDLE(ModItems.RICE_PAPER_WALL_ITEM::get, 8, 27, 1, 0.45f),
    TEMPLE_ROOF_BUNDLE(ModItems.TEMPLE_ROOF_TILES_ITEM::get, 8, 36, 1, 0.35f),

    // Beast orders that accept any item in their tag.
    BUY_LESSER_BEAST_MEATS(ModItems.SPIRIT_BOAR_MEAT::get, ModItemTags.LESSER_BEAST_MEATS, "merchant.martialarts.order.lesser_beast_meats", 4, 9, 2, 0.6f),
    BUY_PRIMAL_BEAST_MEATS(ModItems.STONE_BEAST_MEAT::get, ModItemTags.PRIMAL_BEAST_MEATS, "merchant.martialarts.order.primal_beast_meats", 3, 81, 1, 0.2f),
    BUY_COMMON_BEAST_MATERIALS(ModItems.SPIRIT_BOAR_TUSK::get, ModItemTags.COMMON_BEAST_MATERIALS, "merchant.martialarts.order.common_beast_materials", 4, 36, 2, 0.65f),
    BUY_SIGNATURE_BEAST_MATERIALS(ModItems.STONE_BEAST_HEARTSTONE::get, ModItemTags.SIGNATURE_BEAST_MATERIALS, "merchant.martialarts.order.signature_beast_materials", 1, 108, 1, 0.12f),

    /**
     * These are untagged merchant-buys entries, so each one matches only its exact item.
     */
    BUY_SPIRIT_IRON(ModItems.SPIRIT_IRON_INGOT::get, 4, 27, 2, 0.65f, TradeSide.MERCHANT_BUYS),
    BUY_MYTHRIL(ModItems.MYTHRIL_INGOT::get, 3, 81, 1, 0.22f, TradeSide.MERCHANT_BUYS),
    BUY_RAW_ADAMANTINE(ModItems.RAW_ADAMANTINE::get, 2, 54, 1, 0.15f, TradeSide.MERCHANT_BUYS),
    BUY_RAW_STAR_STEEL(ModItems.RAW_STAR_STEEL::get, 1, 72, 1, 0.08f, TradeSide.MERCHANT_BUYS),
    BUY_SPIRIT_ESSENCE(ModItems.SPIRIT_ESSENCE::get, 6, 81, 1, 0.2f, TradeSide.MERCHANT_BUYS),
    BUY_SPATIAL_SHARDS(ModItems.SPATIAL_SHARD::get, 2, 54, 1, 0.12f, TradeSide.MERCHANT_BUYS),

    // Crystal blocks and mature herbs the merchant buys.
    BUY_JADE_CRYSTAL(ModItems.JADE_CRYSTAL_BLOCK_ITEM::get, 4, 36, 1, 0.3f, TradeSide.MERCHANT_BUYS),
    BUY_FROST_CRYSTAL(ModItems.FROST_CRYSTAL_BLOCK_ITEM::get, 4, 36, 1, 0.3f, TradeSide.MERCHANT_BUYS),
    BUY_EMBER_CRYSTAL(ModItems.EMBER_CRYSTAL_BLOCK_ITEM::get, 4, 36, 1, 0.3f, TradeSide.MERCHANT_BUYS),
    BUY_MATURE_MOONDEW(ModItems.MOONDEW_ORCHID_MATURE::get, 3, 36, 1, 0.3f, TradeSide.MERCHANT_BUYS),
    BUY_MATURE_EMBERHEART(ModItems.EMBERHEART_BLOOM_MATURE::get, 3, 45, 1, 0.25f, TradeSide.MERCHANT_BUYS),
    BUY_MATURE_STARVEIN(ModItems.STARVEIN_FERN_MATURE::get, 2, 54, 1, 0.18f, TradeSide.MERCHANT_BUYS),

    // Documents.
    ALCHEMISTS_JOURNAL(ModItems.ALCHEMISTS_JOURNAL::get, 1, 27, 1, 0.75f), FORMATION_MANUAL(ModItems.FORMATION_MANUAL::get, 1, 36, 1, 1.0f);
    /**
     * Only MERCHANT_BUYS is tested directly, in merchantBuys(); every other entry falls to
     * PLAYER_BUYS.
     */
    public enum TradeSide { PLAYER_BUYS, MERCHANT_BUYS }

    /**
     * acceptedTag and labelKey stay null for every entry except the four built through the tag
     * constructor.
     */
    private final Supplier<Item> item; private final TagKey<Item> acceptedTag; private final String labelKey; private final int count; private final int priceCopper; private final int dailyStock; private final float stockChance; private final TradeSide tradeSide;
    /**
     * Each shorter constructor adds one default and passes down, so all of them reach the
     * eight-argument constructor.
     */
    MerchantCatalog(Supplier<Item> item, int count, int priceCopper, int dailyStock) { this(item, count, priceCopper, dailyStock, 1.0f); }
    MerchantCatalog(Supplier<Item> item, int count, int priceCopper, int dailyStock, float stockChance) { this(item, count, priceCopper, dailyStock, stockChance, TradeSide.PLAYER_BUYS); }
    MerchantCatalog(Supplier<Item> item, int count, int priceCopper, int dailyStock, float stockChance, TradeSide tradeSide) { this(item, count, priceCopper, dailyStock, stockChance, tradeSide, null, null); }
    /**
     * This constructor moves the tag and label key to the end of the argument list and fixes the
     * side as MERCHANT_BUYS.
     */
    MerchantCatalog(Supplier<Item> item, TagKey<Item> acceptedTag, String labelKey, int count, int priceCopper, int dailyStock, float stockChance) { this(item, count, priceCopper, dailyStock, stockChance, TradeSide.MERCHANT_BUYS, acceptedTag, labelKey); }
    /**
     * The values are stored without checks, so a zero or negative count, price or stock is kept as
     * given.
     */
    MerchantCatalog(Supplier<Item> item, int count, int priceCopper, int dailyStock, float stockChance, TradeSide tradeSide, TagKey<Item> acceptedTag, String labelKey) { this.item = item; this.count = count; this.priceCopper = priceCopper; this.dailyStock = dailyStock; this.stockChance = stockChance; this.tradeSide = tradeSide; this.acceptedTag = acceptedTag; this.labelKey = labelKey; }

    /**
     * The supplier is called each time, so the item must be resolvable by then; each call returns
     * a new stack of count items.
     */
    public ItemStack stack() { return new ItemStack(item.get(), count); }
    public Item item() { return item.get(); }

    /** Tagged orders accept any item in the tag; other entries need the exact item. */
    public boolean accepts(ItemStack stack) { return acceptedTag == null ? stack.is(item()) : stack.is(acceptedTag); }
    /**
     * Returns null for every entry made without a tag.
     */
    public String labelKey() { return labelKey; }

    public int count() { return count; }

    public int priceCopper() { return priceCopper; }

    public int dailyStock() { return dailyStock; }

    /**
     * Stock chances in this catalog run from 0.07 up to 1.0.
     */
    public float stockChance() { return stockChance; }
    /**
     * Returns true for the explicit MERCHANT_BUYS entries and for all four tagged orders.
     */
    public boolean merchantBuys() { return tradeSide == TradeSide.MERCHANT_BUYS; }
}
