/*
 * A talisman whose stored identity is read through StarfoldChildIdentity and acted on through
 * StarfoldService. Using it on the server asks the service to open the child and fails when the
 * service declines. While a player carries it, the service refreshes the child mirror once every
 * 20 player ticks. The tooltip shows a blank, malformed or detailed identity, and the item glints
 * when a bearer is recorded.
 */
package com.jalvilix.martialarts.item;

import com.jalvilix.martialarts.artifact.StarfoldChildIdentity;
import com.jalvilix.martialarts.artifact.StarfoldService;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

public final class ReturningStarTalismanItem extends Item {
    public ReturningStarTalismanItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResult.PASS;
        }
        // FAIL is returned when openChild reports false, so a refused open is not shown as a
        // success.
        return StarfoldService.openChild(serverPlayer, player.getItemInHand(hand))
                ? InteractionResult.SUCCESS_SERVER : InteractionResult.FAIL;
    }

    @Override
    public void inventoryTick(ItemStack stack, ServerLevel level, Entity entity, @Nullable EquipmentSlot slot) {
        super.inventoryTick(stack, level, entity, slot);
        // Only players trigger a refresh, throttled by the player's tick count to once per 20
        // ticks.
        if (entity instanceof ServerPlayer player && player.tickCount % 20 == 0) {
            StarfoldService.refreshChildMirror(player, stack);
        }
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> builder, TooltipFlag flag) {
        // Three cases: no identity data shows blank, data that does not parse shows malformed, and
        // anything else shows the full details.
        StarfoldChildIdentity.ReadResult result = StarfoldChildIdentity.read(stack);
        if (!result.present()) {
            builder.accept(Component.translatable("tooltip.martialarts.returning_star.blank")
                    .withStyle(ChatFormatting.DARK_RED));
        } else if (result.identity().isEmpty()) {
            builder.accept(Component.translatable("tooltip.martialarts.returning_star.malformed")
                    .withStyle(ChatFormatting.RED));
        } else {
            StarfoldChildIdentity identity = result.identity().get();
            builder.accept(Component.translatable("tooltip.martialarts.returning_star.mother",
                    identity.motherOwnerName()).withStyle(ChatFormatting.GOLD));
            builder.accept(Component.translatable("tooltip.martialarts.returning_star.generation",
                    identity.slotIndex() + 1, identity.generation()).withStyle(ChatFormatting.LIGHT_PURPLE));
            builder.accept(Component.translatable("tooltip.martialarts.returning_star.bearer",
                    identity.bearerName()).withStyle(identity.bearerId().isPresent()
                    ? ChatFormatting.AQUA : ChatFormatting.GRAY));
            builder.accept(Component.translatable(identity.arrivalConsent()
                            ? "tooltip.martialarts.returning_star.consent_on"
                            : "tooltip.martialarts.returning_star.consent_off")
                    .withStyle(identity.arrivalConsent() ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY));
            builder.accept(Component.translatable(identity.groupArrivalConsent()
                            ? "tooltip.martialarts.returning_star.group_consent_on"
                            : "tooltip.martialarts.returning_star.group_consent_off")
                    .withStyle(identity.groupArrivalConsent() ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY));
        }
        builder.accept(Component.translatable("tooltip.martialarts.returning_star.control")
                .withStyle(ChatFormatting.GRAY));
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        // A blank or malformed identity maps to false here, so only the base foil rule can make
        // such a stack glint.
        return StarfoldChildIdentity.read(stack).identity()
                .map(identity -> identity.bearerId().isPresent()).orElse(false) || super.isFoil(stack);
    }
}
