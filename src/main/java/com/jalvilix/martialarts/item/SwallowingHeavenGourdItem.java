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
 * Legendary artifact: the Swallowing Heaven Gourd. Using it opens its absorbing stance; sneak-using
 * releases the stored charge. Binding and validation come from LegendaryArtifactItem; the action
 * itself runs in LegendaryArtifactRuntime.
 */
public final class SwallowingHeavenGourdItem extends LegendaryArtifactItem {
    public SwallowingHeavenGourdItem(LegendaryArtifactType type, Properties properties) {
        super(type, properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        if (!(player instanceof ServerPlayer serverPlayer)) return InteractionResult.PASS;
        return LegendaryArtifactRuntime.useGourd(serverPlayer, player.getItemInHand(hand))
                ? InteractionResult.SUCCESS_SERVER : InteractionResult.FAIL;
    }
}
