/*
 * Builds one immutable offer list for each merchant kind and an id index over those lists. The
 * village and market lists each get one offer per MerchantCatalog constant, in declaration order.
 * They share the catalog's items, counts and prices and differ only in the id prefix. The demonic
 * list is written out by hand. The static fields must stay in their declared order, because
 * indexes() reads the three lists through offers(kind) and would see nulls if BY_KIND were built
 * first. Callers iterate offers(kind) for display order and resolve a chosen offer with byId.
 */
package com.jalvilix.martialarts.core;

import com.jalvilix.martialarts.item.ModItems;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.registries.DeferredHolder;

/** Merchant offers per merchant kind; village and market offers mirror the legacy catalog. */
public final class MerchantOfferDomain {

    /**
     * Direction of a trade: PLAYER_BUYS means the merchant sells to the player, and MERCHANT_BUYS
     * means the player sells the item to the merchant.
     */
    public enum TradeSide {
        PLAYER_BUYS,
        MERCHANT_BUYS
    }

    /**
     * An immutable trade entry. The item is held as a supplier, so the registry lookup waits until
     * item() or stack() is called, not when the offer is built.
     */
    public static final class Offer {
        private final String id;
        private final MerchantKind kind;
        private final Supplier<Item> item;
        private final TagKey<Item> acceptedTag;
        private final MerchantCatalog legacy;
        private final String labelKey;
        private final int count;
        private final int priceCopper;
        private final int dailyStock;
        private final float stockChance;
        private final TradeSide tradeSide;

        private Offer(String id, MerchantKind kind, Supplier<Item> item, TagKey<Item> acceptedTag,
                MerchantCatalog legacy, String labelKey, int count, int priceCopper, int dailyStock,
                float stockChance, TradeSide tradeSide) {
            // For a kind whose id is k, every offer id must start with "k."; for example
            // exact("bread", ...) yields the DEMONIC id followed by ".bread". Count, price and
            // stock must be positive and stockChance must lie in (0, 1]. The item, label key and
            // trade side are not checked, and demonic offers pass a null label key.
            if (kind == null || id == null || !id.startsWith(kind.id() + ".") || count <= 0
                    || priceCopper <= 0 || dailyStock <= 0 || stockChance <= 0F || stockChance > 1F) {
                throw new IllegalArgumentException("Invalid merchant offer " + id);
            }
            this.id = id;
            this.kind = kind;
            this.item = item;
            this.acceptedTag = acceptedTag;
            this.legacy = legacy;
            this.labelKey = labelKey;
            this.count = count;
            this.priceCopper = priceCopper;
            this.dailyStock = dailyStock;
            this.stockChance = stockChance;
            this.tradeSide = tradeSide;
        }

        public String id() { return id; }
        public MerchantKind kind() { return kind; }
        /**
         * Calls the supplier on every use rather than caching the result.
         */
        public Item item() { return item.get(); }
        /**
         * Returns a new stack each call, so callers may change it without touching the offer.
         */
        public ItemStack stack() { return new ItemStack(item(), count); }
        public String labelKey() { return labelKey; }
        public int count() { return count; }
        public int priceCopper() { return priceCopper; }
        public int dailyStock() { return dailyStock; }
        public float stockChance() { return stockChance; }
        public TradeSide tradeSide() { return tradeSide; }
        public boolean merchantBuys() { return tradeSide == TradeSide.MERCHANT_BUYS; }
        /** Legacy catalog ordinal, or -1 for offers without a legacy entry. */
        public int legacyOrdinal() { return legacy == null ? -1 : legacy.ordinal(); }

        /**
         * Decides whether a stack the player offers matches this entry. Catalog-backed offers
         * defer to the catalog's own rule. Other offers match any tag member when a tag is set,
         * else only the exact item. Null and empty stacks never match.
         */
        public boolean accepts(ItemStack stack) {
            if (stack == null || stack.isEmpty()) {
                return false;
            }
            if (legacy != null) {
                return legacy.accepts(stack);
            }
            return acceptedTag == null ? stack.is(item()) : stack.is(acceptedTag);
        }
    }

