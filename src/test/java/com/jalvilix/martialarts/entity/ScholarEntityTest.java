/*
 * Drives a scholar through the test host: an empty-handed click must open the scholar screen, and
 * a sneaking click with a formation compass must print the realm message in the captured output.
 */
package com.jalvilix.martialarts.entity;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilix.martialarts.Host;
import com.jalvilix.martialarts.client.screen.ScholarScreen;
import com.jalvilix.martialarts.item.ModItems;
import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class ScholarEntityTest {
    @Test
    void clickOpensTheScholarScreenAndSneakingWithACompassHandsItIn() {
        // Runs the mod's reset command first, so state left by earlier tests does not change how
        // the scholar answers.
        Host.run("/martialarts reset");
        Host.player().teleportTo(5070, 64, 5012);
        ScholarEntity scholar = Host.spawn(ModEntities.SCHOLAR, 5070, 64, 5010);
        // Clears any open screen, so the assertion below passes only if the empty-handed click
        // opened one.
        Minecraft.getInstance().gui.setScreen(null);
        Host.interact(scholar, ItemStack.EMPTY);
        assertInstanceOf(ScholarScreen.class, Minecraft.getInstance().gui.screen());

        Host.player().setShiftKeyDown(true);
        String out = Host.capture(() -> Host.interact(scholar, new ItemStack(ModItems.FORMATION_COMPASS.get())));
        // Shift is released before asserting, so a failed check does not leave the shared player
        // sneaking.
        Host.player().setShiftKeyDown(false);
        assertTrue(out.contains("message.martialarts.myriad_acquisition_realm"), out);
        scholar.discard();
    }
}
