// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A recipe: whether an input matches it, and what it makes. Recipes are data; the stand-in loads none. */
public interface Recipe<T> {
    boolean matches(T input, Level level);

    ItemStack assemble(T input);

    RecipeType<?> getType();
}
