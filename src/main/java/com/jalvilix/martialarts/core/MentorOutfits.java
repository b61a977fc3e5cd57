/*
 * Maps each fighting style to the top and leg items of its mentor outfit and a copper price. Six
 * styles cost 27 and four cost 81. The items are looked up from their deferred registry entries at
 * call time.
 */
package com.jalvilix.martialarts.core;

import com.jalvilix.martialarts.item.ModItems;

import java.util.Locale;

import net.minecraft.world.item.Item;
import net.neoforged.neoforge.registries.DeferredItem;

public enum MentorOutfits {
    TIGER(FightingStyle.TIGER, ModItems.TIGER_GI_TOP, ModItems.TIGER_GI_PANTS, 27),
    CRANE(FightingStyle.CRANE, ModItems.CRANE_ROBE_TOP, ModItems.CRANE_ROBE_SKIRT, 27),
    DRAGON(FightingStyle.DRAGON, ModItems.DRAGON_ROBE_TOP, ModItems.DRAGON_ROBE_PANTS, 27),
    SERPENT(FightingStyle.SERPENT, ModItems.SERPENT_ROBE_TOP, ModItems.SERPENT_ROBE_PANTS, 27),
    DEMON_SPEAR(FightingStyle.DEMON_SPEAR, ModItems.DEMON_SPEAR_GARB_TOP, ModItems.DEMON_SPEAR_GARB_PANTS, 27),
    SHADOW(FightingStyle.SHADOW, ModItems.SHADOW_GARB_TOP, ModItems.SHADOW_GARB_PANTS, 27),
    PHOENIX(FightingStyle.PHOENIX, ModItems.PHOENIX_ROBE_TOP, ModItems.PHOENIX_ROBE_SKIRT, 81),
    THUNDER(FightingStyle.THUNDER, ModItems.THUNDER_ROBE_TOP, ModItems.THUNDER_ROBE_PANTS, 81),
    BLOOD_DEMON(FightingStyle.BLOOD_DEMON, ModItems.BLOOD_DEMON_ROBE_TOP, ModItems.BLOOD_DEMON_ROBE_SKIRT, 81),
    VOID(FightingStyle.VOID, ModItems.VOID_ROBE_TOP, ModItems.VOID_ROBE_PANTS, 81);

    private final FightingStyle style;
    private final DeferredItem<Item> top;
    private final DeferredItem<Item> legs;
    private final int priceCopper;

    MentorOutfits(FightingStyle style, DeferredItem<Item> top, DeferredItem<Item> legs, int priceCopper) {
        this.style = style;
        this.top = top;
        this.legs = legs;
        this.priceCopper = priceCopper;
    }

    public FightingStyle style() { return style; }
    public Item top() { return top.get(); }
    public Item legs() { return legs.get(); }
    public int priceCopper() { return priceCopper; }
    /**
     * Builds the key from the style constant in lower case, for example DEMON_SPEAR gives
     * "outfit.martialarts.demon_spear".
     */
    public String nameKey() { return "outfit.martialarts." + style.name().toLowerCase(Locale.ROOT); }

    /**
     * A linear scan over the ten constants. Returns null for any style with no outfit, so callers
     * must handle null.
     */
    public static MentorOutfits forStyle(FightingStyle style) {
        for (MentorOutfits o : values()) if (o.style == style) return o;
        return null;
    }
}
