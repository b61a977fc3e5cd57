package com.jalvilix.martialarts.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilix.martialarts.Host;
import com.jalvilix.martialarts.network.Payloads;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import org.junit.jupiter.api.Test;

class TechniqueTest {
    /** Dev, reset, with the style and the technique learnt and put in the first slot. */
    private static ServerPlayer learnInSlotOne(String style, Technique technique) {
        Host.run("/martialarts reset");
        Host.run("/martialarts style " + style);
        Host.run("/martialarts technique give " + technique.commandName());
        MartialData.get(Host.player()).assignSlot(0, technique);
        return Host.player();
    }

    @Test
    void blinkStepStopsShortOfAWallInItsPath() {
        ServerPlayer player = learnInSlotOne("void", Technique.BLINK_STEP);
        for (int y = 63; y <= 66; y++) Host.level().setBlockAndUpdate(new BlockPos(7800, y, 7805), Blocks.STONE.defaultBlockState());
        player.snapTo(7800.5, 64, 7800.5, 0, 0);
        ClientPacketDistributor.sendToServer(new Payloads.UseTechniquePayload(0));
        Host.run("tick 1");
        // The aim meets the wall's face at z 7805 and the blink lands 0.8 blocks before it, not 9 blocks out.
        assertEquals(7804.2D, player.getZ(), 1e-6);
    }

    @Test
    void aQiFireballFliesIntoTheMobAheadAndHitsIt() {
        ServerPlayer player = learnInSlotOne("dragon", Technique.CHI_FIREBALL);
        player.snapTo(7900.5, 64, 7900.5, 0, 0);
        // Eight blocks ahead: only a fireball that speeds up along its heading gets there within 40 ticks.
        LivingEntity cow = Host.spawn(() -> EntityTypes.COW, 7900.5, 64, 7908.5);
        // Past the global recovery after any technique used just before.
        Host.run("tick 10");
        ClientPacketDistributor.sendToServer(new Payloads.UseTechniquePayload(0));
        Host.run("tick 40");
        assertTrue(cow.getHealth() < cow.getMaxHealth());
        cow.discard();
    }
}
