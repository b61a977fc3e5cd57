// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.item.crafting;

import java.util.Optional;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;

/** Finds recipes among those registered under Registries.RECIPE (no recipe data is loaded here). */
public class RecipeManager {
    @SuppressWarnings("unchecked")
    public static <I, T extends Recipe<I>> CachedCheck<I, T> createCheck(RecipeType<T> type) {
        return (input, level) -> {
            Registry<Recipe<?>> recipes = BuiltInRegistries.registry(Registries.RECIPE);
            for (Identifier id : recipes.keySet()) {
                Recipe<?> recipe = recipes.getValue(id);
                if (recipe.getType() == type && ((T) recipe).matches(input, level)) {
                    return Optional.of(new RecipeHolder<>(ResourceKey.create(Registries.RECIPE, id), (T) recipe));
                }
            }
            return Optional.empty();
        };
    }

    /** The first recipe of one type that matches an input. */
    @FunctionalInterface
    public interface CachedCheck<I, T extends Recipe<?>> {
        Optional<RecipeHolder<T>> getRecipeFor(I input, ServerLevel level);
    }
}
