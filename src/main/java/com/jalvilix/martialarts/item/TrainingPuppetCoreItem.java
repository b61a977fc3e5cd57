package com.jalvilix.martialarts.item;

import com.jalvilix.martialarts.core.Puppetry;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

/**
 * The control core of a cultivation puppet. Used in the air it summons the puppet or toggles it
 * between following and holding; sneak-used it recalls the puppet. Used on a block it gives the
 * order that block calls for (mine a marked ore, tend a garden, keep a formation) or else posts the
 * puppet there to guard; sneak-used on a block it summons a new puppet there.
 */
public final class TrainingPuppetCoreItem extends Item {
    public TrainingPuppetCoreItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        if (!(player instanceof ServerPlayer serverPlayer)) return InteractionResult.PASS;
        Puppetry.useCore(serverPlayer, null, player.isShiftKeyDown(), player.getItemInHand(hand));
        return InteractionResult.SUCCESS_SERVER;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        if (context.getLevel().isClientSide()) return InteractionResult.SUCCESS;
        if (!(context.getPlayer() instanceof ServerPlayer player)) return InteractionResult.PASS;
        ItemStack core = context.getItemInHand();
        BlockPos clicked = context.getClickedPos();
        // The seed for a gardening order is the one held in the other hand.
        ItemStack seed = player.getItemInHand(context.getHand() == InteractionHand.MAIN_HAND
                ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND);
        if (!player.isShiftKeyDown()
                && (Puppetry.tryAssignMiningOrder(player, clicked, core)
                || Puppetry.tryAssignGardeningOrder(player, clicked, core, seed)
                || Puppetry.tryToggleFormationCustodianOrder(player, clicked, core))) {
            return InteractionResult.SUCCESS_SERVER;
        }
        // The puppet stands on the clicked face, not inside the clicked block.
        Puppetry.useCore(player, clicked.relative(context.getClickedFace()), player.isShiftKeyDown(), core);
        return InteractionResult.SUCCESS_SERVER;
    }
}
