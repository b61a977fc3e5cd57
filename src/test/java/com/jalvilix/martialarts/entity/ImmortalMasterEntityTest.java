/*
 * Checks that the immortal master opens its trade screen on a plain click and answers a sneaking
 * click with a message about reaching Qi Condensation Peak. The reset player has not reached that
 * stage.
 */
package com.jalvilix.martialarts.entity;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilix.martialarts.Host;
import com.jalvilix.martialarts.client.screen.ImmortalScreen;
import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class ImmortalMasterEntityTest {
    @Test
    void clickOpensTheTradesAndSneakAsksAfterTheInheritance() {
        Host.run("/martialarts reset");
        Host.player().teleportTo(5080, 64, 5012);
        ImmortalMasterEntity master = Host.spawn(ModEntities.IMMORTAL_MASTER, 5080, 64, 5010);
        Minecraft.getInstance().gui.setScreen(null);
        Host.interact(master, ItemStack.EMPTY);
        assertInstanceOf(ImmortalScreen.class, Minecraft.getInstance().gui.screen());

        Host.player().setShiftKeyDown(true);
        String out = Host.capture(() -> Host.interact(master, ItemStack.EMPTY));
        // Sneaking is released before the assertion, so a failed check does not leave the player
        // sneaking.
        Host.player().setShiftKeyDown(false);
        assertTrue(out.contains("Only one who has reached Qi Condensation Peak"), out);
        master.discard();
    }
}
