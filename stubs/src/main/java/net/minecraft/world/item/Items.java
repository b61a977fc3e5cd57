// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.item;

import java.util.function.Function;
import java.util.function.UnaryOperator;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.level.block.Blocks;

/** The vanilla items the mod names, registered under minecraft:<name>. */
public class Items {
    public static final Item AIR = register("air", Item::new, p -> p);
    public static final Item STONE = register("stone", p -> new BlockItem(Blocks.STONE, p), Item.Properties::useBlockDescriptionPrefix);
    public static final Item TORCH = plain("torch", 64);
    public static final Item COAL = plain("coal", 64);
    public static final Item IRON_INGOT = plain("iron_ingot", 64);
    public static final Item LAPIS_LAZULI = plain("lapis_lazuli", 64);
    public static final Item AMETHYST_SHARD = plain("amethyst_shard", 64);
    public static final Item BLAZE_POWDER = plain("blaze_powder", 64);
    public static final Item SUGAR = plain("sugar", 64);
    public static final Item HONEYCOMB = plain("honeycomb", 64);
    public static final Item GUNPOWDER = plain("gunpowder", 64);
    public static final Item BONE = plain("bone", 64);
    public static final Item LEATHER = plain("leather", 64);
    public static final Item PAPER = plain("paper", 64);
    public static final Item WHEAT = plain("wheat", 64);
    public static final Item FERMENTED_SPIDER_EYE = plain("fermented_spider_eye", 64);
    /**
     * A plain Item in this stub; the game's lead is a LeadItem, which leashes mobs and ties them
     * to fences when used.
     */
    public static final Item LEAD = plain("lead", 64);
    public static final Item MAP = plain("map", 64);
    public static final Item COMPASS = plain("compass", 64);
    /**
     * Only the stack size of one is set here; the game's totem also carries the death-protection
     * component that saves its holder from dying.
     */
    public static final Item TOTEM_OF_UNDYING = plain("totem_of_undying", 1);
    /**
     * A plain Item with only durability here; the game's shears are a ShearsItem that also carries
     * a tool component for mining.
     */
    public static final Item SHEARS = register("shears", Item::new, p -> p.durability(238));
    public static final Item BOW = register("bow", BowItem::new, p -> p.durability(384));
    /**
     * Built without a fluid or a craft remainder, unlike the game's water bucket, which places
     * water and leaves an empty bucket after crafting.
     */
    public static final Item WATER_BUCKET = register("water_bucket", BucketItem::new, p -> p.stacksTo(1));
    public static final Item IRON_SWORD = register("iron_sword", Item::new, p -> p.sword(ToolMaterial.IRON, 3.0F, -2.4F));
    public static final Item IRON_PICKAXE = register("iron_pickaxe", Item::new, p -> p.pickaxe(ToolMaterial.IRON, 1.0F, -2.8F));
    public static final Item IRON_AXE = register("iron_axe", p -> new AxeItem(ToolMaterial.IRON, 6.0F, -3.1F, p), p -> p);
    public static final Item IRON_SHOVEL = register("iron_shovel", p -> new ShovelItem(ToolMaterial.IRON, 1.5F, -3.0F, p), p -> p);
    public static final Item BREAD = food("bread", 5, 0.6F, false);
    public static final Item COOKED_BEEF = food("cooked_beef", 8, 0.8F, false);
    public static final Item COOKED_PORKCHOP = food("cooked_porkchop", 8, 0.8F, false);
    public static final Item COOKED_MUTTON = food("cooked_mutton", 6, 0.8F, false);
    public static final Item COOKED_SALMON = food("cooked_salmon", 6, 0.8F, false);
    /**
     * These foods carry only nutrition, saturation and the always-edible flag; in the game, rotten
     * flesh, spider eye and golden apple also apply potion effects when eaten.
     */
    public static final Item ROTTEN_FLESH = food("rotten_flesh", 4, 0.1F, false);
    public static final Item SPIDER_EYE = food("spider_eye", 2, 0.8F, false);
    public static final Item GOLDEN_APPLE = food("golden_apple", 4, 1.2F, true);

    static {
        // Named by id only (sect quest targets in the mod's game tests).
        plain("gold_ingot", 64);
        plain("diamond", 64);
        register("dirt", p -> new BlockItem(Blocks.DIRT, p), Item.Properties::useBlockDescriptionPrefix);
        register("cobblestone", p -> new BlockItem(BuiltInRegistries.BLOCK.getValue(Identifier.withDefaultNamespace("cobblestone")), p),
                Item.Properties::useBlockDescriptionPrefix);
        register("cake", p -> new BlockItem(BuiltInRegistries.BLOCK.getValue(Identifier.withDefaultNamespace("cake")), p),
                p -> p.stacksTo(1).useBlockDescriptionPrefix());
    }

    private static Item plain(String name, int stackSize) {
        return register(name, Item::new, p -> p.stacksTo(stackSize));
    }

    private static Item food(String name, int nutrition, float saturationModifier, boolean alwaysEdible) {
        FoodProperties.Builder food = new FoodProperties.Builder().nutrition(nutrition).saturationModifier(saturationModifier);
        return register(name, Item::new, p -> p.food((alwaysEdible ? food.alwaysEdible() : food).build()));
    }

    private static Item register(String name, Function<Item.Properties, Item> factory, UnaryOperator<Item.Properties> properties) {
        Identifier id = Identifier.withDefaultNamespace(name);
        Item item = factory.apply(properties.apply(new Item.Properties().setId(ResourceKey.create(Registries.ITEM, id))));
        return BuiltInRegistries.ITEM.register(id, item);
    }
}
