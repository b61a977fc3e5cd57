/*
 * Killing a mob of the hunted kind advances a claimed HUNT quest by one. The sect is founded
 * through commands at a built foundation, a second player joins through SectData directly, and the
 * master posts a three-zombie hunt that the hunter claims before the kill.
 */
package com.jalvilix.martialarts.sect;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalvilix.martialarts.Host;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import org.junit.jupiter.api.Test;

class SectQuestEventsTest {
    @Test
    void aClaimantsKillOfTheHuntedKindAdvancesTheSectQuest() {
        BlockPos core = new BlockPos(5700, 64, 5800);
        // The master stands two blocks east of the core built below, where the sect commands that
        // follow are run.
        ServerPlayer master = SectCommandsTest.freshDev(core.east(2));
        ServerPlayer hunter = SectCommandsTest.freeOther("QuestHunter");
        SectCommandsTest.buildFoundation(core);
        SectCommandsTest.giveEssence(master, 91);
        Host.run("/sect create Zombie Wardens");
        Host.run("/sect contribute 10");
        SectData sects = SectData.get(Host.server());
        sects.invite(master.getUUID(), hunter.getUUID(), "QuestHunter", 0L);
        sects.accept(hunter.getUUID(), "QuestHunter", "Zombie Wardens", 0L);
        // The target count is 3, so one kill can only be partial progress.
        UUID quest = SectQuestService.post(master, SectQuestData.ObjectiveType.HUNT, "minecraft:zombie", 3, 0)
                .questId().orElseThrow();
        SectQuestService.accept(hunter, quest);

        Zombie zombie = Host.spawn(() -> EntityTypes.ZOMBIE, 5705, 64, 5800);
        // A 1000-point player attack kills the zombie outright and credits the kill to the hunter
        // who holds the quest.
        zombie.hurtServer(Host.level(), Host.level().damageSources().playerAttack(hunter), 1000.0F);
        // One kill counts as 1 toward the 3 required, so the quest is still present to be read.
        assertEquals(1, SectQuestData.get(Host.server()).quest(quest).orElseThrow().progress());
        sects.disband(master.getUUID());
    }
}
