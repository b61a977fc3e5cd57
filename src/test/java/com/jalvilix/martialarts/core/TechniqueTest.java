package com.jalvilix.martialarts.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalvilix.martialarts.Host;
import com.jalvilix.martialarts.network.Payloads;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import org.junit.jupiter.api.Test;

class TechniqueTest {
    @Test
    void blinkStepStopsShortOfAWallInItsPath() {
        Host.run("/martialarts reset");
        Host.run("/martialarts style void");
        Host.run("/martialarts technique give blink_step");
        ServerPlayer player = Host.player();
        MartialData.get(player).assignSlot(0, Technique.BLINK_STEP);
        for (int y = 63; y <= 66; y++) Host.level().setBlockAndUpdate(new BlockPos(7800, y, 7805), Blocks.STONE.defaultBlockState());
        player.snapTo(7800.5, 64, 7800.5, 0, 0);
        ClientPacketDistributor.sendToServer(new Payloads.UseTechniquePayload(0));
        Host.run("tick 1");
        // The aim meets the wall's face at z 7805 and the blink lands 0.8 blocks before it, not 9 blocks out.
        assertEquals(7804.2D, player.getZ(), 1e-6);
    }
}
