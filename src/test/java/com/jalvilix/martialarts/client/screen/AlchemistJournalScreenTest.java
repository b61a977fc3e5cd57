/*
 * Checks that the alchemist's journal formula list marks each formula as refined or not, based on
 * the ids stored in the player's pillsDiscovered. The test marks the first formula as discovered,
 * waits ten ticks, opens the journal from the item and goes to the formulas category. It then
 * draws the screen for the refined status, and draws it again after selecting the second formula,
 * which the reset left undiscovered.
 */
package com.jalvilix.martialarts.client.screen;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilix.martialarts.Host;
import com.jalvilix.martialarts.block.entity.PillRecipes;
import com.jalvilix.martialarts.core.MartialData;
import com.jalvilix.martialarts.item.ModItems;
import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class AlchemistJournalScreenTest {
    private static final String KEY = "screen.martialarts.alchemist_journal.";

    @Test
    void formulaPageMarksThePillsTheReaderHasRefined() {
        Host.run("/martialarts reset");
        // The test needs at least two formulas: index 0 is marked as refined, and index 1, picked
        // later by its hover name, must still be unrefined.
        PillRecipes.Formula first = PillRecipes.formulas().getFirst();
        MartialData.get(Host.player()).pillsDiscovered.add(first.id());
        Host.run("tick 10");
        Minecraft.getInstance().gui.setScreen(null);
        Host.use(new ItemStack(ModItems.ALCHEMISTS_JOURNAL.get()));
        Host.run("click " + KEY + "category.formulas");
        // Newlines are stripped so that a key split across wrapped lines is still found.
        String text = Host.drawn(g -> Minecraft.getInstance().gui.screen().extractRenderState(g, 0, 0, 0)).replace("\n", "");
        assertTrue(text.contains(KEY + "status.refined"), text);
        Host.run("click " + PillRecipes.formulas().get(1).resultStack().getHoverName().getString());
        text = Host.drawn(g -> Minecraft.getInstance().gui.screen().extractRenderState(g, 0, 0, 0)).replace("\n", "");
        assertTrue(text.contains(KEY + "status.unrefined"), text);
    }
}
