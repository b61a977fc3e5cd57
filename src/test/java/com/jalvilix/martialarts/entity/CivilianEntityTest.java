/*
 * Checks a civilian's response to the player's karma: after a reset, an empty-handed right-click
 * opens the civilian screen, while at karma -100 the same click prints the scared dialog key and
 * leaves no screen open.
 */
package com.jalvilix.martialarts.entity;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilix.martialarts.Host;
import com.jalvilix.martialarts.client.screen.CivilianScreen;
import com.jalvilix.martialarts.core.MartialData;
import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class CivilianEntityTest {
    @Test
    void talksToOrthodoxPlayersAndFearsEvilOnes() {
        Host.run("/martialarts reset");
        CivilianEntity civilian = Host.spawn(ModEntities.CIVILIAN, 5090, 64, 5010);
        // Clearing any screen first means the next assertion can only pass if this interaction
        // opened it.
        Minecraft.getInstance().gui.setScreen(null);
        Host.interact(civilian, ItemStack.EMPTY);
        assertInstanceOf(CivilianScreen.class, Minecraft.getInstance().gui.screen());

        // Cleared again so assertNull reflects the second interaction alone.
        Minecraft.getInstance().gui.setScreen(null);
        MartialData.get(Host.player()).karma = -100;
        String out = Host.capture(() -> Host.interact(civilian, ItemStack.EMPTY));
        assertTrue(out.contains("dialog.martialarts.civilian_scared"), out);
        assertNull(Minecraft.getInstance().gui.screen());
        // Resetting restores karma so later tests do not start as an evil player.
        Host.run("/martialarts reset");
        civilian.discard();
    }
}
