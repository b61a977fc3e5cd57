package com.jalvilix.martialarts.item;

import com.jalvilix.martialarts.forestry.SpiritualPlanterService;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;

/**
 * The spiritual planter's knife. Held in the off hand while a spirit tree is harvested it takes a
 * cutting; sneak-used on spiritual soil it roots off-hand cuttings into a sapling.
 */
public final class SpiritGraftingKnifeItem extends Item {
    public SpiritGraftingKnifeItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        if (!(context.getLevel() instanceof ServerLevel level) || !(context.getPlayer() instanceof ServerPlayer player)) {
            return InteractionResult.PASS;
        }
        // PASS unless the knife is sneak-used on spiritual soil; refusals are FAIL with feedback.
        return SpiritualPlanterService.rootSapling(player, level, context.getClickedPos());
    }
}
