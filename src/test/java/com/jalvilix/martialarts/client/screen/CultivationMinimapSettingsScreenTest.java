/*
 * Checks that the minimap settings screen, opened from the cultivation map, changes the stored
 * minimap preferences. The test cycles the size, switches visibility off, and returns to the map
 * with the done button. The minimap is made visible before and after the test, so the visibility
 * button starts in its "on" state.
 */
package com.jalvilix.martialarts.client.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.jalvilix.martialarts.Host;
import com.jalvilix.martialarts.client.CultivationMapPreferences;
import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;

class CultivationMinimapSettingsScreenTest {
    private static final String KEY = "screen.martialarts.cultivation_map.settings.";

    @Test
    void mapSettingsButtonsChangeTheMinimapPreferences() {
        CultivationMapPreferences.setMinimapVisible(true);
        Minecraft.getInstance().gui.setScreen(null);
        Host.run("key key.martialarts.open_map");
        Host.run("click screen.martialarts.cultivation_map.settings");
        assertInstanceOf(CultivationMinimapSettingsScreen.class, Minecraft.getInstance().gui.screen());
        CultivationMapPreferences.MinimapSize size = CultivationMapPreferences.minimapSize();
        // The trailing * matches the size button whatever size it is showing.
        Host.run("click " + KEY + "size*");
        // Each click moves the size to the next value and wraps after three values: for example,
        // from ordinal 2 it goes to ordinal 0.
        assertEquals(CultivationMapPreferences.MinimapSize.values()[(size.ordinal() + 1) % 3],
                CultivationMapPreferences.minimapSize());
        // The button's label shows the current value "on", and clicking it turns the minimap off.
        Host.run("click " + KEY + "option.visible(" + KEY + "on)");
        assertFalse(CultivationMapPreferences.minimapVisible());
        Host.run("click " + KEY + "done");
        assertInstanceOf(CultivationMapScreen.class, Minecraft.getInstance().gui.screen());
        CultivationMapPreferences.setMinimapVisible(true);
    }
}