    /**
     * Declared before BY_KIND on purpose; static initializers run top to bottom.
     */
    private static final List<Offer> VILLAGE = legacyOffers(MerchantKind.VILLAGE);
    private static final List<Offer> MARKET = legacyOffers(MerchantKind.MARKET);
    private static final List<Offer> DEMONIC = demonicOffers();
    private static final Map<MerchantKind, Map<String, Offer>> BY_KIND = indexes();

    private MerchantOfferDomain() {
    }

    /**
     * Returns the shared immutable list, so callers cannot change it. A null kind gives an empty
     * list.
     */
    public static List<Offer> offers(MerchantKind kind) {
        if (kind == null) {
            return List.of();
        }
        return switch (kind) {
            case VILLAGE -> VILLAGE;
            case MARKET -> MARKET;
            case DEMONIC -> DEMONIC;
        };
    }

    /**
     * Returns null for a null kind, a null id, or an id not in that kind's index. Offers built
     * through tagged() are never indexed, so they are never found here.
     */
    public static Offer byId(MerchantKind kind, String id) {
        return kind == null || id == null ? null : BY_KIND.getOrDefault(kind, Map.of()).get(id);
    }

    /**
     * The id is the kind id plus the lowercased constant name; for example, a constant FOO_BAR
     * gives ".foo_bar" after the kind id. Locale.ROOT keeps the lowercasing the same under any
     * default locale. legacy::item defers the item lookup to the catalog.
     */
    private static List<Offer> legacyOffers(MerchantKind kind) {
        List<Offer> offers = new ArrayList<>();
        for (MerchantCatalog legacy : MerchantCatalog.values()) {
            String id = kind.id() + "." + legacy.name().toLowerCase(Locale.ROOT);
            offers.add(new Offer(id, kind, legacy::item, null, legacy, legacy.labelKey(),
                    legacy.count(), legacy.priceCopper(), legacy.dailyStock(), legacy.stockChance(),
                    legacy.merchantBuys() ? TradeSide.MERCHANT_BUYS : TradeSide.PLAYER_BUYS));
        }
        // The copy is unmodifiable, so the list handed out by offers() cannot grow.
        return List.copyOf(offers);
    }

