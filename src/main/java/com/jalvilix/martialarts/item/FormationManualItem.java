/*
 * Opens the formation gallery when the manual is used. On the server the player is handed to
 * FormationStudyService.openManual; the client only reports success.
 */
package com.jalvilix.martialarts.item;

import com.jalvilix.martialarts.formation.FormationStudyService;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

/** The formation manual: reading it opens the formation gallery on the reader's guide formation. */
public final class FormationManualItem extends Item {
    public FormationManualItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // The client returns SUCCESS without opening anything; the gallery opens from the server
        // call.
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        if (!(player instanceof ServerPlayer serverPlayer)) return InteractionResult.PASS;
        FormationStudyService.openManual(serverPlayer);
        // The manual is neither consumed nor given a cooldown.
        return InteractionResult.SUCCESS_SERVER;
    }
}
