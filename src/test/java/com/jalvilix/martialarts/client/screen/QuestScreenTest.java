/*
 * Accepts a guard's quest offer and then abandons it through the quest screen, checking that the
 * player's active quest list goes from one entry to none.
 */
package com.jalvilix.martialarts.client.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.jalvilix.martialarts.Host;
import com.jalvilix.martialarts.core.MartialData;
import com.jalvilix.martialarts.entity.GuardEntity;
import com.jalvilix.martialarts.entity.ModEntities;
import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class QuestScreenTest {
    @Test
    void offerButtonAcceptsAQuestAndAbandonDropsIt() {
        Host.run("/martialarts reset");
        Host.player().teleportTo(3050, 64, 2);
        GuardEntity guard = Host.spawn(ModEntities.GUARD, 3050, 64, 0);
        Minecraft.getInstance().gui.setScreen(null);
        Host.interact(guard, ItemStack.EMPTY);
        MartialData data = MartialData.get(Host.player());
        // The * matches an offer button whose label starts with this key.
        Host.run("click screen.martialarts.quests.offer*");
        assertEquals(1, data.activeQuests.size());
        // Talking to the guard again while holding a quest opens the quest screen, where abandon
        // is offered.
        Host.interact(guard, ItemStack.EMPTY);
        assertInstanceOf(QuestScreen.class, Minecraft.getInstance().gui.screen());
        Host.run("click screen.martialarts.quests.abandon");
        assertEquals(0, data.activeQuests.size());
        guard.discard();
    }
}
