/*
 * Exercises the events that guard the pagoda dimension: the /pagoda escape and /pagoda rescue
 * commands, the seal that blocks ordinary teleports out, and the exception for operator teleports.
 * Tests reuse the placed pagoda and the helpers from PagodaServiceTest. Host.capture collects chat
 * and action-bar output so that messages can be matched by translation key and arguments. After
 * each test, any player still in the pagoda level is taken out by a forced emergency exit, so
 * later tests start in the overworld.
 */
package com.jalvilix.martialarts.artifact;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilix.martialarts.Host;
import java.util.Set;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class PagodaEventsTest {
    @AfterEach
    void leaveThePagoda() {
        for (ServerPlayer player : Host.server().getPlayerList().getPlayers()) {
            if (player.level().dimension().equals(PagodaService.PAGODA_LEVEL)) {
                Host.capture(() -> PagodaService.emergencyExit(player, true));
            }
        }
    }

    @Test
    void escapeAndRescueRefuseAPlayerOutsideThePagoda() {
        // Dev is moved into the overworld first, so both commands must refuse, and the rescue
        // refusal carries the target's name.
        Host.player().teleportTo(Host.server().overworld(), 2600.5, 64, 100.5, Set.of(), 0, 0, false);
        assertTrue(Host.run("/pagoda escape").contains("message.martialarts.pagoda_escape_outside"));
        assertTrue(Host.run("/pagoda rescue Dev").contains("message.martialarts.pagoda_rescue_outside(Dev)"));
        assertEquals(Host.server().overworld(), Host.player().level());
    }

    @Test
    void theEmergencyExitWaitsOneMinuteThenLeavesByThePlacedPagoda() {
        ServerPlayer dev = PagodaServiceTest.devInside();
        // The first escape only starts the countdown. One tick is run so that the action-bar wait
        // message is sent and can be captured.
        String early = Host.capture(() -> {
            Host.run("/pagoda escape");
            Host.run("tick 1");
        });
        assertTrue(early.contains("[to Dev (action bar)] message.martialarts.pagoda_escape_wait(60)"), early);
        assertEquals(PagodaService.PAGODA_LEVEL, dev.level().dimension());

        // One tick already passed inside the capture, so this brings the wait to
        // EMERGENCY_DELAY_TICKS and the second escape completes.
        Host.run("tick " + (PagodaData.EMERGENCY_DELAY_TICKS - 1));
        Host.run("/pagoda escape");
        assertEquals(Host.server().overworld(), dev.level());
        // A squared distance under 36 puts Dev within 6 blocks of the placed pagoda's centre.
        assertTrue(dev.distanceToSqr(Vec3.atCenterOf(PagodaServiceTest.PAGODA)) < 36.0D, dev.blockPosition().toString());
        assertTrue(PagodaData.get(Host.server()).occupant(dev.getUUID()).isEmpty());
    }

    @Test
    void aRescueTakesAPlayerOutOfThePagodaAtOnceToWorldSpawn() {
        ServerPlayer guest = Host.otherPlayer("F2RescuedGuest");
        // Guests are let in while creature access is kept as stored, so the guest can enter
        // through the placed block.
        PagodaData.get(Host.server()).settings(PagodaServiceTest.placed(), true, PagodaServiceTest.record().creaturesOpen());
        PagodaServiceTest.useThePagoda(guest);
        assertEquals(PagodaService.PAGODA_LEVEL, guest.level().dimension());

        assertTrue(Host.run("/pagoda rescue F2RescuedGuest").contains("message.martialarts.pagoda_rescued(F2RescuedGuest)"));
        assertEquals(Host.server().overworld(), guest.level());
        // The rescue ends one block above the overworld's respawn position, not beside the pagoda
        // as the escape does.
        assertEquals(Host.server().overworld().getRespawnData().pos().above(), guest.blockPosition());
        assertTrue(PagodaData.get(Host.server()).occupant(guest.getUUID()).isEmpty());
    }

    @Test
    void thePagodaDimensionIsSealedExceptForAModerationTeleportInTheSameTick() {
        // The guest is taken in directly, without using the pagoda, so this test depends only on
        // the dimension seal.
        ServerLevel pagoda = Host.server().createLevel(PagodaService.PAGODA_LEVEL);
        ServerLevel overworld = Host.server().overworld();
        ServerPlayer guest = Host.otherPlayer("PagodaGuest");
        assertTrue(guest.teleportTo(pagoda, 0.5, 64, 0.5, Set.of(), 0, 0, false));

        String out = Host.capture(() -> {
            // The plain teleport out is refused and returns false, and the sealed message reaches
            // the action bar after a tick.
            assertFalse(guest.teleportTo(overworld, 5600, 64, 5000, Set.of(), 0, 0, false));
            Host.run("tick 1");
        });
        assertTrue(out.contains("[to PagodaGuest (action bar)] message.martialarts.pagoda_dimension_sealed"), out);
        assertEquals(pagoda, guest.level());

        // Posting a teleport-command event for the same destination stands in the place of an
        // operator /tp, after which the same teleportTo call goes through.
        NeoForge.EVENT_BUS.post(new EntityTeleportEvent.TeleportCommand(guest, overworld, 5600, 64, 5000));
        assertTrue(guest.teleportTo(overworld, 5600, 64, 5000, Set.of(), 0, 0, false));
        assertEquals(overworld, guest.level());
    }

    @Test
    void anOperatorsTeleportCommandTakesAPlayerIntoThePagodaAndOutAgain() {
        ServerPlayer guest = Host.otherPlayer("PagodaTpGuest");
        ServerPlayer dev = PagodaServiceTest.devInside();
        // Coordinates are read in the dimension of the command's source, Dev, who is inside the
        // pagoda.
        Host.run("/tp PagodaTpGuest " + dev.getX() + " " + dev.getY() + " " + dev.getZ());
        assertEquals(PagodaService.PAGODA_LEVEL, guest.level().dimension());
        // Dev leaves first, so the second /tp runs from the overworld and takes the guest out of
        // the sealed dimension.
        Host.capture(() -> PagodaService.emergencyExit(dev, true));
        Host.run("/tp PagodaTpGuest 5600 -60 5000");
        assertEquals(Host.server().overworld(), guest.level());
        assertEquals(new Vec3(5600, -60, 5000), guest.position());
    }
}
