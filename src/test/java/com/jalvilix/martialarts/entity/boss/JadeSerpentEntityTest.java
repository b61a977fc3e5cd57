package com.jalvilix.martialarts.entity.boss;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilix.martialarts.Host;
import com.jalvilix.martialarts.entity.ModEntities;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class JadeSerpentEntityTest {
    @Test
    void theVenomGlobBurstsWhereItsTargetStoodWhenItWasCast() {
        Host.player().teleportTo(5150, 64, 5300);
        JadeSerpentEntity serpent = Host.spawn(ModEntities.JADE_SERPENT, 5150, 64, 5150);
        // Its goals are off, so it neither closes in nor strikes first: only the special is under test.
        serpent.setNoAi(true);
        ServerPlayer target = Host.otherPlayer("VenomTarget");
        ServerPlayer bystander = Host.otherPlayer("VenomBystander");
        target.teleportTo(5158, 64, 5150);
        bystander.teleportTo(5158, 64, 5151);
        // The first glob waits out a 70-tick cooldown; it is cast on the tick after.
        Host.run("tick 70");
        serpent.setTarget(target);
        Host.run("tick 1");
        target.teleportTo(5158, 64, 5158);
        Host.run("tick " + (JadeSerpentEntity.VENOM_WINDUP_TICKS - 1));
        assertTrue(bystander.isAlive());
        Host.run("tick 1");
        assertTrue(bystander.isDeadOrDying());
        assertTrue(target.isAlive());
        serpent.discard();
    }
}
