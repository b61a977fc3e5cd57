/*
 * Checks the three ways an active aura disguise ends: the player hurts a mob, a mob hurts the
 * player, or the time runs out. Each round activates a demonic disguise again and reads
 * projectedPath, which shows DEMONIC while the disguise lasts and NONE once it has dropped.
 */
package com.jalvilix.martialarts.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalvilix.martialarts.Host;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import org.junit.jupiter.api.Test;

class AuraDisguiseServiceTest {
    @Test
    void dealingOrTakingDamageDropsTheDisguiseAndItLapsesOnTime() {
        Host.run("/martialarts reset");
        ServerPlayer player = Host.player();
        ServerLevel level = Host.level();
        Zombie zombie = Host.spawn(() -> EntityTypes.ZOMBIE, 5970, 64, 5020);
        AuraDisguiseService.activate(player, MartialData.CultivationPath.DEMONIC, 1);
        assertEquals(MartialData.CultivationPath.DEMONIC, AuraDisguiseService.projectedPath(player));
        // Damage from the player attacking the zombie ends the disguise.
        zombie.hurtServer(level, level.damageSources().playerAttack(player), 1.0F);
        assertEquals(MartialData.CultivationPath.NONE, AuraDisguiseService.projectedPath(player));

        AuraDisguiseService.activate(player, MartialData.CultivationPath.DEMONIC, 1);
        // Damage the zombie deals to the player ends it as well.
        player.hurtServer(level, level.damageSources().mobAttack(zombie), 1.0F);
        assertEquals(MartialData.CultivationPath.NONE, AuraDisguiseService.projectedPath(player));

        AuraDisguiseService.activate(player, MartialData.CultivationPath.DEMONIC, 1);
        // Activated with 1 as its last argument, the disguise still holds after MIN_DURATION_TICKS
        // - 1 ticks and is gone after one tick more.
        Host.run("tick " + (AuraDisguiseService.MIN_DURATION_TICKS - 1));
        assertEquals(MartialData.CultivationPath.DEMONIC, AuraDisguiseService.projectedPath(player));
        Host.run("tick 1");
        assertEquals(MartialData.CultivationPath.NONE, AuraDisguiseService.projectedPath(player));
        zombie.discard();
        // The player is reset again at the end, as at the start.
        Host.run("/martialarts reset");
    }
}
