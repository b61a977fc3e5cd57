/*
 * Item that toggles flying-sword flight for a server player through FlyingSwordFlight.toggle,
 * limited by a 20-tick item cooldown. Its tooltip and enchantment glint both come from
 * RefinedArtifactData.view, which gives the stack's tier, quality and crafter. The cost line shows
 * FlyingSwordFlight.baseDrainInterval for that view.
 */
package com.jalvilix.martialarts.item;

import com.jalvilix.martialarts.artifact.ArtifactQuality;
import com.jalvilix.martialarts.artifact.FlyingSwordFlight;
import com.jalvilix.martialarts.artifact.RefinedArtifactData;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

/** Refined flying sword; using it toggles sword flight behind a short cooldown. */
public final class FlyingSwordItem extends Item {
    public FlyingSwordItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // The client only reports success; the cooldown and the toggle run on the server.
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        if (!(player instanceof ServerPlayer serverPlayer)) return InteractionResult.PASS;
        ItemStack stack = player.getItemInHand(hand);
        // The cooldown is set before toggling, so turning flight on and turning it off both start
        // the 20-tick wait.
        if (serverPlayer.getCooldowns().isOnCooldown(stack)) return InteractionResult.FAIL;
        serverPlayer.getCooldowns().addCooldown(stack, 20);
        FlyingSwordFlight.toggle(serverPlayer, stack);
        return InteractionResult.SUCCESS_SERVER;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
            Consumer<Component> adder, TooltipFlag flag) {
        RefinedArtifactData.View view = RefinedArtifactData.view(stack);
        // The grade line names tier and quality and is colored by the quality's own color.
        adder.accept(Component.translatable("tooltip.martialarts.refined_artifact_grade",
                Component.translatable(view.tier().translationKey()),
                Component.translatable(view.quality().translationKey()))
                .withStyle(view.quality().color()));
        adder.accept(Component.translatable("tooltip.martialarts.flying_sword_use")
                .withStyle(ChatFormatting.AQUA));
        // The cost number is computed from this stack's view, so it can differ between stacks.
        adder.accept(Component.translatable("tooltip.martialarts.flying_sword_cost",
                FlyingSwordFlight.baseDrainInterval(view)).withStyle(ChatFormatting.GRAY));
        adder.accept(Component.translatable("tooltip.martialarts.flying_sword_safety")
                .withStyle(ChatFormatting.DARK_GRAY));
        // The crafter line is left out when the crafter reads "Unknown" or "Unrecorded".
        if (!"Unknown".equals(view.crafter()) && !"Unrecorded".equals(view.crafter())) {
            adder.accept(Component.translatable("tooltip.martialarts.refined_by", view.crafter())
                    .withStyle(ChatFormatting.DARK_GRAY));
        }
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        // Glints for SUPERIOR and any quality declared after it, since this compares enum
        // ordinals; other stacks fall back to the default glint rule.
        return RefinedArtifactData.view(stack).quality().ordinal()
                >= ArtifactQuality.SUPERIOR.ordinal() || super.isFoil(stack);
    }
}
