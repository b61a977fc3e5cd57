/*
 * Lists the fixed offers of the Immortal Village trade table; each couples a menu action number
 * and string id with an item, price, daily stock range and dialog keys. The item is resolved
 * through its supplier only when stack() is called, so defining the enum constants does not
 * resolve any item. Offers are found with byAction from menu input or byId from text, and
 * rollDailyStock draws a quantity within each offer's range.
 */
package com.jalvilix.martialarts.core;

import com.jalvilix.martialarts.item.ModItems;

import java.util.function.Supplier;

import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Fixed set of offers in the Immortal Village trade table, looked up by menu
 * action or by id.
 */
public enum ImmortalTradeCatalog {
    /**
     * Arguments are action, id, item, count, copper price, minimum and maximum daily stock, label
     * key and description key. The actions run from 3 to 9 with no repeats, which byAction relies
     * on, since it returns the first match.
     */
    MEDITATION_CUSHION(3, "meditation_cushion", () -> ModItems.MEDITATION_CUSHION_ITEM.get(), 1, 9, 2, 2,
            "dialog.martialarts.immortal_buy_cushion", "dialog.martialarts.immortal_trade_desc.cushion"),
    LOW_SPIRIT_STONES(4, "low_spirit_stones", () -> ModItems.SPIRIT_STONE_LOW.get(), 4, 27, 3, 10,
            "dialog.martialarts.immortal_buy_stones", "dialog.martialarts.immortal_trade_desc.stones"),
    QI_GATHERING_PILL(5, "qi_gathering_pill", () -> ModItems.QI_GATHERING_PILL.get(), 1, 54, 2, 2,
            "dialog.martialarts.immortal_buy_pill", "dialog.martialarts.immortal_trade_desc.qi_gathering"),
    HEALING_PILL(6, "healing_pill", () -> ModItems.HEALING_PILL.get(), 1, 36, 3, 3,
            "dialog.martialarts.immortal_buy_healing_pill", "dialog.martialarts.immortal_trade_desc.healing"),
    VIGOR_PILL(7, "vigor_pill", () -> ModItems.VIGOR_PILL.get(), 1, 27, 4, 4,
            "dialog.martialarts.immortal_buy_vigor_pill", "dialog.martialarts.immortal_trade_desc.vigor"),
    /**
     * The id is "ki_pill" and the item is KI_PILL, so byId needs "ki_pill", not the constant's
     * name.
     */
    QI_PILL(8, "ki_pill", () -> ModItems.KI_PILL.get(), 1, 36, 4, 4,
            "dialog.martialarts.immortal_buy_ki_pill", "dialog.martialarts.immortal_trade_desc.ki"),
    SPIRIT_INCENSE_BURNER(9, "spirit_incense_burner", () -> ModItems.SPIRIT_INCENSE_BURNER_ITEM.get(), 1, 45, 1, 1,
            "dialog.martialarts.immortal_buy_incense", "dialog.martialarts.immortal_trade_desc.incense");

    private final int action;
    private final String id;
    private final Supplier<Item> item;
    private final int count;
    private final int priceCopper;
    private final int minimumDailyStock;
    private final int maximumDailyStock;
    private final String labelKey;
    private final String descriptionKey;

    ImmortalTradeCatalog(int action, String id, Supplier<Item> item, int count, int priceCopper,
                         int minimumDailyStock, int maximumDailyStock, String labelKey, String descriptionKey) {
        this.action = action;
        this.id = id;
        this.item = item;
        this.count = count;
        this.priceCopper = priceCopper;
        this.minimumDailyStock = minimumDailyStock;
        this.maximumDailyStock = maximumDailyStock;
        this.labelKey = labelKey;
        this.descriptionKey = descriptionKey;
    }

    public int action() { return action; }
    public String id() { return id; }
    /**
     * Builds a new stack on every call, so callers can hand it out or change it without touching
     * the catalog.
     */
    public ItemStack stack() { return new ItemStack(item.get(), count); }
    public int priceCopper() { return priceCopper; }
    public int minimumDailyStock() { return minimumDailyStock; }
    public int maximumDailyStock() { return maximumDailyStock; }
    public String labelKey() { return labelKey; }
    public String descriptionKey() { return descriptionKey; }

    /**
     * Returns a value in [minimum, maximum] inclusive, because the bound is max − min + 1.
     * LOW_SPIRIT_STONES draws 3 + nextInt(8), giving 3 to 10. Equal bounds skip the random draw.
     */
    public int rollDailyStock(RandomSource random) {
        if (minimumDailyStock == maximumDailyStock) return minimumDailyStock;
        return minimumDailyStock + random.nextInt(maximumDailyStock - minimumDailyStock + 1);
    }

    /**
     * Linear scan over values(). Actions outside 3–9 return null, which callers must handle.
     */
    public static ImmortalTradeCatalog byAction(int action) {
        for (ImmortalTradeCatalog offer : values()) if (offer.action == action) return offer;
        return null;
    }

    public static ImmortalTradeCatalog byId(String id) {
        // Null ids and ids longer than 64 characters are refused before any comparison. Matching
        // is exact and case-sensitive.
        if (id == null || id.length() > 64) return null;
        for (ImmortalTradeCatalog offer : values()) if (offer.id.equals(id)) return offer;
        return null;
    }
}
