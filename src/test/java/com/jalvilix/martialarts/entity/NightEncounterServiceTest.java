/*
 * Tests when tagged night-encounter beasts are removed, using spirit boars built with the
 * encounter tag and an expiry game time. One test compares a boar whose expiry passes with one
 * whose expiry is far off. The other keeps a boar far from any player and checks that it survives
 * night time but is removed at midday.
 */
package com.jalvilix.martialarts.entity;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilix.martialarts.Host;
import org.junit.jupiter.api.Test;

class NightEncounterServiceTest {
    /** A spirit boar carrying the tags a night encounter is saved with, expiring at the given game time. */
    private static SpiritBeastEntity encounterBoar(double x, long expires) {
        SpiritBeastEntity boar = Host.spawn(ModEntities.SPIRIT_BOAR, x, 64, 5400);
        // A quiet encounter: it takes no target of its own.
        boar.setNoAi(true);
        // These two persistent-data entries carry the encounter flag and the game time at which it
        // expires.
        boar.getPersistentData().putBoolean(NightEncounterService.NIGHT_ENCOUNTER_TAG, true);
        boar.getPersistentData().putLong("MartialNightEncounterExpires", expires);
        return boar;
    }

    @Test
    void anExpiredNightEncounterIsRemovedAtItsNextCheck() {
        Host.player().teleportTo(5650, 64, 5400);
        long now = Host.level().getGameTime();
        SpiritBeastEntity lingering = encounterBoar(5652, now + 100_000L);
        // This boar expires 50 ticks from now and so is past its expiry within the 100 ticks run;
        // the other is 100000 ticks away.
        SpiritBeastEntity expired = encounterBoar(5654, now + 50L);
        Host.run("tick 100");
        assertTrue(expired.isRemoved());
        assertFalse(lingering.isRemoved());
        lingering.discard();
    }

    @Test
    void aQuietEncounterLingersThroughTheNightButLeavesInDaylight() {
        Host.player().teleportTo(5650, 64, 5400);
        // At x 7700 the boar is about 2050 blocks from the player, beyond the 32-block distance
        // named in the final assertion.
        SpiritBeastEntity prowler = encounterBoar(7700, Host.level().getGameTime() + 100_000L);
        // Time 18000 is midnight and 6000 is noon in the day cycle, so the boar must last through
        // the first run and be gone after the second.
        Host.atTime(18000, () -> Host.run("tick 100"));
        assertFalse(prowler.isRemoved());
        Host.atTime(6000, () -> Host.run("tick 100"));
        assertTrue(prowler.isRemoved(), "no player within 32 blocks and no target");
    }
}
