package com.jalvilix.martialarts.item;

import com.jalvilix.martialarts.formation.FormationStudyService;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;

/**
 * Blank rubbing paper. Pressed on a cultivation array core (handled by CultivationArrayBlock) or on
 * a void passage focus rune, it records a study of that formation in the player's notes.
 */
public final class FormationRubbingItem extends Item {
    public FormationRubbingItem(Properties properties) {
        super(properties);
    }

    /** Studies the formation at the clicked core or focus rune; FormationStudyService spends the paper. */
    public static InteractionResult recordAt(ServerPlayer player, ItemStack rubbing, BlockPos clicked) {
        return FormationStudyService.useRubbing(player, rubbing, clicked) ? InteractionResult.SUCCESS_SERVER : InteractionResult.FAIL;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        if (context.getLevel().isClientSide()) return InteractionResult.SUCCESS;
        if (!(context.getPlayer() instanceof ServerPlayer player)) return InteractionResult.PASS;
        return recordAt(player, context.getItemInHand(), context.getClickedPos());
    }
}
