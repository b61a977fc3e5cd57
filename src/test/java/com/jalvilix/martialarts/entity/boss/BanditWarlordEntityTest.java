package com.jalvilix.martialarts.entity.boss;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalvilix.martialarts.Host;
import com.jalvilix.martialarts.entity.ModEntities;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class BanditWarlordEntityTest {
    @Test
    void theWarlordLeapsAtATargetInMidRange() {
        Host.player().teleportTo(5250, 64, 5300);
        BanditWarlordEntity warlord = Host.spawn(ModEntities.BANDIT_WARLORD, 5250, 64, 5150);
        ServerPlayer target = Host.otherPlayer("LeapTarget");
        target.teleportTo(5260, 64, 5150);
        // The first leap waits out an 80-tick cooldown.
        Host.run("tick 80");
        warlord.setOnGround(true);
        warlord.setTarget(target);
        Host.run("tick 1");
        assertEquals(0.9D, warlord.getDeltaMovement().x, 1.0E-6);
        assertEquals(0.55D, warlord.getDeltaMovement().y, 1.0E-6);
        warlord.discard();
    }
}
