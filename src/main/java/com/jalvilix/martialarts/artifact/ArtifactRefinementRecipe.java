/*
 * Recognizes which blade and catalyst pairs can be refined into an artifact, and derives the tier
 * and refining time for that pair; the two stacks may be given in either order.
 */
package com.jalvilix.martialarts.artifact;

import com.jalvilix.martialarts.item.ModItems;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

public record ArtifactRefinementRecipe(ArtifactTier tier, int totalTime) {
    public static @Nullable ArtifactRefinementRecipe match(ItemStack first,
            ItemStack second) {
        ArtifactTier tier = matchOrdered(
            first.getItem(),
            second.getItem()
        );
        if (tier == null) tier = matchOrdered(
            second.getItem(),
            first.getItem()
        );
        // Time grows by 80 per tier step: MORTAL (ordinal 0) takes 320, and HEAVEN (ordinal 3)
        // takes 320 + 240 = 560.
        return tier == null ? null
            : new ArtifactRefinementRecipe(
                tier,
                320 + tier.ordinal() * 80
            );
    }

    /**
     * Only four exact item pairings yield a tier; stack counts and stack data are never consulted.
     */
    private static @Nullable ArtifactTier matchOrdered(Item blade,
            Item catalyst) {
        if (blade == ModItems.SWORD.get()
                && catalyst == ModItems.SPIRIT_STONE_LOW.get())
            return ArtifactTier.MORTAL;
        if (blade == ModItems.SPIRITSTEEL_SWORD.get()
                && catalyst == ModItems.JADEHEART_BINDING_CORE.get())
            return ArtifactTier.SPIRIT;
        if (blade == ModItems.ASTRAL_SWORD.get()
                && catalyst == ModItems.CLOUDVEIL_RESONANCE_CORE.get())
            return ArtifactTier.EARTH;
        if (blade == ModItems.EMPYREAN_SWORD.get()
                && catalyst == ModItems.EMBERBLOOD_SOUL_CORE.get())
            return ArtifactTier.HEAVEN;
        return null;
    }
}
