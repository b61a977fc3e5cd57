/*
 * Holds a fixed, ordered table of four-ingredient pill formulas. Each formula ties a result item
 * and a time to one matcher per slot: sovereign, minister, assistant and envoy. find takes the
 * four slot stacks, rejects any empty slot, and returns the first formula whose four rules all
 * match in position. ingredientName and comboList turn each rule's token into a translation key or
 * into plain string rows for listing. Item lookups sit behind suppliers, so registered items are
 * resolved only when a rule is tested or a result is built, not when the table is created.
 */
package com.jalvilix.martialarts.block.entity;

import com.jalvilix.martialarts.core.ModItemTags;
import com.jalvilix.martialarts.item.ModItems;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;

import org.jspecify.annotations.Nullable;

/** Fixed four-slot pill refinement formulas. */
public final class PillRecipes {
    /** Ingredient matcher. Item identity is checked exactly or through a tag. */
    @FunctionalInterface
    private interface StackRule {
        /**
         * Returns true when the given stack may fill the slot this rule guards.
         */
        boolean test(ItemStack stack);
    }

    /**
     * The token is never consulted by test and exists only for display. A leading "#" marks a tag,
     * "namespace:path" marks an item from another namespace, and a bare path marks one of this
     * mod's items, which is the format ingredientName parses.
     */
    public record Rule(String token, StackRule rule) {
        public boolean test(ItemStack stack) { return rule.test(stack); }
    }

    /**
     * Matching is strictly positional, so the same four items in a different slot order do not
     * match. For example, vigor_pill and swiftstep_pill differ only in the sovereign slot
     * (iron_bark_root_young versus cloud_lotus_young). totalTime is only carried here for callers
     * to use.
     */
    public record Formula(
            String id,
            Supplier<? extends ItemLike> result,
            int totalTime,
            Rule sovereign,
            Rule minister,
            Rule assistant,
            Rule envoy) {
        /**
         * The tests run left to right and short-circuit, so later slots are not checked once one
         * slot fails.
         */
        public boolean matches(ItemStack sovereignStack, ItemStack ministerStack, ItemStack assistantStack,
                ItemStack envoyStack) {
            return sovereign.test(sovereignStack) && minister.test(ministerStack) && assistant.test(assistantStack)
                    && envoy.test(envoyStack);
        }

        /**
         * Resolves the supplier on every call and returns a new stack of count one, so callers may
         * change it freely.
         */
        public ItemStack resultStack() { return new ItemStack(result.get()); }
    }

