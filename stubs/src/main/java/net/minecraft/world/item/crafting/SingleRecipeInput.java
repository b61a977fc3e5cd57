// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.item.crafting;

/** A recipe input of one stack. */
public record SingleRecipeInput(net.minecraft.world.item.ItemStack item) {
}
