/*
 * Drives the HUD settings screen through Host's text commands and checks that its buttons write
 * into the static HudPreferences state. The test sets a known profile and label setting first,
 * clicks buttons by translation key, and then sets the same values again so later tests start from
 * the same shared state.
 */
package com.jalvilix.martialarts.client.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.jalvilix.martialarts.Host;
import com.jalvilix.martialarts.client.HudPreferences;
import com.jalvilix.martialarts.client.HudProfile;
import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;

class HudSettingsScreenTest {
    @Test
    void profileAndToggleButtonsChangeTheHudPreferences() {
        HudPreferences.setProfile(HudProfile.TOP_LEFT);
        HudPreferences.setShowLabels(true);
        MartialArtsMenuScreen menu = new MartialArtsMenuScreen();
        Minecraft.getInstance().gui.setScreen(new HudSettingsScreen(menu));
        Host.run("click screen.martialarts.hud.profile.bottom_center");
        assertEquals(HudProfile.BOTTOM_CENTER, HudPreferences.profile());
        // The label toggle is matched by its key with the current value, on, as its argument; one
        // click turns labels off.
        Host.run("click screen.martialarts.hud.option.labels(screen.martialarts.hud.on)");
        assertFalse(HudPreferences.showLabels());
        Host.run("click screen.martialarts.hud.done");
        // Done must return to the exact menu instance given to the constructor.
        assertEquals(menu, Minecraft.getInstance().gui.screen());
        HudPreferences.setProfile(HudProfile.TOP_LEFT);
        HudPreferences.setShowLabels(true);
    }
}