    /**
     * Order matters here because find returns the first match. If a tag rule and an exact rule
     * could both accept the same stack, the earlier formula wins. List.of makes the table
     * immutable and rejects null entries.
     */
    private static final List<Formula> FORMULAS = List.of(
            // Basic pill line.
            formula("vigor_pill", () -> ModItems.VIGOR_PILL.get(), 240,
                    exact(() -> ModItems.IRON_BARK_ROOT_YOUNG.get(), "iron_bark_root_young"),
                    exact(() -> ModItems.GINSENG_YOUNG.get(), "ginseng_young"),
                    exact(() -> Items.SUGAR, "minecraft:sugar"),
                    exact(() -> ModItems.COMMON_RICE_GRAIN.get(), "common_rice_grain")),
            formula("ki_pill", () -> ModItems.KI_PILL.get(), 240,
                    exact(() -> ModItems.GINSENG_YOUNG.get(), "ginseng_young"),
                    exact(() -> ModItems.SPIRIT_ESSENCE.get(), "spirit_essence"),
                    exact(() -> Items.AMETHYST_SHARD, "minecraft:amethyst_shard"),
                    exact(() -> ModItems.COMMON_RICE_GRAIN.get(), "common_rice_grain")),
            formula("healing_pill", () -> ModItems.HEALING_PILL.get(), 360,
                    exact(() -> ModItems.GINSENG_MATURE.get(), "ginseng_mature"),
                    exact(() -> ModItems.CLOUD_LOTUS_YOUNG.get(), "cloud_lotus_young"),
                    exact(() -> Items.HONEYCOMB, "minecraft:honeycomb"),
                    exact(() -> ModItems.SPIRIT_ESSENCE.get(), "spirit_essence")),
            formula("ironbody_pill", () -> ModItems.IRONBODY_PILL.get(), 360,
                    exact(() -> ModItems.IRON_BARK_ROOT_MATURE.get(), "iron_bark_root_mature"),
                    exact(() -> ModItems.GINSENG_YOUNG.get(), "ginseng_young"),
                    exact(() -> Items.IRON_INGOT, "minecraft:iron_ingot"),
                    exact(() -> ModItems.SPIRIT_ESSENCE.get(), "spirit_essence")),
            formula("swiftstep_pill", () -> ModItems.SWIFTSTEP_PILL.get(), 300,
                    exact(() -> ModItems.CLOUD_LOTUS_YOUNG.get(), "cloud_lotus_young"),
                    exact(() -> ModItems.GINSENG_YOUNG.get(), "ginseng_young"),
                    exact(() -> Items.SUGAR, "minecraft:sugar"),
                    exact(() -> ModItems.COMMON_RICE_GRAIN.get(), "common_rice_grain")),
            formula("mind_pill", () -> ModItems.MIND_PILL.get(), 420,
                    exact(() -> ModItems.CLOUD_LOTUS_MATURE.get(), "cloud_lotus_mature"),
                    exact(() -> ModItems.GINSENG_MATURE.get(), "ginseng_mature"),
                    exact(() -> Items.LAPIS_LAZULI, "minecraft:lapis_lazuli"),
                    exact(() -> ModItems.SPIRIT_ESSENCE.get(), "spirit_essence")),

            // Higher-grade pill line.
            formula("body_pill", () -> ModItems.BODY_PILL.get(), 480,
                    exact(() -> ModItems.IRON_BARK_ROOT_MATURE.get(), "iron_bark_root_mature"),
                    tagged(ModItemTags.LESSER_BEAST_MEATS, "#lesser_beast_meats"),
                    exact(() -> ModItems.GINSENG_MATURE.get(), "ginseng_mature"),
                    exact(() -> ModItems.SPIRIT_RICE_GRAIN.get(), "spirit_rice_grain")),
            formula("chi_pill", () -> ModItems.QI_PILL.get(), 600,
                    exact(() -> ModItems.GINSENG_AGED.get(), "ginseng_aged"),
                    tagged(ModItemTags.SPIRIT_BEAST_MEATS, "#spirit_beast_meats"),
                    exact(() -> ModItems.SPIRIT_STONE_MEDIUM.get(), "spirit_stone_medium"),
                    exact(() -> ModItems.SPIRIT_RICE_GRAIN.get(), "spirit_rice_grain")),
            formula("endurance_pill", () -> ModItems.ENDURANCE_PILL.get(), 600,
                    exact(() -> ModItems.IRON_BARK_ROOT_AGED.get(), "iron_bark_root_aged"),
                    tagged(ModItemTags.SPIRIT_BEAST_MEATS, "#spirit_beast_meats"),
                    exact(() -> Items.IRON_INGOT, "minecraft:iron_ingot"),
                    exact(() -> ModItems.SPIRIT_RICE_GRAIN.get(), "spirit_rice_grain")),
            formula("enlightenment_pill", () -> ModItems.ENLIGHTENMENT_PILL.get(), 900,
                    exact(() -> ModItems.CLOUD_LOTUS_AGED.get(), "cloud_lotus_aged"),
                    exact(() -> ModItems.HEAVENLY_RICE_GRAIN.get(), "heavenly_rice_grain"),
                    exact(() -> ModItems.SPIRIT_STONE_HIGH.get(), "spirit_stone_high"),
                    exact(() -> ModItems.SPIRIT_ESSENCE.get(), "spirit_essence")),
            formula("serpent_pill", () -> ModItems.SERPENT_PILL.get(), 720,
                    exact(() -> ModItems.GINSENG_AGED.get(), "ginseng_aged"),
                    exact(() -> ModItems.JADE_SCALE.get(), "jade_scale"),
                    exact(() -> ModItems.CLOUD_LOTUS_MATURE.get(), "cloud_lotus_mature"),
                    exact(() -> ModItems.SPIRIT_ESSENCE.get(), "spirit_essence")),
            formula("qi_gathering_pill", () -> ModItems.QI_GATHERING_PILL.get(), 480,
                    exact(() -> ModItems.GINSENG_MATURE.get(), "ginseng_mature"),
                    exact(() -> ModItems.CLOUD_LOTUS_YOUNG.get(), "cloud_lotus_young"),
                    exact(() -> ModItems.SPIRIT_STONE_LOW.get(), "spirit_stone_low"),
                    exact(() -> ModItems.SPIRIT_RICE_GRAIN.get(), "spirit_rice_grain")),
            formula("meridian_renewal_pill", () -> ModItems.MERIDIAN_RENEWAL_PILL.get(), 480,
                    exact(() -> ModItems.MOONDEW_ORCHID_MATURE.get(), "moondew_orchid_mature"),
                    exact(() -> ModItems.GINSENG_MATURE.get(), "ginseng_mature"),
                    exact(() -> Items.HONEYCOMB, "minecraft:honeycomb"),
                    exact(() -> ModItems.SPIRIT_ESSENCE.get(), "spirit_essence")),
            formula("earthfire_tempering_pill", () -> ModItems.EARTHFIRE_TEMPERING_PILL.get(), 540,
                    exact(() -> ModItems.EMBERHEART_BLOOM_MATURE.get(), "emberheart_bloom_mature"),
                    exact(() -> ModItems.IRON_BARK_ROOT_MATURE.get(), "iron_bark_root_mature"),
                    exact(() -> Items.BLAZE_POWDER, "minecraft:blaze_powder"),
                    exact(() -> ModItems.SPIRIT_ESSENCE.get(), "spirit_essence")),
            formula("starvein_circulation_pill", () -> ModItems.STARVEIN_CIRCULATION_PILL.get(), 480,
                    exact(() -> ModItems.STARVEIN_FERN_MATURE.get(), "starvein_fern_mature"),
                    exact(() -> ModItems.CLOUD_LOTUS_YOUNG.get(), "cloud_lotus_young"),
                    exact(() -> ModItems.SPIRIT_STONE_LOW.get(), "spirit_stone_low"),
                    exact(() -> ModItems.SPIRIT_RICE_GRAIN.get(), "spirit_rice_grain"))
    );

