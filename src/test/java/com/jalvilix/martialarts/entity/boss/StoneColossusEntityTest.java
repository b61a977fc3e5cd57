package com.jalvilix.martialarts.entity.boss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilix.martialarts.Host;
import com.jalvilix.martialarts.entity.BeastThreatBalance;
import com.jalvilix.martialarts.entity.ModEntities;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import org.junit.jupiter.api.Test;

class StoneColossusEntityTest {
    @Test
    void theSlamLandsAfterAThirtyTickTelegraph() {
        Host.player().teleportTo(5100, 64, 5300);
        StoneColossusEntity colossus = Host.spawn(ModEntities.STONE_COLOSSUS, 5100, 64, 5100);
        // Its goals are off, so it neither closes in nor strikes first: only the special is under test.
        colossus.setNoAi(true);
        ServerPlayer bait = Host.otherPlayer("SlamBait");
        bait.teleportTo(5103, 64, 5100);
        // The first slam waits out a 120-tick cooldown.
        Host.run("tick 120");
        colossus.setTarget(bait);
        Host.run("tick 30");
        assertTrue(bait.isAlive());
        Host.run("tick 1");
        assertTrue(bait.isDeadOrDying());
        colossus.discard();
    }

    @Test
    void playerDamageIsScaledToTheColossusEffectiveHealth() {
        ServerLevel level = Host.level();
        StoneColossusEntity colossus = Host.spawn(ModEntities.STONE_COLOSSUS, 5110, 64, 5120);
        // Without its armour, which would take a share of the scaled hit.
        colossus.getAttribute(Attributes.ARMOR).setBaseValue(0.0D);
        Host.run("tick 1");
        float before = colossus.getHealth();
        colossus.hurtServer(level, level.damageSources().playerAttack(Host.player()), 100.0F);
        double scale = BeastThreatBalance.ordinaryIncomingDamageScale(colossus.effectiveMaxHealth());
        assertTrue(scale < 1.0D);
        assertEquals(100.0D * scale, before - colossus.getHealth(), 1.0E-3);
        colossus.discard();
    }
}
