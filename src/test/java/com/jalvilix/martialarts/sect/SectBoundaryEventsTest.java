/*
 * Checks that a sect's territory guard cancels block breaking by non-members and tells them why on
 * the action bar, while the master's break of the same block goes through.
 */
package com.jalvilix.martialarts.sect;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilix.martialarts.Host;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import org.junit.jupiter.api.Test;

class SectBoundaryEventsTest {
    @Test
    void onlyMembersMayBreakBlocksInsideTheSectTerritory() {
        BlockPos core = new BlockPos(5700, 64, 5700);
        ServerPlayer master = SectCommandsTest.freshDev(core.east(2));
        SectCommandsTest.buildFoundation(core);
        // 81 essence is the founding fee that SectCommandsTest shows the create command charges.
        SectCommandsTest.giveEssence(master, 81);
        Host.run("/sect create Border Pines");
        ServerPlayer stranger = SectCommandsTest.freeOther("BorderStranger");
        // Three blocks south of the foundation core, well inside the new sect's territory.
        BlockPos wall = core.south(3);
        Host.level().setBlockAndUpdate(wall, Blocks.STONE.defaultBlockState());

        String out = Host.capture(() -> {
            assertTrue(NeoForge.EVENT_BUS.post(
                    new BreakBlockEvent(Host.level(), wall, Blocks.STONE.defaultBlockState(), stranger)).isCanceled());
            // The tick is inside the capture so the action-bar message sent after the cancelled
            // event is recorded.
            Host.run("tick 1");
        });
        assertTrue(out.contains("[to BorderStranger (action bar)] Border Pines boundary"), out);
        assertFalse(NeoForge.EVENT_BUS.post(
                new BreakBlockEvent(Host.level(), wall, Blocks.STONE.defaultBlockState(), master)).isCanceled());
        // Disbands the sect because this class has no cleanup hook, and the sect data and Dev are
        // shared with other tests.
        SectData.get(Host.server()).disband(master.getUUID());
    }
}
