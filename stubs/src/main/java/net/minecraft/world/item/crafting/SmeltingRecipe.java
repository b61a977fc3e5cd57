// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.item.crafting;

/** A furnace recipe over one input stack. */
public interface SmeltingRecipe extends Recipe<SingleRecipeInput> {
    int cookingTime();
}
