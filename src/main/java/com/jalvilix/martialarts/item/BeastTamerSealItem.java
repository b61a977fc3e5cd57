package com.jalvilix.martialarts.item;

import com.jalvilix.martialarts.beasttaming.BeastTamingService;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The beast tamer's seal. Used on a spirit beast it tames, tends or commands it (BeastTamingService,
 * with an offering in the other hand); used in the air it opens the beast keeper's ledger.
 */
public final class BeastTamerSealItem extends Item {
    public BeastTamerSealItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        if (player.level().isClientSide()) return InteractionResult.SUCCESS;
        if (!(player instanceof ServerPlayer serverPlayer)) return InteractionResult.PASS;
        return BeastTamingService.useSeal(serverPlayer, target, hand);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        if (!(player instanceof ServerPlayer serverPlayer)) return InteractionResult.PASS;
        BeastTamingService.openJournal(serverPlayer);
        return InteractionResult.SUCCESS_SERVER;
    }
}
