/*
 * Checks that typing into the cultivation guide's search box and pressing Enter opens the first
 * result in the reader. Ten ticks pass before the codex is used, and the search box is focused by
 * clicking it before the query is typed. After Enter, the screen is drawn and must show the first
 * body line of the air step entry.
 */
package com.jalvilix.martialarts.client.screen;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilix.martialarts.Host;
import com.jalvilix.martialarts.item.ModItems;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class CultivationGuideScreenTest {
    @Test
    void searchThenEnterOpensTheTopMatchInTheReader() {
        Host.run("tick 10");
        Minecraft.getInstance().gui.setScreen(null);
        Host.use(new ItemStack(ModItems.CULTIVATION_CODEX.get()));
        Screen guide = Minecraft.getInstance().gui.screen();
        Host.run("click screen.martialarts.guide.search.narration");
        Host.run("type air step");
        // Enter is sent straight to the guide's keyPressed, not through a Host command.
        guide.keyPressed(new KeyEvent(GLFW.GLFW_KEY_ENTER, 0, 0));
        String text = Host.drawn(g -> guide.extractRenderState(g, 0, 0, 0)).replace("\n", "");
        assertTrue(text.contains("screen.martialarts.guide.entry.air_step.body.0"), text);
    }
}
