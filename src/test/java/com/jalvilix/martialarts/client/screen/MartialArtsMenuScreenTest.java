/*
 * Opens the main martial arts menu through its key binding and checks its buttons: a technique
 * slot button assigns a given technique to a slot, and the rail buttons open three other screens.
 * openMenu resets the player, sets a gender so the character counts as created, syncs that to the
 * client and presses the menu key, then confirms the menu is showing.
 */
package com.jalvilix.martialarts.client.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.jalvilix.martialarts.Host;
import com.jalvilix.martialarts.core.MartialData;
import com.jalvilix.martialarts.core.Technique;
import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;

class MartialArtsMenuScreenTest {
    private static final Minecraft MC = Minecraft.getInstance();

    /** A created character with the menu open. */
    private static MartialData openMenu() {
        Host.run("/martialarts reset");
        MC.gui.setScreen(null);
        MartialData data = MartialData.get(Host.player());
        data.gender = "MALE";
        // The sync carries the edited gender to the client before the key press.
        MartialData.sync(Host.player());
        Host.run("key key.martialarts.open_menu");
        assertInstanceOf(MartialArtsMenuScreen.class, MC.gui.screen());
        return data;
    }

    @Test
    void techniqueSlotButtonAssignsTheTechniqueToThatSlot() {
        MartialData data = openMenu();
        Host.run("/martialarts style tiger");
        Host.run("/martialarts technique give tiger_palm");
        // Slot 0 is emptied so the only assignment comes from the clicks; the button labeled U is
        // expected to put the technique in slot 2.
        data.assignSlot(0, null);
        MartialData.sync(Host.player());
        Host.run("click Techniques");
        Host.run("click U");
        assertEquals(Technique.TIGER_PALM, data.techniqueInSlot(2));
    }

    @Test
    void railButtonsOpenTheGuideTheFormationsAndTheHudSettings() {
        openMenu();
        Host.run("click Guide & Index");
        assertInstanceOf(CultivationGuideScreen.class, MC.gui.screen());
        // Each rail button replaces the menu, so the menu is reopened before the next click.
        openMenu();
        Host.run("click Formations");
        assertInstanceOf(FormationGalleryScreen.class, MC.gui.screen());
        openMenu();
        Host.run("click HUD Layout");
        assertInstanceOf(HudSettingsScreen.class, MC.gui.screen());
    }
}
