/*
 * Exercises the small-world escape and rescue commands and the seal on small-world dimensions.
 * Most tests use strandedAwayFromOrigin, which floors the ORIGIN column, records a return origin
 * for Dev with a chosen entry time and puts Dev 40 blocks away, so a return can be checked without
 * a real entry. Two tests enter the grotto for real through SmallWorldServiceTest.delve. Escape
 * must wait EMERGENCY_DELAY_TICKS after entry, rescue works at once, both refuse a player with no
 * recorded origin, and neither a player nor a zombie can teleport into the grotto without a
 * permit.
 */
package com.jalvilix.martialarts.worldgen.smallworld;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilix.martialarts.Host;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class SmallWorldEventsTest {
    /**
     * Every return origin recorded in this class points at this block.
     */
    private static final BlockPos ORIGIN = new BlockPos(2950, 64, 100);

    @Test
    void escapeAndRescueRefuseAPlayerOutsideEverySmallWorld() {
        // Dropping any origin another test left for Dev makes Dev count as outside every small
        // world.
        SmallWorldData.get(Host.server()).removeOrigin(Host.player().getUUID());
        assertTrue(Host.run("/smallworld escape").contains("message.martialarts.small_world_escape_outside"));
        assertTrue(Host.run("/smallworld rescue Dev").contains("message.martialarts.small_world_rescue_outside(Dev)"));
    }

    @Test
    void rescueReturnsAPlayerWithARecordedOriginToIt() {
        // Entry is stamped at the current game time, so the escape delay has not passed, yet
        // rescue must still succeed.
        ServerPlayer dev = strandedAwayFromOrigin(Host.level().getGameTime());
        assertTrue(Host.run("/smallworld rescue Dev").contains("message.martialarts.small_world_rescued(Dev)"));
        // The origin was recorded at ORIGIN plus 0.5 on X and Z, so Dev's block position after the
        // return is ORIGIN itself.
        assertEquals(ORIGIN, dev.blockPosition());
        // A completed return removes the recorded origin.
        assertFalse(SmallWorldService.hasRecordedOrigin(dev));
    }

    @Test
    void escapeWaitsOutTheEmergencyDelayAfterEntry() {
        long delay = SmallWorldService.EMERGENCY_DELAY_TICKS;
        // Early in a run the game time can be below the delay, which would push the entry time
        // below zero, so ticking forward first avoids that.
        if (Host.level().getGameTime() < delay) Host.run("tick " + delay);
        long now = Host.level().getGameTime();
        // Entered one tick too recently: now minus enteredAt is delay - 1, so the return is
        // refused and the origin is kept.
        ServerPlayer dev = strandedAwayFromOrigin(now - delay + 1);
        assertFalse(SmallWorldService.returnPlayer(dev, false));
        assertTrue(SmallWorldService.hasRecordedOrigin(dev));
        // No ticks pass between the two calls, so recording entry at now - delay gives an elapsed
        // time of exactly the delay, which is enough.
        strandedAwayFromOrigin(now - delay);
        // With false, the return waits out the delay just as escape does; true is used elsewhere
        // to bring players back at once.
        assertTrue(SmallWorldService.returnPlayer(dev, false));
        assertEquals(ORIGIN, dev.blockPosition());
    }

    @Test
    void escapeFromInsideTakesThePlayerBackToTheRitualSiteOnceTheDelayIsOver() {
        ServerPlayer delver = SmallWorldServiceTest.delve("F2Escaper", 2660);
        // Waiting the full delay after entry lets the escape from inside succeed.
        Host.run("tick " + SmallWorldService.EMERGENCY_DELAY_TICKS);
        Host.runAs(delver, "/smallworld escape");
        assertEquals(Host.server().overworld(), delver.level());
        // The ritual site stands the player at (x + 0.5, 64, 302.5), so the recorded origin is the
        // block (2660, 64, 302).
        assertEquals(new BlockPos(2660, 64, 302), delver.blockPosition());
    }

    @Test
    void rescueBringsAPlayerOutOfASmallWorldAtOnce() {
        ServerPlayer delver = SmallWorldServiceTest.delve("F2Rescued", 2700);
        assertTrue(Host.run("/smallworld rescue F2Rescued").contains("message.martialarts.small_world_rescued(F2Rescued)"));
        assertEquals(Host.server().overworld(), delver.level());
        // Rescue right after entry still lands the player on the ritual spot and clears the
        // origin.
        assertEquals(new BlockPos(2700, 64, 302), delver.blockPosition());
        assertFalse(SmallWorldService.hasRecordedOrigin(delver));
    }

    @Test
    void noOneCrossesIntoASmallWorldWithoutAPermit() {
        ServerLevel grotto = Host.server().createLevel(SmallWorldType.EARTHVEIN_GROTTO.dimension());
        ServerPlayer wanderer = Host.otherPlayer("GrottoWanderer");
        String out = Host.capture(() -> {
            // The wanderer holds no permit, so teleportTo reports failure and the player stays
            // where they are.
            assertFalse(wanderer.teleportTo(grotto, 0.5, 64, 0.5, Set.of(), 0, 0, false));
            // Ticking lets the queued action-bar warning go out while the output is being
            // captured.
            Host.run("tick 5");
        });
        assertTrue(out.contains("[to GrottoWanderer (action bar)] message.martialarts.small_world_dimension_sealed"), out);
        Zombie zombie = Host.spawn(() -> EntityTypes.ZOMBIE, 5990, 64, 5990);
        // A mob is refused the same way, so the seal does not depend on the entity being a player.
        assertFalse(zombie.teleportTo(grotto, 0.5, 64, 0.5, Set.of(), 0, 0, false));
        zombie.discard();
    }

    /** Dev 40 blocks from a floored ORIGIN that a small-world entry recorded at the given time. */
    private static ServerPlayer strandedAwayFromOrigin(long enteredAt) {
        ServerPlayer dev = Host.player();
        // A 3 by 3 stone floor one block below ORIGIN gives Dev solid ground to land on when
        // returned.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) Host.level().setBlockAndUpdate(ORIGIN.offset(dx, -1, dz), Blocks.STONE.defaultBlockState());
        }
        SmallWorldData.get(Host.server()).putOrigin(dev.getUUID(), new SmallWorldData.ReturnOrigin("t2-session",
                SmallWorldType.SHATTERED_SWORD_DOMAIN.id(), "minecraft:overworld", ORIGIN.getX() + 0.5, ORIGIN.getY(),
                ORIGIN.getZ() + 0.5, 0.0F, 0.0F, enteredAt, enteredAt + 24_000L, 0L));
        // Z plus 40.5 puts Dev 40 blocks south of the origin, so a return shows up as a change of
        // block position.
        dev.teleportTo(ORIGIN.getX() + 0.5, ORIGIN.getY(), ORIGIN.getZ() + 40.5);
        return dev;
    }
}
