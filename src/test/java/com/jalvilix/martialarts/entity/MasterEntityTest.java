/*
 * Checks that a plain click on a master, with the player just reset and standing two blocks away,
 * opens the teaching dialog.
 */
package com.jalvilix.martialarts.entity;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.jalvilix.martialarts.Host;
import com.jalvilix.martialarts.client.screen.MasterDialogScreen;
import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class MasterEntityTest {
    @Test
    void interactingOpensTheTeacherDialog() {
        Host.run("/martialarts reset");
        Host.player().teleportTo(5020, 64, 5012);
        MasterEntity master = Host.spawn(ModEntities.MASTER, 5020, 64, 5010);
        Minecraft.getInstance().gui.setScreen(null);
        Host.interact(master, ItemStack.EMPTY);
        assertInstanceOf(MasterDialogScreen.class, Minecraft.getInstance().gui.screen());
        master.discard();
    }
}
