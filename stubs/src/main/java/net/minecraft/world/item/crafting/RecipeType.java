// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.item.crafting;

/** A kind of recipe. */
public final class RecipeType<T extends Recipe<?>> {
    public static final RecipeType<SmeltingRecipe> SMELTING = new RecipeType<>("smelting");

    private final String name;

    private RecipeType(String name) {
        this.name = name;
    }

    @Override
    public String toString() { return name; }
}
