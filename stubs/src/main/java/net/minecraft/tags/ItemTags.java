// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Item;

public class ItemTags {
    public static final TagKey<Item> PICKAXES = TagKey.vanilla(Registries.ITEM, "pickaxes",
            "wooden_pickaxe", "stone_pickaxe", "iron_pickaxe", "golden_pickaxe", "diamond_pickaxe", "netherite_pickaxe");
    public static final TagKey<Item> SAPLINGS = TagKey.vanilla(Registries.ITEM, "saplings", "oak_sapling");
}
