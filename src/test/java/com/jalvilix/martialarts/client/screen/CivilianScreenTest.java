/*
 * Checks the civilian dialog path from proposal to pregnancy. The test gives the player the gender
 * opposite to the civilian's, proposes through the dialog, and checks that both sides store the
 * marriage. It then asks for a child and expects the message for whichever partner carries, which
 * depends on the player's gender.
 */
package com.jalvilix.martialarts.client.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilix.martialarts.Host;
import com.jalvilix.martialarts.core.MartialData;
import com.jalvilix.martialarts.entity.CivilianEntity;
import com.jalvilix.martialarts.entity.ModEntities;
import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class CivilianScreenTest {
    @Test
    void proposeMarriesTheCivilianAndTryForChildStartsAPregnancy() {
        Host.run("/martialarts reset");
        Host.player().teleportTo(3060, 64, 2);
        CivilianEntity civilian = Host.spawn(ModEntities.CIVILIAN, 3060, 64, 0);
        MartialData data = MartialData.get(Host.player());
        // The player is given the gender opposite to the civilian's.
        data.gender = civilian.isFemaleCivilian() ? "MALE" : "FEMALE";
        Minecraft.getInstance().gui.setScreen(null);
        Host.interact(civilian, ItemStack.EMPTY);
        // The coins are granted after the dialog has opened and before the proposal is clicked.
        Host.run("/martialarts coins 1000");
        // The trailing * matches a button whose label starts with this key followed by more text.
        String out = Host.run("click dialog.martialarts.propose*");
        assertTrue(out.contains("message.martialarts.married"), out);
        assertEquals(civilian.getUUID().toString(), data.spouseUuid);
        assertEquals(Host.player().getUUID(), civilian.getSpouseOwner());
        Host.interact(civilian, ItemStack.EMPTY);
        out = Host.run("click dialog.martialarts.try_for_child");
        assertTrue(out.contains(data.isFemale() ? "message.martialarts.pregnant_player" : "message.martialarts.pregnant_spouse"), out);
        civilian.discard();
        // A second reset clears the marriage and the pregnancy, so later tests start unmarried.
        Host.run("/martialarts reset");
    }
}
