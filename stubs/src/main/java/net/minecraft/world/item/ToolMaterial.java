// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.item;

public record ToolMaterial(net.minecraft.tags.TagKey<net.minecraft.world.level.block.Block> incorrectBlocksForDrops,
                           int durability, float speed, float attackDamageBonus, int enchantmentValue,
                           net.minecraft.tags.TagKey<Item> repairItems) {
    public static final ToolMaterial IRON = new ToolMaterial(
            net.minecraft.tags.TagKey.create(net.minecraft.core.registries.Registries.BLOCK,
                    net.minecraft.resources.Identifier.withDefaultNamespace("incorrect_for_iron_tool")),
            250, 6.0F, 2.0F, 14,
            net.minecraft.tags.TagKey.create(net.minecraft.core.registries.Registries.ITEM,
                    net.minecraft.resources.Identifier.withDefaultNamespace("iron_tool_materials")));
}
