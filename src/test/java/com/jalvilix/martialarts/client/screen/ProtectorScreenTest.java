/*
 * Checks two paths from the cultivator protector's dialog. Commissions open the quest board. After
 * directions is opened, the survey button fills a landmark row. The landmark is stored on the
 * protector between opening directions and surveying, so the survey has a known location to
 * report.
 */
package com.jalvilix.martialarts.client.screen;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilix.martialarts.Host;
import com.jalvilix.martialarts.core.VillageProtectorService;
import com.jalvilix.martialarts.entity.CultivatorProtectorEntity;
import com.jalvilix.martialarts.entity.ModEntities;
import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class ProtectorScreenTest {
    private static final Minecraft MC = Minecraft.getInstance();

    @Test
    void commissionsOpenTheQuestBoardAndASurveyFillsItsDirectionRow() {
        Host.run("/martialarts reset");
        Host.player().teleportTo(3080, 64, 2);
        CultivatorProtectorEntity protector = Host.spawn(ModEntities.CULTIVATOR_PROTECTOR, 3080, 64, 0);
        MC.gui.setScreen(null);
        Host.interact(protector, ItemStack.EMPTY);
        Host.run("click screen.martialarts.protector.commissions");
        assertInstanceOf(QuestScreen.class, MC.gui.screen());

        // The commissions click replaced the dialog, so the protector is interacted with again.
        Host.interact(protector, ItemStack.EMPTY);
        Host.run("click screen.martialarts.protector.directions");
        // An ancient temple 300 blocks east of the village post is stored for the survey to
        // report.
        protector.rememberLandmark(VillageProtectorService.Landmark.ANCIENT_TEMPLE, protector.villagePost().east(300));
        Host.run("click screen.martialarts.protector.survey");
        String drawn = Host.drawn(g -> MC.gui.screen().extractRenderState(g, 0, 0, 0));
        // Matching only the key and its opening parenthesis accepts the row whatever its arguments
        // are.
        assertTrue(drawn.contains("screen.martialarts.protector.status.known("), drawn);
        protector.discard();
    }
}
