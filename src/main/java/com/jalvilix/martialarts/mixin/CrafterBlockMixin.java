/*
 * Runs after the Crafter block's getPotentialResults and asks RecipeGate about the matched
 * recipe's id. If it is gated, the lookup result is replaced with an empty result, so the Crafter
 * gets no recipe.
 */
package com.jalvilix.martialarts.mixin;

import com.jalvilix.martialarts.core.RecipeGate;

import java.util.Optional;

import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.block.CrafterBlock;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(CrafterBlock.class)
public class CrafterBlockMixin {
    /**
     * Returns empty from the Crafter's recipe lookup when the matched recipe is
     * gated, so the Crafter cannot produce it.
     */
    @Inject(method = "getPotentialResults", at = @At("RETURN"), cancellable = true)
    private static void martialarts$gateCrafter(
            CallbackInfoReturnable<Optional<RecipeHolder<CraftingRecipe>>> callback) {
        Optional<RecipeHolder<CraftingRecipe>> result = callback.getReturnValue();
        // An empty lookup passes through unchanged, and only a present holder's id is checked.
        if (result.isPresent() && RecipeGate.isGated(result.get().id())) {
            callback.setReturnValue(Optional.empty());
        }
    }
}
