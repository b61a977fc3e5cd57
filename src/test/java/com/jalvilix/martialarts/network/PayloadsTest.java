/*
 * Tests how the server handles client payloads: each payload is sent through the client
 * distributor, the server gets four ticks to act on it, and the messages the player received plus
 * the MartialData fields are then checked. tigerStudent gives every test the same starting point:
 * reset data, cleared feedback, the tiger style, Tiger Palm known and all four slots empty. Most
 * tests show the handlers rejecting bad input without changing any state: unknown names, an
 * out-of-range slot, a technique of another style, an unlearned style or a NaN aim.
 */
package com.jalvilix.martialarts.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilix.martialarts.Host;
import com.jalvilix.martialarts.core.AirStepState;
import com.jalvilix.martialarts.core.FightingStyle;
import com.jalvilix.martialarts.core.MartialData;
import com.jalvilix.martialarts.core.PlayerFeedback;
import com.jalvilix.martialarts.core.Technique;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import org.junit.jupiter.api.Test;

class PayloadsTest {
    /** Sends the payload as the client does and returns what the player was told within the feedback floor. */
    private static String send(CustomPacketPayload payload) {
        return Host.capture(() -> {
            ClientPacketDistributor.sendToServer(payload);
            // The four ticks give the server time to receive and handle the packet before capture
            // stops.
            Host.run("tick 4");
        });
    }

    private static MartialData tigerStudent() {
        Host.run("/martialarts reset");
        // Clears recorded feedback so messages from earlier tests do not affect what this test
        // captures.
        PlayerFeedback.clear(Host.player());
        Host.run("/martialarts style tiger");
        Host.run("/martialarts technique give tiger_palm");
        MartialData data = MartialData.get(Host.player());
        // Empties slots 0 to 3; the assign test shows that slot 4 is out of range.
        for (int slot = 0; slot < 4; slot++) data.assignSlot(slot, null);
        return data;
    }

    @Test
    void assignSlotTakesOnlyAKnownTechniqueOfTheCurrentStyle() {
        MartialData data = tigerStudent();
        Technique crane = Technique.ofStyle(FightingStyle.CRANE).getFirst();
        // Three rejected payloads in a row: a crane technique while the style is tiger, an unknown
        // name, and slot 4. Slot 0 is still empty after all three.
        send(new Payloads.AssignSlotPayload(0, "M:" + crane.name()));
        send(new Payloads.AssignSlotPayload(0, "M:NO_SUCH_TECHNIQUE"));
        send(new Payloads.AssignSlotPayload(4, "TIGER_PALM"));
        assertNull(data.techniqueInSlot(0));
        // The test expects surrounding spaces to be ignored, and the empty name two lines down to
        // clear the slot again.
        send(new Payloads.AssignSlotPayload(0, " TIGER_PALM "));
        assertEquals(Technique.TIGER_PALM, data.techniqueInSlot(0));
        send(new Payloads.AssignSlotPayload(0, ""));
        assertNull(data.techniqueInSlot(0));
    }

    @Test
    void useTechniqueRefusesWhileCoolingDownAndWithoutStamina() {
        MartialData data = tigerStudent();
        data.assignSlot(0, Technique.TIGER_PALM);
        assertTrue(send(new Payloads.UseTechniquePayload(0)).contains("message.martialarts.technique_used"));
        int stamina = data.stamina;
        // An immediate second use hits the cooldown the first one started, and the stamina check
        // shows that nothing was spent.
        assertTrue(send(new Payloads.UseTechniquePayload(0)).contains("message.martialarts.on_cooldown"));
        assertEquals(stamina, data.stamina, "a refused use spends nothing");
        // Clearing the cooldowns and zeroing stamina isolates the stamina refusal from the
        // cooldown one.
        data.cooldownUntil.clear();
        data.stamina = 0;
        assertTrue(send(new Payloads.UseTechniquePayload(0)).contains("message.martialarts.no_stamina"));
    }

    @Test
    void auraNeedsFiveEnergyToLightButNoneToDouse() {
        MartialData data = tigerStudent();
        // Energy 4 is one short of the 5 needed to light the aura.
        data.energy = 4;
        assertTrue(send(new Payloads.AuraTogglePayload(true)).contains("message.martialarts.no_energy"));
        assertFalse(data.auraOn);
        data.energy = 5;
        send(new Payloads.AuraTogglePayload(true));
        assertTrue(data.auraOn);
        // The same payload sent while the aura is lit puts it out, and with 0 energy this shows
        // that dousing costs nothing.
        data.energy = 0;
        send(new Payloads.AuraTogglePayload(true));
        assertFalse(data.auraOn);
    }

    @Test
    void switchStyleTakesOnlyALearnedStyle() {
        MartialData data = tigerStudent();
        // Crane is not learned yet, so the style stays tiger; after learning crane, asking for the
        // current style tiger also leaves it unchanged.
        send(new Payloads.SwitchStylePayload("CRANE"));
        assertEquals(FightingStyle.TIGER, data.style);
        data.learnStyle(FightingStyle.CRANE);
        send(new Payloads.SwitchStylePayload("TIGER"));
        assertEquals(FightingStyle.TIGER, data.style);
    }

    @Test
    void airStepDropsANonFiniteAim() {
        tigerStudent();
        send(new Payloads.AirStepPayload(true, 0f, 0f, 1f));
        assertTrue(AirStepState.of(Host.player()).active);
        // The same request with a NaN aim component turns the air step off instead of keeping it
        // active.
        send(new Payloads.AirStepPayload(true, Float.NaN, 0f, 1f));
        assertFalse(AirStepState.of(Host.player()).active);
    }
}
