// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.level;

public interface ItemLike {
    net.minecraft.world.item.Item asItem();
}