    /**
     * Arguments after the supplier are count, price in copper, stock, stock chance and side. For
     * example, "coal" trades 8 coal for 18 copper, with stock 2 and stock chance 0.85. The
     * merchant-buys entries are the ones whose ids start with "buy_".
     */
    private static List<Offer> demonicOffers() {
        List<Offer> offers = new ArrayList<>();
        offers.add(exact("bread", () -> Items.BREAD, 4, 12, 4, 1.00F, TradeSide.PLAYER_BUYS));
        offers.add(exact("torches", () -> Items.TORCH, 16, 15, 3, 1.00F, TradeSide.PLAYER_BUYS));
        offers.add(exact("coal", () -> Items.COAL, 8, 18, 2, 0.85F, TradeSide.PLAYER_BUYS));
        offers.add(exact("paper", () -> Items.PAPER, 8, 15, 2, 0.75F, TradeSide.PLAYER_BUYS));
        offers.add(exact("iron", () -> Items.IRON_INGOT, 2, 12, 2, 0.80F, TradeSide.PLAYER_BUYS));
        offers.add(exact("low_spirit_stones", ModItems.SPIRIT_STONE_LOW::get, 4, 27, 2, 0.50F, TradeSide.PLAYER_BUYS));
        offers.add(exact("forbidden_scripture", ModItems.FORBIDDEN_BLOOD_SCRIPTURE::get, 1, 144, 1, 0.50F, TradeSide.PLAYER_BUYS));
        offers.add(exact("healing_pill", ModItems.HEALING_PILL::get, 1, 45, 1, 0.50F, TradeSide.PLAYER_BUYS));
        offers.add(exact("bandit_garb_top", ModItems.BANDIT_GARB_TOP::get, 1, 54, 1, 0.45F, TradeSide.PLAYER_BUYS));
        offers.add(exact("bandit_garb_pants", ModItems.BANDIT_GARB_PANTS::get, 1, 45, 1, 0.45F, TradeSide.PLAYER_BUYS));
        offers.add(exact("spider_eyes", () -> Items.SPIDER_EYE, 8, 18, 2, 0.80F, TradeSide.PLAYER_BUYS));
        offers.add(exact("fermented_spider_eyes", () -> Items.FERMENTED_SPIDER_EYE, 2, 27, 1, 0.55F, TradeSide.PLAYER_BUYS));
        offers.add(exact("rotten_flesh", () -> Items.ROTTEN_FLESH, 16, 9, 2, 0.90F, TradeSide.PLAYER_BUYS));
        offers.add(exact("bones", () -> Items.BONE, 16, 18, 2, 0.85F, TradeSide.PLAYER_BUYS));
        offers.add(exact("gunpowder", () -> Items.GUNPOWDER, 8, 27, 2, 0.65F, TradeSide.PLAYER_BUYS));
        offers.add(exact("buy_guard_tunic", ModItems.GUARD_TUNIC::get, 1, 54, 1, 0.25F, TradeSide.MERCHANT_BUYS));
        offers.add(exact("buy_guard_leggings", ModItems.GUARD_LEGGINGS::get, 1, 45, 1, 0.25F, TradeSide.MERCHANT_BUYS));
        offers.add(exact("buy_demon_ape_fangs", ModItems.DEMON_APE_FANG::get, 3, 54, 1, 0.45F, TradeSide.MERCHANT_BUYS));
        offers.add(exact("buy_kraken_ink", ModItems.INK_KRAKEN_INK_SAC::get, 2, 72, 1, 0.30F, TradeSide.MERCHANT_BUYS));
        offers.add(exact("buy_dire_wolf_fangs", ModItems.DIRE_WOLF_FANG::get, 4, 36, 2, 0.55F, TradeSide.MERCHANT_BUYS));
        offers.add(exact("buy_spirit_essence", ModItems.SPIRIT_ESSENCE::get, 6, 99, 1, 0.25F, TradeSide.MERCHANT_BUYS));
        offers.add(exact("buy_mature_emberheart", ModItems.EMBERHEART_BLOOM_MATURE::get, 3, 54, 1, 0.30F, TradeSide.MERCHANT_BUYS));
        offers.add(exact("buy_mature_starvein", ModItems.STARVEIN_FERN_MATURE::get, 2, 63, 1, 0.22F, TradeSide.MERCHANT_BUYS));
        offers.add(exact("buy_raw_adamantine", ModItems.RAW_ADAMANTINE::get, 2, 54, 1, 0.12F, TradeSide.MERCHANT_BUYS));
        offers.add(exact("buy_raw_star_steel", ModItems.RAW_STAR_STEEL::get, 1, 72, 1, 0.06F, TradeSide.MERCHANT_BUYS));
        return List.copyOf(offers);
    }

    /**
     * Builds a demonic offer with no tag, no catalog entry and no label key, so accepts() matches
     * only the exact item.
     */
    private static Offer exact(String shortId, Supplier<Item> item, int count, int priceCopper,
            int stock, float chance, TradeSide side) {
        return new Offer(MerchantKind.DEMONIC.id() + "." + shortId, MerchantKind.DEMONIC, item, null,
                null, null, count, priceCopper, stock, chance, side);
    }

    /**
     * Builds an offer whose accepted items are the tag's members, while the representative item
     * supplies item() and stack(). A null kind throws NullPointerException at kind.id(), before
     * the constructor's own check. The result is not added to any list or to the index.
     */
    public static Offer tagged(String shortId, MerchantKind kind, Supplier<Item> representative,
            TagKey<Item> acceptedTag, String labelKey, int count, int priceCopper, int stock, float chance,
            TradeSide side) {
        return new Offer(kind.id() + "." + shortId, kind, representative, acceptedTag, null, labelKey,
                count, priceCopper, stock, chance, side);
    }

    /**
     * Builds one id map per kind, with LinkedHashMap keeping the list order. A repeated id throws
     * IllegalStateException during class initialization, so the class fails to load instead of
     * silently overwriting an offer.
     */
    private static Map<MerchantKind, Map<String, Offer>> indexes() {
        Map<MerchantKind, Map<String, Offer>> byKind = new LinkedHashMap<>();
        for (MerchantKind kind : MerchantKind.values()) {
            Map<String, Offer> offers = new LinkedHashMap<>();
            for (Offer offer : offers(kind)) {
                if (offers.put(offer.id(), offer) != null) {
                    throw new IllegalStateException("Duplicate merchant offer id " + offer.id());
                }
            }
            byKind.put(kind, Collections.unmodifiableMap(offers));
        }
        return Collections.unmodifiableMap(byKind);
    }
}
