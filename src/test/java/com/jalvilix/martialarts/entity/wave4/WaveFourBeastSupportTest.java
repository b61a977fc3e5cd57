/*
 * Checks that a hound locked onto a player drops that target once the player enters a duel. The
 * hound is aimed at the prey and a tick confirms the target held. The rival then challenges, the
 * prey accepts, and one more tick leaves the hound with no target.
 */
package com.jalvilix.martialarts.entity.wave4;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.jalvilix.martialarts.Host;
import com.jalvilix.martialarts.entity.ModEntities;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class WaveFourBeastSupportTest {
    @Test
    void aBeastLetsGoOfAPlayerWhoStartsADuel() {
        CinderHoundEntity hound = Host.spawn(ModEntities.CINDER_HOUND, 5260, 64, 5020);
        ServerPlayer prey = Host.otherPlayer("HoundPrey");
        ServerPlayer rival = Host.otherPlayer("HoundPreyRival");
        prey.teleportTo(5264, 64, 5020);
        rival.teleportTo(5266, 64, 5020);
        hound.setTarget(prey);
        Host.run("tick 1");
        assertSame(prey, hound.getTarget());

        Host.runAs(rival, "/duel HoundPrey");
        Host.runAs(prey, "/duel accept");
        Host.run("tick 1");
        assertNull(hound.getTarget());
        // Forfeiting ends the duel and discarding removes the hound, so the test leaves neither
        // behind on the shared host.
        Host.runAs(prey, "/duel forfeit");
        hound.discard();
    }
}
