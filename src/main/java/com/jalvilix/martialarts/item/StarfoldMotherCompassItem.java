/*
 * Turns a use of this legendary artifact into a call to StarfoldService.openMother with the held
 * stack, and supplies the artifact's own tooltip lines. Construction passes the artifact type on
 * to LegendaryArtifactItem.
 */
package com.jalvilix.martialarts.item;

import com.jalvilix.martialarts.artifact.LegendaryArtifactItem;
import com.jalvilix.martialarts.artifact.LegendaryArtifactType;
import com.jalvilix.martialarts.artifact.StarfoldService;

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

public final class StarfoldMotherCompassItem extends LegendaryArtifactItem {
    public StarfoldMotherCompassItem(LegendaryArtifactType type, Properties properties) {
        super(type, properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // The client reports success at once; whether the compass actually opens is decided on the
        // server.
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        // A server-side player that is not a ServerPlayer passes rather than fails, leaving the
        // use to other handling.
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResult.PASS;
        }
        // The stack from the used hand is passed, so the service acts on the compass that was
        // actually used.
        boolean opened = StarfoldService.openMother(serverPlayer, player.getItemInHand(hand));
        // Only the boolean from the service picks between server success and failure.
        return opened ? InteractionResult.SUCCESS_SERVER : InteractionResult.FAIL;
    }

    /**
     * Fills the artifact tooltip hook with fixed lines in a set order: lore, four realm lines (the
     * first in aqua, the rest in dark aqua) and a gray control hint.
     */
    @Override
    protected void appendArtifactTooltip(
            ItemStack stack,
            Item.TooltipContext context,
            TooltipDisplay tooltipDisplay,
            Consumer<Component> adder,
            TooltipFlag tooltipFlag
    ) {
        adder.accept(Component.translatable("tooltip.martialarts.starfold_mother.lore")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        adder.accept(Component.translatable("tooltip.martialarts.starfold_mother.realm1")
                .withStyle(ChatFormatting.AQUA));
        adder.accept(Component.translatable("tooltip.martialarts.starfold_mother.realm2")
                .withStyle(ChatFormatting.DARK_AQUA));
        adder.accept(Component.translatable("tooltip.martialarts.starfold_mother.realm3")
                .withStyle(ChatFormatting.DARK_AQUA));
        adder.accept(Component.translatable("tooltip.martialarts.starfold_mother.realm4")
                .withStyle(ChatFormatting.DARK_AQUA));
        adder.accept(Component.translatable("tooltip.martialarts.starfold_mother.control")
                .withStyle(ChatFormatting.GRAY));
    }
}
