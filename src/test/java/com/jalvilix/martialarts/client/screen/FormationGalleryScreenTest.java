/*
 * Checks that opening a second formation manual while the gallery is already showing reuses the
 * open screen. The screen that appears is not replaced: the same gallery instance stays on
 * display, now showing the newly requested formation. Drawing it must show the second formation's
 * translation key.
 */
package com.jalvilix.martialarts.client.screen;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilix.martialarts.Host;
import com.jalvilix.martialarts.formation.FormationStudyService;
import com.jalvilix.martialarts.formation.FormationType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import org.junit.jupiter.api.Test;

class FormationGalleryScreenTest {
    @Test
    void aSecondManualPayloadRefocusesTheOpenGallery() {
        Minecraft.getInstance().gui.setScreen(null);
        // Both calls pass null as their third argument.
        FormationStudyService.openManual(Host.player(), FormationType.SPIRIT_GATHERING, null);
        Screen gallery = assertInstanceOf(FormationGalleryScreen.class, Minecraft.getInstance().gui.screen());
        FormationStudyService.openManual(Host.player(), FormationType.EIGHT_GATE_WARD, null);
        // The screen on display must be the very same object, not a new gallery.
        assertSame(gallery, Minecraft.getInstance().gui.screen());
        String text = Host.drawn(g -> gallery.extractRenderState(g, 0, 0, 0)).replace("\n", "");
        assertTrue(text.contains(FormationType.EIGHT_GATE_WARD.translationKey()), text);
    }
}
