/*
 * Buys the scholar's recipe bundle from its dialog and checks for the learned message and a
 * non-empty recipe list.
 */
package com.jalvilix.martialarts.client.screen;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilix.martialarts.Host;
import com.jalvilix.martialarts.core.MartialData;
import com.jalvilix.martialarts.entity.ModEntities;
import com.jalvilix.martialarts.entity.ScholarEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class ScholarScreenTest {
    @Test
    void learnRecipeButtonBuysTheRecipeBundle() {
        Host.run("/martialarts reset");
        Host.player().teleportTo(3030, 64, 2);
        ScholarEntity scholar = Host.spawn(ModEntities.SCHOLAR, 3030, 64, 0);
        Minecraft.getInstance().gui.setScreen(null);
        Host.interact(scholar, ItemStack.EMPTY);
        // Coins are given after the dialog opens, as in the other dialog tests, so the price can
        // be paid.
        Host.run("/martialarts coins 1000000");
        // The output holds the result message, and it is also the failure text when the check
        // fails.
        String out = Host.run("click dialog.martialarts.learn_recipe*");
        assertTrue(out.contains("message.martialarts.recipe_learned"), out);
        assertFalse(MartialData.get(Host.player()).recipes.isEmpty());
        scholar.discard();
    }
}
