package com.jalvilix.martialarts.entity.boss;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilix.martialarts.Host;
import com.jalvilix.martialarts.entity.ModEntities;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class WhiteTigerEntityTest {
    @Test
    void theRoarStrikesEveryoneNearbyAfterItsWindup() {
        Host.player().teleportTo(5300, 64, 5300);
        WhiteTigerEntity tiger = Host.spawn(ModEntities.WHITE_TIGER, 5300, 64, 5150);
        // Its goals are off, so it neither closes in nor strikes first: only the special is under test.
        tiger.setNoAi(true);
        ServerPlayer target = Host.otherPlayer("RoarTarget");
        target.teleportTo(5305, 64, 5150);
        // The first roar waits out a 150-tick cooldown; its 25-tick windup starts on the tick after.
        Host.run("tick 150");
        tiger.setTarget(target);
        Host.run("tick 25");
        assertTrue(target.isAlive());
        Host.run("tick 1");
        assertTrue(target.isDeadOrDying());
        tiger.discard();
    }
}
