package com.jalvilix.martialarts.item;

import com.jalvilix.martialarts.core.MartialData;
import com.jalvilix.martialarts.network.Payloads;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The alchemist's record of pills discovered so far. It carries no state of its own; every read
 * sends the reader's current discoveries to the alchemist journal screen.
 */
public final class AlchemistsJournalItem extends Item {
    public AlchemistsJournalItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        if (!(player instanceof ServerPlayer serverPlayer)) return InteractionResult.PASS;
        // Sorted so the journal lists pills in a stable order; the payload caps the list itself.
        List<String> discovered = MartialData.get(serverPlayer).pillsDiscovered.stream().sorted().toList();
        PacketDistributor.sendToPlayer(serverPlayer, new Payloads.OpenAlchemistJournalPayload(discovered));
        // Half a second between reads keeps repeated clicks from flooding the client.
        player.getCooldowns().addCooldown(player.getItemInHand(hand), 10);
        return InteractionResult.SUCCESS_SERVER;
    }
}
