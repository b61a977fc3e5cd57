/*
 * Checks that the bandit leader refuses a freshly reset player, teaches one with karma of -100,
 * and shows quests when the player sneaks. A rogue disciple of the same class passes on the click.
 * The closing reset restores karma, and both spawned entities are discarded.
 */
package com.jalvilix.martialarts.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilix.martialarts.Host;
import com.jalvilix.martialarts.client.screen.MasterDialogScreen;
import com.jalvilix.martialarts.client.screen.QuestScreen;
import com.jalvilix.martialarts.core.MartialData;
import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class EvilMartialArtistEntityTest {
    @Test
    void leaderTeachesDemonicStudentsAndShowsQuestsWhenSneaking() {
        Host.run("/martialarts reset");
        Host.player().teleportTo(5030, 64, 5012);
        EvilMartialArtistEntity leader = Host.spawn(ModEntities.BANDIT_LEADER, 5030, 64, 5010);
        String out = Host.capture(() -> Host.interact(leader, ItemStack.EMPTY));
        // A reset player starts without negative karma, so the leader rejects them.
        assertTrue(out.contains("message.martialarts.leader_rejects"), out);

        MartialData.get(Host.player()).karma = -100;
        Minecraft.getInstance().gui.setScreen(null);
        Host.interact(leader, ItemStack.EMPTY);
        assertInstanceOf(MasterDialogScreen.class, Minecraft.getInstance().gui.screen());
        Host.player().setShiftKeyDown(true);
        // The same leader opens the quest board instead of the dialog while the player sneaks; the
        // sneak is released at once.
        Host.interact(leader, ItemStack.EMPTY);
        Host.player().setShiftKeyDown(false);
        assertInstanceOf(QuestScreen.class, Minecraft.getInstance().gui.screen());

        EvilMartialArtistEntity disciple = Host.spawn(ModEntities.ROGUE_DISCIPLE, 5032, 64, 5010);
        // A ROGUE_DISCIPLE has the same class as the leader but returns PASS, so it neither
        // teaches nor gives quests.
        assertEquals(InteractionResult.PASS, Host.interact(disciple, ItemStack.EMPTY));
        Host.run("/martialarts reset");
        leader.discard();
        disciple.discard();
    }
}
