// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.item;

public class AxeItem extends Item {
    public AxeItem(ToolMaterial material, float attackDamage, float attackSpeed, Properties properties) {
        super(properties.tool(material, attackDamage, net.minecraft.tags.BlockTags.MINEABLE_WITH_AXE));
    }
}
