package com.jalvilix.martialarts.item;

import com.jalvilix.martialarts.core.VeinMastery;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

/**
 * Vein seeker. Used on an ore it attunes to that ore (samples kept in VeinResonanceData); used in
 * the air it surveys for the active sample, and sneak-used it switches to the next sample.
 */
public final class VeinSeekerItem extends Item {
    public VeinSeekerItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        if (context.getLevel().isClientSide()) return InteractionResult.SUCCESS;
        if (!(context.getPlayer() instanceof ServerPlayer player)) return InteractionResult.PASS;
        return VeinMastery.sample(player, context.getItemInHand(), context.getClickedPos())
                ? InteractionResult.SUCCESS_SERVER : InteractionResult.FAIL;
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        if (!(player instanceof ServerPlayer serverPlayer)) return InteractionResult.PASS;
        ItemStack seeker = player.getItemInHand(hand);
        boolean done = player.isShiftKeyDown()
                ? VeinMastery.selectNextSample(serverPlayer, seeker)
                : VeinMastery.survey(serverPlayer, seeker);
        return done ? InteractionResult.SUCCESS_SERVER : InteractionResult.FAIL;
    }
}
