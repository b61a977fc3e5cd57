/*
 * Answers a right-click by scanning for formations near the player and reporting them. The server
 * checks a cooldown, asks FormationNetwork for snapshots within INSPECTION_RADIUS of the player's
 * block position, and sends system messages. Each message lists a formation's type, distance,
 * coordinates, effect radius and fuel. The client side only acknowledges the click, and the
 * tooltip states the same radius.
 */
package com.jalvilix.martialarts.item;

import com.jalvilix.martialarts.core.PlayerFeedback;
import com.jalvilix.martialarts.formation.FormationNetwork;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

public final class MeridianSurveyorItem extends Item {
    /**
     * Search radius in blocks, passed to inspectNearby and also shown in the empty message, the
     * report header and the first tooltip line, so changing it keeps all of that text in step.
     */
    public static final int INSPECTION_RADIUS = 24;
    public static final int MAX_REPORT_ROWS = 8;
    private static final PlayerFeedback.FeedbackKey COOLDOWN_FEEDBACK = PlayerFeedback.key("surveyor", "cooldown");

    public MeridianSurveyorItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // The client returns SUCCESS without querying anything; the scan and every message happen
        // only in the server-side call.
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        // Guards the casts to ServerLevel and ServerPlayer used below; any other level or player
        // type leaves the interaction unhandled with PASS.
        if (!(level instanceof ServerLevel) || !(player instanceof ServerPlayer sp)) {
            return InteractionResult.PASS;
        }
        ItemStack stack = player.getItemInHand(hand);
        if (player.getCooldowns().isOnCooldown(stack)) {
            PlayerFeedback.status(sp, COOLDOWN_FEEDBACK, PlayerFeedback.Priority.PROGRESS,
                Component.translatable("message.martialarts.surveyor_settling"));
            return InteractionResult.FAIL;
        }
        // The 200-tick cooldown (ten seconds at 20 ticks per second) starts before the scan, so a
        // use that finds nothing still spends it.
        player.getCooldowns().addCooldown(stack, 200);
        List<FormationNetwork.FormationSnapshot> snapshots = FormationNetwork.inspectNearby(
            (ServerLevel) level, sp, player.blockPosition(), INSPECTION_RADIUS);
        if (snapshots.isEmpty()) {
            PlayerFeedback.status(sp, PlayerFeedback.key("surveyor", "empty"), PlayerFeedback.Priority.PROGRESS,
                Component.translatable("message.martialarts.surveyor_empty", INSPECTION_RADIUS));
            return InteractionResult.SUCCESS_SERVER;
        }
        // The header counts every snapshot found, not only the rows printed below it.
        sp.sendSystemMessage(Component.translatable("message.martialarts.surveyor_header",
            snapshots.size(), INSPECTION_RADIUS).withStyle(ChatFormatting.AQUA));
        // Report at most MAX_REPORT_ROWS rows; the remainder is summarized below.
        snapshots.stream().limit(MAX_REPORT_ROWS).forEach(f -> {
            // Straight-line distance rounded to whole blocks, e.g. a distSqr of 50 gives √50 ≈
            // 7.07, shown as 7.
            int dist = (int) Math.round(Math.sqrt(f.pos().distSqr(player.blockPosition())));
            // A negative fuelTicks is reported as permanent; otherwise ticks become whole seconds
            // by integer division, e.g. 130 ticks shows as 6.
            Component fuel = f.fuelTicks() < 0
                ? Component.translatable("message.martialarts.surveyor_permanent")
                : Component.translatable("message.martialarts.surveyor_fuel", f.fuelTicks() / 20);
            sp.sendSystemMessage(Component.translatable("message.martialarts.surveyor_row",
                Component.translatable(f.type().translationKey()), dist,
                f.pos().getX(), f.pos().getY(), f.pos().getZ(), f.effectRadius(), fuel));
        });
        // With 11 snapshots, 8 rows are printed and this line reports the other 3.
        if (snapshots.size() > MAX_REPORT_ROWS) {
            sp.sendSystemMessage(Component.translatable("message.martialarts.surveyor_more",
                snapshots.size() - MAX_REPORT_ROWS));
        }
        return InteractionResult.SUCCESS_SERVER;
    }

    /**
     * The three tooltip lines are fixed text and ignore the stack, context and flag.
     */
    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> tooltip, TooltipFlag flag) {
        tooltip.accept(Component.translatable("tooltip.martialarts.meridian_surveyor_use", INSPECTION_RADIUS)
            .withStyle(ChatFormatting.AQUA));
        tooltip.accept(Component.translatable("tooltip.martialarts.meridian_surveyor_access")
            .withStyle(ChatFormatting.GRAY));
        tooltip.accept(Component.translatable("tooltip.martialarts.meridian_surveyor_limit")
            .withStyle(ChatFormatting.DARK_GRAY));
    }
}
