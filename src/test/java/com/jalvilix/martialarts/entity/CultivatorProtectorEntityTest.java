/*
 * Checks that the protector opens its own screen on a plain click and the quest board on a
 * sneaking click. The sneak flag is released again right away so later interactions are not made
 * while sneaking.
 */
package com.jalvilix.martialarts.entity;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.jalvilix.martialarts.Host;
import com.jalvilix.martialarts.client.screen.ProtectorScreen;
import com.jalvilix.martialarts.client.screen.QuestScreen;
import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class CultivatorProtectorEntityTest {
    @Test
    void clickOpensTheProtectorScreenAndSneakTheQuestBoard() {
        Host.run("/martialarts reset");
        Host.player().teleportTo(5120, 64, 5012);
        CultivatorProtectorEntity protector = Host.spawn(ModEntities.CULTIVATOR_PROTECTOR, 5120, 64, 5010);
        Minecraft.getInstance().gui.setScreen(null);
        Host.interact(protector, ItemStack.EMPTY);
        assertInstanceOf(ProtectorScreen.class, Minecraft.getInstance().gui.screen());

        Host.player().setShiftKeyDown(true);
        Host.interact(protector, ItemStack.EMPTY);
        Host.player().setShiftKeyDown(false);
        assertInstanceOf(QuestScreen.class, Minecraft.getInstance().gui.screen());
        protector.discard();
    }
}
