package com.jalvilix.martialarts.item;

import com.jalvilix.martialarts.core.DemonicCultivation;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

/**
 * The forbidden blood scripture. Reading it initiates the reader into the demonic path; the
 * scripture is spent only when DemonicCultivation accepts the initiation.
 */
public final class DemonicScriptureItem extends Item {
    public DemonicScriptureItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        if (!(player instanceof ServerPlayer serverPlayer)) return InteractionResult.PASS;
        // initiate sends its own refusal messages.
        if (!DemonicCultivation.initiate(serverPlayer)) return InteractionResult.FAIL;
        player.getItemInHand(hand).consume(1, player);
        return InteractionResult.SUCCESS_SERVER;
    }
}