    /**
     * Private constructor, so the class is used only through its static members.
     */
    private PillRecipes() {}

    /**
     * Returns null when any of the four stacks is empty or when no formula matches. Otherwise it
     * scans the 15 formulas in table order and returns the first one whose rules all pass.
     */
    public static @Nullable Formula find(ItemStack sovereign, ItemStack minister, ItemStack assistant, ItemStack envoy) {
        if (sovereign.isEmpty() || minister.isEmpty() || assistant.isEmpty() || envoy.isEmpty()) return null;
        for (Formula formula : FORMULAS) {
            if (formula.matches(sovereign, minister, assistant, envoy)) return formula;
        }
        return null;
    }

    /**
     * Returns the shared table itself; because it was built with List.of, any attempt to modify it
     * throws.
     */
    public static List<Formula> formulas() {
        return FORMULAS;
    }

    /**
     * Forwards its arguments to the record constructor; time becomes the record's totalTime.
     */
    private static Formula formula(
            String id,
            Supplier<? extends ItemLike> result,
            int time,
            Rule sovereign,
            Rule minister,
            Rule assistant,
            Rule envoy) {
        return new Formula(id, result, time, sovereign, minister, assistant, envoy);
    }

    /**
     * The supplier is resolved on every test, so the item only needs to exist by the time a stack
     * is checked. asItem lets the supplier return a block or any other ItemLike and still compare
     * against its item form.
     */
    private static Rule exact(Supplier<? extends ItemLike> item, String token) {
        return new Rule(token, stack -> stack.is(item.get().asItem()));
    }

    /**
     * Accepts any item currently in the tag. The TagKey is captured when the table is built, but
     * membership is checked against the stack at test time.
     */
    private static Rule tagged(TagKey<Item> tag, String token) {
        return new Rule(token, stack -> stack.is(tag));
    }

    /**
     * The "#" case is checked first, so a tag token containing a colon still becomes an ingredient
     * key. For example, "#lesser_beast_meats" becomes "ingredient.martialarts.lesser_beast_meats",
     * "minecraft:sugar" becomes "item.minecraft.sugar", and "ginseng_young" becomes
     * "item.martialarts.ginseng_young".
     */
    public static Component ingredientName(String token) {
        if (token.startsWith("#")) {
            return Component.translatable(
                    "ingredient.martialarts." + token.substring(1));
        }
        // Splits only at the first colon; everything after it becomes the key's path part.
        int colon = token.indexOf(':');
        if (colon >= 0) {
            return Component.translatable(
                    "item." + token.substring(0, colon) + "." + token.substring(colon + 1));
        }
        return Component.translatable("item.martialarts." + token);
    }

    /** Formula ids with their four ingredient tokens, in slot order. */
    public static String[][] comboList() {
        // Builds a new array on each call, one row per formula in table order. Each row has five
        // entries: the id first, then the sovereign, minister, assistant and envoy tokens.
        return FORMULAS.stream()
                .map(formula -> new String[] {
                        formula.id(),
                        formula.sovereign().token(),
                        formula.minister().token(),
                        formula.assistant().token(),
                        formula.envoy().token()})
                .toArray(String[][]::new);
    }
}
