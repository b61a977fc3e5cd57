package com.jalvilix.martialarts.core;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.crafting.Recipe;

/** A crafting recipe is unlocked once the player learns its {@link RecipeKnowledge}. The path-id
 *  set is built lazily from the knowledge enum. */
public final class RecipeGate {
    private RecipeGate() {}

    /**
     * Built on first use with no locking. Every build reads the same enum, so a repeated build
     * produces an equal set.
     */
    private static Set<String> gatedPaths;

    private static Set<String> gated() {
        if (gatedPaths == null) {
            Set<String> s = new HashSet<>();
            for (RecipeKnowledge k : RecipeKnowledge.values())
                for (String p : k.recipePaths()) s.add(p);
            gatedPaths = s;
        }
        return gatedPaths;
    }

    public static boolean isGated(ResourceKey<Recipe<?>> id) {
        Identifier loc = id.identifier();
        // Only recipes in the martialarts namespace can be gated. Gating is matched on the path
        // alone.
        return loc.getNamespace().equals("martialarts") && gated().contains(loc.getPath());
    }

    /** True when the player may NOT use this recipe yet (it's gated and unknown). */
    public static boolean blockedForPlayer(Player player, ResourceKey<Recipe<?>> id) {
        // The player's recipes set stores bare paths, without a namespace.
        return isGated(id) && !MartialData.get(player).recipes.contains(id.identifier().getPath());
    }
}
