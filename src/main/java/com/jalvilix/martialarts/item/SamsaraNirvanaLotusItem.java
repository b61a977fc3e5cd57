package com.jalvilix.martialarts.item;

import com.jalvilix.martialarts.artifact.LegendaryArtifactItem;
import com.jalvilix.martialarts.artifact.LegendaryArtifactType;
import com.jalvilix.martialarts.core.LegendaryArtifactRuntime;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * Legendary artifact: the Samsara Nirvana Lotus. Its rebirth triggers on its own from lethal
 * damage; using it reports whether the lotus is ready. Binding and validation come from
 * LegendaryArtifactItem; the action itself runs in LegendaryArtifactRuntime.
 */
public final class SamsaraNirvanaLotusItem extends LegendaryArtifactItem {
    public SamsaraNirvanaLotusItem(LegendaryArtifactType type, Properties properties) {
        super(type, properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        if (!(player instanceof ServerPlayer serverPlayer)) return InteractionResult.PASS;
        return LegendaryArtifactRuntime.useLotus(serverPlayer, player.getItemInHand(hand))
                ? InteractionResult.SUCCESS_SERVER : InteractionResult.FAIL;
    }
}
