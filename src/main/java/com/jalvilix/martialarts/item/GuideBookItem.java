/*
 * Opens the cultivation guide for a player by sending their client a payload from the server, with
 * a short cooldown between opens. Each instance carries a guide id that only chooses its tooltip
 * keys; the payload sent is the same single instance whatever the id.
 */
package com.jalvilix.martialarts.item;

import com.jalvilix.martialarts.network.Payloads;

import java.util.Objects;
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
import net.neoforged.neoforge.network.PacketDistributor;

public class GuideBookItem extends Item {
    private final String guideId;

    public GuideBookItem(Properties properties, String guideId) {
        super(properties);
        // The id is required because it is joined into translation keys in appendHoverText.
        this.guideId = Objects.requireNonNull(guideId, "guideId");
    }

    public final String guideId() {
        return guideId;
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResult.PASS;
        }

        ItemStack guide = player.getItemInHand(hand);
        // A stack still on cooldown returns FAIL and sends nothing.
        if (player.getCooldowns().isOnCooldown(guide)) {
            return InteractionResult.FAIL;
        }

        PacketDistributor.sendToPlayer(serverPlayer, Payloads.OpenCultivationGuidePayload.INSTANCE);
        // The cooldown is 10 ticks, half a second at the normal 20 ticks per second.
        player.getCooldowns().addCooldown(guide, 10);
        return InteractionResult.SUCCESS_SERVER;
    }

    @Override
    public void appendHoverText(
            ItemStack stack,
            TooltipContext context,
            TooltipDisplay display,
            Consumer<Component> adder,
            TooltipFlag flag
    ) {
        // Keys are "tooltip.martialarts." plus the guide id, with ".acquisition" appended for the
        // second grey line.
        adder.accept(Component.translatable("tooltip.martialarts." + guideId)
                .withStyle(ChatFormatting.AQUA));
        adder.accept(Component.translatable("tooltip.martialarts." + guideId + ".acquisition")
                .withStyle(ChatFormatting.GRAY));
    }
}
