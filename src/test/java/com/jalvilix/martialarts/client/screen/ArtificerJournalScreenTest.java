/*
 * Checks that the artificer's journal shows the refinement counts stored in the player's craft
 * path data. It starts from a fresh record, logs two successful refinements and one failed one,
 * waits ten ticks, opens the primer and goes to the paths entry. It then expects the first body
 * line to be drawn with those counts as its arguments.
 */
package com.jalvilix.martialarts.client.screen;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilix.martialarts.Host;
import com.jalvilix.martialarts.core.CraftPathData;
import com.jalvilix.martialarts.core.ModAttachments;
import com.jalvilix.martialarts.item.ModItems;
import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class ArtificerJournalScreenTest {
    @Test
    void journalShowsTheRefinementRecordItWasSent() {
        // Removing the attachment means the next get call starts from an empty record, so counts
        // from earlier runs do not add up.
        Host.player().removeData(ModAttachments.CRAFT_PATHS);
        CraftPathData craft = CraftPathData.get(Host.player());
        craft.recordRefinement(true);
        craft.recordRefinement(true);
        craft.recordRefinement(false);
        Host.run("tick 10");
        Minecraft.getInstance().gui.setScreen(null);
        Host.use(new ItemStack(ModItems.ARTIFICERS_PRIMER.get()));
        Host.run("click screen.martialarts.artificer_journal.entry.paths.title");
        String text = Host.drawn(g -> Minecraft.getInstance().gui.screen().extractRenderState(g, 0, 0, 0))
                .replace("\n", "").replace(" ", "");
        // Spaces and newlines are stripped before matching. The arguments are expected to begin
        // "2,3,", which matches the two true records out of three recorded above.
        assertTrue(text.contains("screen.martialarts.artificer_journal.entry.paths.body.1(2,3,"), text);
    }
}
