/*
 * Turns an empty-hand use of the dummy into one training strike, on the server. It reads the
 * player's MartialData and refuses with a warning status if stamina is below the strike cost.
 * Otherwise it spends the stamina and adds body experience. On a level-up it recalculates stat
 * effects, then reports levels through TrainingFeedback. Last it syncs the data and plays a wooden
 * hit. The client answers SUCCESS without changing anything.
 */
package com.jalvilix.martialarts.block;

import com.jalvilix.martialarts.core.MartialData;
import com.jalvilix.martialarts.core.PlayerFeedback;
import com.jalvilix.martialarts.core.StatEffects;
import com.jalvilix.martialarts.core.TrainingFeedback;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * A wooden practice target. Each strike spends stamina and trains the body; level-ups are reported
 * through TrainingFeedback.
 */
public class TrainingDummyBlock extends Block {
    /**
     * The stamina taken per strike is also the minimum needed to strike. At exactly 5 the strike
     * goes through and leaves 0; at 4 it is refused.
     */
    private static final int STRIKE_STAMINA = 5;
    /**
     * Body experience added per strike, handed to MartialData.addXp.
     */
    private static final int STRIKE_BODY_XP = 2;

    public TrainingDummyBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        if (!(player instanceof ServerPlayer serverPlayer)) return InteractionResult.PASS;
        MartialData data = MartialData.get(serverPlayer);
        // A tired player strikes nothing and learns nothing.
        if (data.stamina < STRIKE_STAMINA) {
            PlayerFeedback.status(serverPlayer, PlayerFeedback.key("training", "dummy_stamina"),
                    PlayerFeedback.Priority.WARNING, Component.translatable("message.martialarts.no_stamina"));
            return InteractionResult.FAIL;
        }
        data.stamina -= STRIKE_STAMINA;
        // addXp returns how many levels were gained; 0 skips the stat recalculation but still
        // passes through TrainingFeedback.levelsGained.
        int levels = data.addXp(MartialData.Stat.BODY, STRIKE_BODY_XP);
        if (levels > 0) StatEffects.recalc(serverPlayer);
        TrainingFeedback.levelsGained(serverPlayer, data, MartialData.Stat.BODY, levels);
        // One sync after both changes carries the new stamina and experience to the client.
        MartialData.sync(serverPlayer);
        // A null player makes the sound go to every nearby listener, the striker included. The
        // pitch varies from 0.9 up to 1.1.
        level.playSound(null, pos, SoundEvents.WOOD_HIT, SoundSource.BLOCKS, 0.8F, 0.9F + level.getRandom().nextFloat() * 0.2F);
        return InteractionResult.SUCCESS_SERVER;
    }
}
