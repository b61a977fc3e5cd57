/*
 * Atlas item that opens the cultivation map screen on the client and, on the server, passes the
 * markers stored on the stack to CultivationMapService.importLegacy and then sends the player a
 * map snapshot. Clicks in the air and on blocks both route through openOrImport, which branches on
 * the side of the player's level. The tooltip shows how many markers the stack holds.
 */
package com.jalvilix.martialarts.item;

import com.jalvilix.martialarts.client.screen.CultivationMapScreen;
import com.jalvilix.martialarts.worldgen.map.CultivationMapService;

import java.util.List;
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

/** Opens the cultivation map on the client and imports legacy atlas markers on the server. */
public final class CultivatorSectAtlasItem extends Item {
    public CultivatorSectAtlasItem(Properties properties) { super(properties); }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        openOrImport(player, player.getItemInHand(hand));
        // Returns the same result on each side as useOn, so both kinds of click behave alike.
        return level.isClientSide() ? InteractionResult.SUCCESS : InteractionResult.SUCCESS_SERVER;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Player player = context.getPlayer();
        // Block clicks with no player attached are passed on untouched.
        if (player == null) return InteractionResult.PASS;
        openOrImport(player, context.getItemInHand());
        return context.getLevel().isClientSide() ? InteractionResult.SUCCESS : InteractionResult.SUCCESS_SERVER;
    }

    private static void openOrImport(Player player, ItemStack atlas) {
        // The client only opens the screen; reading and importing markers happen on the server.
        if (player.level().isClientSide()) {
            CultivationMapScreen.open();
            return;
        }
        if (!(player instanceof ServerPlayer serverPlayer)) return;
        // read caps the list at 64 markers and fills defaults for malformed fields.
        List<CultivatorAtlasData.Marker> markers = CultivatorAtlasData.read(atlas);
        CultivationMapService.importLegacy(serverPlayer, markers);
        CultivationMapService.sendSnapshot(serverPlayer, true);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
            Consumer<Component> adder, TooltipFlag flag) {
        // Counts the markers stored on the stack for the legacy-count line.
        int markers = CultivatorAtlasData.read(stack).size();
        adder.accept(Component.translatable("tooltip.martialarts.cultivator_atlas_legacy", markers)
                .withStyle(ChatFormatting.AQUA));
        adder.accept(Component.translatable("tooltip.martialarts.cultivator_atlas_import")
                .withStyle(ChatFormatting.GRAY));
    }
}
