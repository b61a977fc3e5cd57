/*
 * Walks one sect through the posting and claiming rules of SectQuestService and checks each result
 * code. The founder posts a hunt at the seat, then a plain member, the poster, a non-member and
 * the claimant try posting or claiming. Kicking the claimant, leaving the seat and disbanding then
 * show how the claim, the seat rule and the quest itself follow changes to the sect.
 */
package com.jalvilix.martialarts.sect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilix.martialarts.Host;
import com.jalvilix.martialarts.sect.SectQuestData.ObjectiveType;
import com.jalvilix.martialarts.sect.SectQuestService.ResultCode;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class SectQuestServiceTest {
    @Test
    void rankedMembersPostAtTheSeatAndOnlyOtherMembersClaim() {
        BlockPos core = new BlockPos(2800, 64, 0);
        ServerPlayer dev = SectCommandsTest.freshDev(core.east(2));
        ServerPlayer ana = SectCommandsTest.freeOther("Ana");
        ServerPlayer bo = SectCommandsTest.freeOther("Bo");
        SectCommandsTest.buildFoundation(core);
        SectCommandsTest.giveEssence(dev, 91);
        Host.run("/sect create Hunter Lodge");
        Host.run("/sect contribute 10");
        SectData sects = SectData.get(Host.server());
        sects.invite(dev.getUUID(), ana.getUUID(), "Ana", 0L);
        // Ana joins as an ordinary member, while Bo never joins, which gives one member and one
        // outsider to test claims with.
        sects.accept(ana.getUUID(), "Ana", "Hunter Lodge", 0L);

        SectQuestService.Result posted = SectQuestService.post(dev, ObjectiveType.HUNT, "martialarts:dire_wolf", 8, 0);
        // The code's name becomes the failure message, so a refused post reports its reason.
        assertTrue(posted.success(), posted.code().name());
        assertEquals(8, sects.membership(dev.getUUID()).orElseThrow().contribution());
        UUID quest = posted.questId().orElseThrow();
        // Ana belongs to the sect but lacks the rank posting needs, so the same request is refused
        // as NO_PERMISSION.
        assertEquals(ResultCode.NO_PERMISSION, SectQuestService.post(ana, ObjectiveType.HUNT, "martialarts:dire_wolf", 1, 0).code());
        // A player cannot be a hunt target, and this is refused as INVALID_TARGET even for the
        // founder.
        assertEquals(ResultCode.INVALID_TARGET, SectQuestService.post(dev, ObjectiveType.HUNT, "minecraft:player", 1, 0).code());
        // The poster may not claim their own quest, and Bo is refused because he never joined.
        assertEquals(ResultCode.SELF_CLAIM, SectQuestService.accept(dev, quest).code());
        assertEquals(ResultCode.NOT_MEMBER, SectQuestService.accept(bo, quest).code());
        assertEquals(ResultCode.OK, SectQuestService.accept(ana, quest).code());
        // A second claim by the current holder gives ALREADY_CLAIMED rather than OK.
        assertEquals(ResultCode.ALREADY_CLAIMED, SectQuestService.accept(ana, quest).code());

        Host.run("/sect kick Ana");
        // Kicking Ana releases her claim, while the quest itself stays posted.
        assertFalse(SectQuestData.get(Host.server()).quest(quest).orElseThrow().claimed());
        // 30.5 blocks east of the core is outside the seat, so even the founder gets SEAT_REQUIRED
        // there.
        dev.teleportTo(core.getX() + 30.5, core.getY(), core.getZ());
        assertEquals(ResultCode.SEAT_REQUIRED, SectQuestService.post(dev, ObjectiveType.HUNT, "martialarts:dire_wolf", 1, 0).code());
        Host.run("/sect disband confirm");
        // Disbanding the sect deletes its quests along with it.
        assertTrue(SectQuestData.get(Host.server()).quest(quest).isEmpty());
    }
}
