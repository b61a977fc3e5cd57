// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.item.crafting;

/** A recipe with its id. */
public record RecipeHolder<T extends Recipe<?>>(net.minecraft.resources.ResourceKey<Recipe<?>> id, T value) {
}
