/*
 * Tests the meditation seat: meditating places the player on a seat, taking damage unseats the
 * player and removes the seat, and a seat with no rider is removed within one tick. The request
 * travels as a client packet, and the server handles it on the next tick. Both ends of the test
 * reset the player's data.
 */
package com.jalvilix.martialarts.entity;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilix.martialarts.Host;
import com.jalvilix.martialarts.core.MartialData;
import com.jalvilix.martialarts.network.Payloads;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import org.junit.jupiter.api.Test;

class MeditationSeatEntityTest {
    @Test
    void meditatingSeatsThePlayerAndAHitUnseatsThemAndClearsTheSeat() {
        Host.run("/martialarts reset");
        ServerPlayer player = Host.player();
        // Any earlier vehicle is left first, so the vehicle checked below can only be the new
        // seat.
        player.stopRiding();
        player.teleportTo(5620, 64, 5220);
        player.setOnGround(true);
        // Meditation is marked as learned directly in the player's data before the request is
        // sent.
        MartialData.get(player).cultivationLearned = true;
        ClientPacketDistributor.sendToServer(new Payloads.MeditatePayload(false));
        // One tick lets the server handle the packet, after which the player's vehicle must be a
        // seat.
        Host.run("tick 1");
        MeditationSeatEntity seat = assertInstanceOf(MeditationSeatEntity.class, player.getVehicle());

        // Even one point of generic damage ends meditation: the player leaves the seat and the
        // seat is removed.
        player.hurtServer(Host.level(), Host.level().damageSources().generic(), 1.0F);
        assertFalse(player.isPassenger());
        assertTrue(seat.isRemoved());

        MeditationSeatEntity empty = Host.spawn(ModEntities.MEDITATION_SEAT, 5622, 64, 5220);
        Host.run("tick 1");
        assertTrue(empty.isRemoved());
        Host.run("/martialarts reset");
    }
}
