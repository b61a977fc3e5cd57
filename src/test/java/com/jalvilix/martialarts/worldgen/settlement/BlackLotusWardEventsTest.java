package com.jalvilix.martialarts.worldgen.settlement;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilix.martialarts.Host;
import com.jalvilix.martialarts.core.PlayerFeedback;
import com.jalvilix.martialarts.worldgen.reclaim.StructureReclaimData;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class BlackLotusWardEventsTest {
    @Test
    void onlyTheHallsWardEyeIsShieldedFromBreaking() {
        BlockPos center = new BlockPos(5900, 64, 5600);
        MarketWardEventsTest.putWardSite(StructureReclaimData.BLACK_LOTUS_WARD_STRUCTURE, "t5-black-lotus", center);
        ServerPlayer player = Host.player();
        // No status message another test left queued may crowd out the ward's warning.
        PlayerFeedback.clear(player);
        player.teleportTo(center.getX() + 10, center.getY(), center.getZ());
        String out = Host.capture(() -> {
            assertTrue(MarketWardEventsTest.breakRefused(player, center.above(2).east(3)));
            Host.run("tick 1");
        });
        assertTrue(out.contains("[to Dev (action bar)] message.martialarts.black_lotus_ward_seal_protected"), out);
        assertFalse(MarketWardEventsTest.breakRefused(player, center.above(2).east(12)));
        // Out of the ward's band, so the next test's ticks do not punish Dev as a trespasser.
        player.teleportTo(center.getX() + 100, center.getY(), center.getZ());
    }
}
