/*
 * Checks natural healing of wounded spirit beasts against
 * BeastThreatBalance.naturalRecoveryAmount. A boar hit by a player must stay at its wounded health
 * through the recovery delay and then gain recovery steps, and a fresh hit must restart the wait.
 * A mist ram must get the same healing from its common tick.
 */
package com.jalvilix.martialarts.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalvilix.martialarts.Host;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Mob;
import org.junit.jupiter.api.Test;

class SpiritBeastEntityTest {
    @Test
    void aWoundedBoarHealsAfterTheRecoveryDelayAndAHitRestartsTheWait() {
        ServerLevel level = Host.level();
        DamageSource blow = level.damageSources().playerAttack(Host.otherPlayer("BoarHunter"));
        SpiritBeastEntity boar = Host.spawn(ModEntities.SPIRIT_BOAR, 5700, 64, 5300);
        Host.run("tick 1");
        float step = BeastThreatBalance.naturalRecoveryAmount(boar.getMaxHealth());
        boar.hurtServer(level, blow, boar.getMaxHealth() / 2);
        float wounded = boar.getHealth();
        // With the blow just landed, 199 ticks must leave health unchanged. Another 41 ticks (240
        // in all) must add exactly two steps, so the test expects the first step after about 200
        // ticks and a second before tick 240.
        Host.run("tick 199");
        assertEquals(wounded, boar.getHealth());
        Host.run("tick 41");
        assertEquals(wounded + 2 * step, boar.getHealth(), 1.0E-4F);

        // A 1-point hit restarts the delay: another 199 ticks add nothing, so health is the
        // earlier value minus exactly 1.
        boar.hurtServer(level, blow, 1.0F);
        Host.run("tick 199");
        assertEquals(wounded + 2 * step - 1.0F, boar.getHealth(), 1.0E-4F);
        boar.discard();
    }

    @Test
    void aWaveFourBeastRecoversThroughItsCommonTick() {
        ServerLevel level = Host.level();
        Mob ram = Host.spawn(ModEntities.MIST_RAM, 5720, 64, 5300);
        Host.run("tick 1");
        ram.hurtServer(level, level.damageSources().playerAttack(Host.otherPlayer("BoarHunter")), ram.getMaxHealth() / 2);
        float wounded = ram.getHealth();
        // This is the same 240-tick window that gave the boar two steps, run in one go.
        Host.run("tick 240");
        assertEquals(wounded + 2 * BeastThreatBalance.naturalRecoveryAmount(ram.getMaxHealth()), ram.getHealth(), 1.0E-4F);
        ram.discard();
    }
}
