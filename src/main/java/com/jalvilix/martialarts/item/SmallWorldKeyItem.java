/*
 * Handles a key item bound to one SmallWorldType. Inside a small world of the key's own type,
 * using it sends the player back out. Clicked on a block anywhere else, it starts a channel
 * through SmallWorldService at that spot. useOn (block clicks) and use (air clicks) share the
 * in-world branch, but only useOn can start a channel.
 */
package com.jalvilix.martialarts.item;

import com.jalvilix.martialarts.core.PlayerFeedback;
import com.jalvilix.martialarts.worldgen.smallworld.SmallWorldService;
import com.jalvilix.martialarts.worldgen.smallworld.SmallWorldType;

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
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

public final class SmallWorldKeyItem extends Item {
    /**
     * Set once at construction; it decides which small world the key may return from and which one
     * a channel targets, and supplies the id and translation key for messages and tooltips.
     */
    private final SmallWorldType type;

    public SmallWorldKeyItem(SmallWorldType type, Properties properties) {
        super(properties);
        this.type = type;
    }

    public SmallWorldType type() {
        return type;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        Player player = context.getPlayer();
        // A block use with no player passes, because every later branch needs a ServerPlayer to
        // send feedback to.
        if (player == null) {
            return InteractionResult.PASS;
        }
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResult.FAIL;
        }
        // Inside any small world the key only leads back out, so a block click there never starts
        // a new channel.
        if (SmallWorldType.isSmallWorld(level.dimension())) {
            // If the dimension counts as a small world but forDimension finds no type, null is
            // compared with the key's type and the key is treated as the wrong one.
            if (SmallWorldType.forDimension(level.dimension()).orElse(null) != type) {
                PlayerFeedback.status(
                        serverPlayer,
                        PlayerFeedback.key("small_world_key", "wrong_key"),
                        PlayerFeedback.Priority.WARNING,
                        Component.translatable("message.martialarts.small_world_wrong_key")
                );
                return InteractionResult.FAIL;
            }
            // Only the boolean that returnPlayer gives back decides between server success and
            // failure.
            boolean returned = SmallWorldService.returnPlayer(serverPlayer, true);
            return returned ? InteractionResult.SUCCESS_SERVER : InteractionResult.FAIL;
        }

        // The service gets the clicked block position and the exact held stack, so the channel
        // works from where and with what the key was used.
        boolean channeled = SmallWorldService.beginChannel(
                serverPlayer,
                type,
                context.getClickedPos(),
                context.getItemInHand()
        );
        return channeled ? InteractionResult.SUCCESS_SERVER : InteractionResult.FAIL;
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResult.FAIL;
        }
        // Mirrors the in-world branch of useOn, so the key returns the player whether it is used
        // on a block or in the air.
        if (SmallWorldType.isSmallWorld(level.dimension())) {
            if (SmallWorldType.forDimension(level.dimension()).orElse(null) != type) {
                PlayerFeedback.status(
                        serverPlayer,
                        PlayerFeedback.key("small_world_key", "wrong_key"),
                        PlayerFeedback.Priority.WARNING,
                        Component.translatable("message.martialarts.small_world_wrong_key")
                );
                return InteractionResult.FAIL;
            }
            boolean returned = SmallWorldService.returnPlayer(serverPlayer, true);
            return returned ? InteractionResult.SUCCESS_SERVER : InteractionResult.FAIL;
        }

        // Outside a small world an air click starts nothing; unlike the wrong-key warning, this
        // status call also passes type.id() with the feedback key.
        PlayerFeedback.status(
                serverPlayer,
                PlayerFeedback.key("small_world_key", "use_at_ritual"),
                type.id(),
                PlayerFeedback.Priority.WARNING,
                Component.translatable("message.martialarts.small_world_use_at_ritual", Component.translatable(type.translationKey()))
        );
        return InteractionResult.FAIL;
    }

    @Override
    public void appendHoverText(
            ItemStack stack,
            TooltipContext context,
            TooltipDisplay tooltipDisplay,
            Consumer<Component> adder,
            TooltipFlag flag
    ) {
        adder.accept(Component.translatable("tooltip.martialarts.small_world_key.destination",
                Component.translatable(type.translationKey())).withStyle(ChatFormatting.GOLD));
        adder.accept(Component.translatable("tooltip.martialarts.small_world_key.channel", 3, 4)
                .withStyle(ChatFormatting.GRAY));
        // The ritual line's key is built from type.id(), so each small world type needs its own
        // tooltip entry.
        adder.accept(Component.translatable("tooltip.martialarts.small_world_key.ritual." + type.id())
                .withStyle(ChatFormatting.DARK_AQUA));
        adder.accept(Component.translatable("tooltip.martialarts.small_world_key.return")
                .withStyle(ChatFormatting.DARK_GRAY));
    }
}
