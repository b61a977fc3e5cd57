// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.item;

/** Whether advanced tooltips (F3+H) are on. */
public interface TooltipFlag {
    boolean isAdvanced();
}
