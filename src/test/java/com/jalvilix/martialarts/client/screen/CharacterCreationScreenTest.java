/*
 * Tests for character creation: a login with no character opens the creation screen, and its
 * confirm button stores the choices. The second test sends SetGenderPayload straight to the server
 * and checks which values are accepted. It also checks that the first accepted choice cannot be
 * changed afterwards.
 */
package com.jalvilix.martialarts.client.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilix.martialarts.Host;
import com.jalvilix.martialarts.core.MartialData;
import com.jalvilix.martialarts.network.Payloads;
import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import org.junit.jupiter.api.Test;

class CharacterCreationScreenTest {
    @Test
    void loginWithoutACharacterOpensCreationAndConfirmCreatesIt() {
        Host.run("/martialarts reset");
        Minecraft.getInstance().gui.setScreen(null);
        // After the reset the player has no character, so posting a login event is enough to make
        // the creation screen appear.
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(Host.player()));
        assertInstanceOf(CharacterCreationScreen.class, Minecraft.getInstance().gui.screen());
        Host.run("click screen.martialarts.character.female");
        Host.run("click screen.martialarts.character.size_l");
        // Confirming with the female and size_l choices is expected to store the gender as
        // "FEMALE" and a chest size of 2, and to close the screen.
        String out = Host.run("click screen.martialarts.character.confirm");
        MartialData data = MartialData.get(Host.player());
        assertTrue(out.contains("message.martialarts.character_created"), out);
        assertEquals("FEMALE", data.gender);
        assertEquals(2, data.chestSize);
        assertNull(Minecraft.getInstance().gui.screen());
    }

    @Test
    void genderIsSetOnceAndOnlyToMaleOrFemale() {
        Host.run("/martialarts reset");
        // The lowercase "male" is rejected, so the gender stays the empty string.
        ClientPacketDistributor.sendToServer(new Payloads.SetGenderPayload("male", 1, 1));
        assertEquals("", MartialData.get(Host.player()).gender);
        // The upper-case value is accepted, and the out-of-range size 5 and color -3 are stored as
        // 2 and 0. The "FEMALE" payload that follows is ignored because a gender is already set.
        ClientPacketDistributor.sendToServer(new Payloads.SetGenderPayload("MALE", 5, -3));
        ClientPacketDistributor.sendToServer(new Payloads.SetGenderPayload("FEMALE", 1, 1));
        MartialData data = MartialData.get(Host.player());
        assertEquals("MALE", data.gender);
        assertEquals(2, data.chestSize);
        assertEquals(0, data.chestColor);
    }
}
