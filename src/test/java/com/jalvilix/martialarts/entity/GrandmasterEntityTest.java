/*
 * Checks that the grandmaster teaches a freshly reset player, who is on the orthodox path, and
 * turns the player away once the cultivation path is DEMONIC. The refusal sends a message and
 * opens no screen. The closing reset puts the path back for later tests.
 */
package com.jalvilix.martialarts.entity;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilix.martialarts.Host;
import com.jalvilix.martialarts.client.screen.MasterDialogScreen;
import com.jalvilix.martialarts.core.MartialData;
import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class GrandmasterEntityTest {
    @Test
    void orthodoxStudentGetsTheDialogAndDemonicOneIsRejected() {
        Host.run("/martialarts reset");
        Host.player().teleportTo(5010, 64, 5012);
        GrandmasterEntity grandmaster = Host.spawn(ModEntities.GRANDMASTER, 5010, 64, 5010);
        // The screen is cleared first so the check below sees the screen this click opens.
        Minecraft.getInstance().gui.setScreen(null);
        Host.interact(grandmaster, ItemStack.EMPTY);
        assertInstanceOf(MasterDialogScreen.class, Minecraft.getInstance().gui.screen());

        Minecraft.getInstance().gui.setScreen(null);
        // Only the path changes between the two clicks, so the refusal comes from the path alone.
        MartialData.get(Host.player()).cultivationPath = MartialData.CultivationPath.DEMONIC;
        String out = Host.capture(() -> Host.interact(grandmaster, ItemStack.EMPTY));
        assertTrue(out.contains("message.martialarts.grandmaster_rejects"), out);
        assertNull(Minecraft.getInstance().gui.screen());
        Host.run("/martialarts reset");
        grandmaster.discard();
    }
}
