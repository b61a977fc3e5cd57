/*
 * Rolls the outcome of a forge refinement: the refiner's mastery raises the success chance, a
 * failure yields residue, and a success yields a flying sword stamped with tier, quality, score
 * and forger name. Mastery is read before recordRefinement updates it, so the roll uses the old
 * value while the chat messages report the value after recording. A null refiner means no mastery
 * bonus, no record update and no messages.
 */
package com.jalvilix.martialarts.artifact;

import com.jalvilix.martialarts.core.CraftPathData;
import com.jalvilix.martialarts.item.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

public final class ArtifactRefinementService {
    private ArtifactRefinementService() {}

    public static ItemStack resolve(ServerLevel level, BlockPos forgePos,
            @Nullable ServerPlayer refiner, ArtifactRefinementRecipe recipe) {
        int mastery = refiner == null
            ? 0
            : CraftPathData.get(refiner)
                .refinementMastery();
        // Each mastery point adds 0.35 percentage points, and the chance is capped at 96%; e.g.
        // SPIRIT (0.74) with mastery 40 gives 0.74 + 0.14 = 0.88.
        double successChance = Math.min(
            0.960D,
            recipe.tier()
                .baseSuccessChance() + mastery * 0.0035D
        );
        boolean success = level.getRandom()
            .nextDouble() < successChance;
        if (refiner != null)
            CraftPathData.get(refiner)
                .recordRefinement(success);

        if (!success) {
            // Residue count is 1 plus half the tier ordinal, rounded down: 1 for MORTAL and
            // SPIRIT, 2 for EARTH and HEAVEN.
            ItemStack residue = new ItemStack(
                ModItems.REFINEMENT_RESIDUE.get(),
                1 + recipe.tier()
                    .ordinal() / 2
            );
            if (refiner != null)
                refiner.sendSystemMessage(
                    Component.translatable(
                        "message.martialarts.refinement_failed",
                        CraftPathData.get(refiner)
                            .refinementMastery()
                    )
                );
            level.playSound(
                (net.minecraft.world.entity.player.Player) null,
                forgePos,
                SoundEvents.FIRE_EXTINGUISH,
                SoundSource.BLOCKS,
                0.80F,
                0.70F
            );
            return residue;
        }

        // Score is mastery plus 18 per tier ordinal plus a random 0 to 60; e.g. EARTH (ordinal 2)
        // with mastery 30 and a roll of 25 gives 30 + 36 + 25 = 91, which falls in SUPERIOR.
        int score = mastery + recipe.tier()
            .ordinal()
            * 18 + level.getRandom()
                .nextInt(61);
        ArtifactQuality quality = score < 45 ? ArtifactQuality.CRUDE
            : score < 85 ? ArtifactQuality.REFINED
                : score < 125 ? ArtifactQuality.SUPERIOR
                    : ArtifactQuality.FLAWLESS;
        ItemStack sword = new ItemStack(ModItems.FLYING_SWORD.get());
        RefinedArtifactData.write(
            sword,
            recipe.tier(),
            quality,
            score,
            refiner == null ? "Anonymous Forge"
                : refiner.getGameProfile()
                    .name()
        );
        if (refiner != null)
            refiner.sendSystemMessage(
                Component.translatable(
                    "message.martialarts.refinement_success",
                    Component.translatable(
                        recipe.tier()
                            .translationKey()
                    ),
                    Component.translatable(quality.translationKey()),
                    CraftPathData.get(refiner)
                        .refinementMastery()
                )
            );
        level.playSound(
            (net.minecraft.world.entity.player.Player) null,
            forgePos,
            SoundEvents.AMETHYST_BLOCK_CHIME,
            SoundSource.BLOCKS,
            1.0F,
            1.35F
        );
        return sword;
    }
}
