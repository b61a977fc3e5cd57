/*
 * Posts block-break events at a sect foundation core formed by Dev. The event is cancelled for
 * another player, who gets an action-bar message that the formation is protected, naming Dev. The
 * same break by Dev is not cancelled.
 */
package com.jalvilix.martialarts.formation;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilix.martialarts.Host;
import com.jalvilix.martialarts.block.entity.CultivationArrayBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import org.junit.jupiter.api.Test;

class FormationSecurityEventsTest {
    @Test
    void onlyTheFormationsManagerMayBreakASecurityCore() {
        Host.run("/martialarts reset");
        BlockPos corePos = new BlockPos(5400, 64, 5850);
        // Dev stands two blocks east of the core while the formation is built and formed.
        Host.player().teleportTo(corePos.getX() + 2, corePos.getY(), corePos.getZ());
        CultivationArrayBlockEntity core = FormationSites.formed(corePos, FormationType.SECT_FOUNDATION);
        assertTrue(core.isActive(), "the foundation did not form");
        ServerPlayer stranger = Host.otherPlayer("CoreBreaker");

        String out = Host.capture(() -> {
            assertTrue(NeoForge.EVENT_BUS.post(new BreakBlockEvent(Host.level(), corePos,
                    Host.level().getBlockState(corePos), stranger)).isCanceled());
            // A tick is run inside the capture so that messages sent during that tick are caught
            // too.
            Host.run("tick 1");
        });
        // Only the text up to Dev is matched, so any further message arguments are left unchecked.
        assertTrue(out.contains("[to CoreBreaker (action bar)] message.martialarts.feedback.formation.protected(Dev"), out);
        assertFalse(NeoForge.EVENT_BUS.post(new BreakBlockEvent(Host.level(), corePos,
                Host.level().getBlockState(corePos), Host.player())).isCanceled());
        Host.run("/martialarts reset");
    }
}
