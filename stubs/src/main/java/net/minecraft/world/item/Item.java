// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.item;

import net.minecraft.world.level.ItemLike;

public class Item implements ItemLike {
    public static class Properties {
    }
    public interface TooltipContext {
    }
}
